/*
 * Runs a WiFi watch as a scheduled job: onStartJob starts a worker thread that loops, and each
 * pass reads the current connection, passes it to WiFiCheck.store with the app's files directory,
 * posts a notification chosen by the returned code, refreshes the home-screen widget, then sleeps
 * for the update interval stored in shared preferences. The pass count is derived from that
 * interval so the loop spans roughly 900 seconds. onStopJob sets a flag that the loop reads at the
 * top of each pass. When the SSID is unknown, the widget falls back to connectivity status, which
 * a network callback and each widget refresh keep in the static Variables.isNetworkConnected.
 */
package de.evsavo.wifialert20;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

public class WiFiJobService extends JobService {
    private static final String TAG = "WiFiJobService";
    /**
     * Set by onStopJob and read by the worker thread at the start of each pass, so a cancel takes
     * effect only before the next check, not during a running pass or its sleep.
     */
    private boolean jobCancelled = false;
    /**
     * The same id is used to create the channel and to build every notification, so both places
     * must stay in step.
     */
    private static String CHANNEL_ID = "WiFiAlert25";
    // The network callback below is registered once per process and stays registered.
    private static boolean networkCallbackRegistered = false;
    @Override
    public boolean onStartJob(JobParameters params) {

        Log.d(TAG, "Job started");
        doBackgroundWork(params);

        // Returning true tells the system the work continues on the worker thread; the job stays
        // open until jobFinished is called after the loop.
        return true;
    }

    private void doBackgroundWork(final JobParameters params) {
        new Thread(

                new Runnable() { //per wlan check new Thread()
                    @Override
                    public void run() {
                        // The interval preference is in seconds, with a default of "60": 900/60 -
                        // 1 = 14 passes, and "30" gives 29. Any value above 450 gives zero or
                        // fewer passes, so the job ends at once. "0" throws ArithmeticException,
                        // and non-numeric text throws NumberFormatException, both on this thread.
                        int passes = (900 / Integer.parseInt(getSharedPreferences("bruemmer.updateint",MODE_PRIVATE).getString("bruemmer.updateint","60")))-1;

                        for (int i=0;i<passes;i++){

                            Log.d(TAG, "run: " + i);

                            if (jobCancelled){
                                return;
                            }
                            // A new WiFiCheck is made every pass, so no state is kept in it
                            // between passes; any persistence lives in the files directory handed
                            // to store.
                            WiFiCheck wiFiCheck = new WiFiCheck();
                            String lastWiFi = check(); // check WiFi

                            // Only codes 1 and 2 notify, as a normal or a warning notification.
                            // Code 0 and any other value pass silently.
                            switch (wiFiCheck.store(lastWiFi,getFilesDir())){// check if new WiFi and is in List
                                case 0:
                                    break;

                                case 1:
                                    shownotification(lastWiFi,false);
                                    break;

                                case 2:
                                    shownotification(lastWiFi,true);
                                    break;
                            }

                            String sharedPrefvalue=  getSharedPreferences("bruemmer.updateint",MODE_PRIVATE).getString("bruemmer.updateint","60");
                            // The preference is re-read every pass and the limit is recomputed, so
                            // a change made while the job runs applies at once. For example,
                            // switching from 60 to 30 after pass 5 raises the limit from 14 to 29,
                            // and the loop runs on.
                            passes = (900 / Integer.parseInt(sharedPrefvalue))-1;
                            updateWidget();
                            try {
                                PowerManager mPowerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                                if(mPowerManager.isPowerSaveMode() && mPowerManager != null){
                                    // The milliseconds come from int multiplication: an interval
                                    // of 60 sleeps 120000 ms in power-save mode and 60000 ms
                                    // otherwise.
                                    Thread.sleep(Integer.parseInt(sharedPrefvalue) * 2000); // sleep twice as long in power save mode
                                }else {
                                    Thread.sleep(Integer.parseInt(sharedPrefvalue) * 1000);
                                }
                            } catch (InterruptedException e) {
                                // An interrupt only cuts the current sleep short; the loop carries
                                // on with the next pass.
                                e.printStackTrace();
                            }
                        }
                        Log.d(TAG, "Job finished");
                        // Passing false reports the run as done without asking for a retry.
                        jobFinished(params, false);

                    }

                }
        ).start();
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "Job cancelled before completion");
        jobCancelled = true;
        // Returning true asks the system to reschedule the job after this early stop.
        return true;
    }

    public String check(){ // get WiFi Information
        String lastSSID;

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // Builds "SSID;BSSID?;", with the SSID as WifiManager reports it, possibly wrapped in
        // double quotes. The trailing "?;" makes this string differ from the one updateWidget
        // builds.
        lastSSID = wifiManager.getConnectionInfo().getSSID() + ";" + wifiManager.getConnectionInfo().getBSSID() +"?;";


        Log.d(TAG, lastSSID);

        return lastSSID;
    }


    private void shownotification(String lastWiFi, boolean warning) {
        String notiText = getApplicationContext().getResources().getString(R.string.newWifitext);
        // The string resource holds the placeholder 654321, which is swapped for the network
        // string from check().
        notiText = notiText.replace("654321", lastWiFi);

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tapping the notification opens MainActivity in a fresh task, and the flags clear any
        // existing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

        // From Android O the channel must exist before notifying. It is created on every call, and
        // creating a channel whose id already exists does not add a second one.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "WiFiAlert";
            String description = "All";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getApplicationContext().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder;
        // The warning and normal builders differ only in small icon and title; text, tap action,
        // priority and auto-cancel are the same.
        if (warning){// warning
            builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_wifiwarning)
                    .setContentTitle(getApplicationContext().getResources().getString(R.string.newWifititlewarning))
                    .setContentText(notiText)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true);
        }
        else{//normal
            builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_wifi)
                    .setContentTitle(getApplicationContext().getResources().getString(R.string.newWifititle))
                    .setContentText(notiText)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());

        // The id is the current time in milliseconds cut to int, so each notification gets its own
        // slot and does not replace earlier ones. Two posted in the same millisecond would share
        // an id.
        notificationManager.notify((int) new Date().getTime(), builder.build());

    }

    /**
     * Rebuilds the whole widget view on each call: text, colours and one status icon. The icon
     * goes through up to three choices, and the last one to match wins.
     */
    private void updateWidget() {

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.wi_fi_alert_widget);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        views.setTextViewText(R.id.appwidget_text, wifiManager.getConnectionInfo().getSSID().replaceAll("\"",""));
        views.setTextViewText(R.id.appwidget_text2, String.valueOf(wifiManager.getConnectionInfo().getLinkSpeed()).concat(" Mbit/s"));
        // Link speed colours: below 24 Mbit/s is red, 24 to 47 is orange (for example 36), and 48
        // or more is white.
        if (wifiManager.getConnectionInfo().getLinkSpeed() < 24){
            views.setTextColor(R.id.appwidget_text2,Color.RED);
        }else if (wifiManager.getConnectionInfo().getLinkSpeed() < 48){
            views.setTextColor(R.id.appwidget_text2,Color.rgb(255,136,0));
        }else {
            views.setTextColor(R.id.appwidget_text2,Color.WHITE);
        }
        int level = 0;
        // Unlike check(), this key has no "?;" suffix, so below it matches any list line that
        // contains "SSID;BSSID" as a substring.
        String lastSSID = wifiManager.getConnectionInfo().getSSID() + ";" + wifiManager.getConnectionInfo().getBSSID();
        try {
            int numberOfLevels = 5;
            // Get the current RSSI value
            int rssi = wifiManager.getConnectionInfo().getRssi();

            // With 5 levels the result is 0 to 4. That is why cases 5 and default below reuse the
            // level-4 icon.
            level = WifiManager.calculateSignalLevel(rssi, numberOfLevels);
            // Signal colours: -90 dBm is red, -85 is orange, and -79 or stronger is white.
            if (rssi < -89){
                views.setTextColor(R.id.appwidget_text,Color.RED);
            }else if (rssi < -79){
                views.setTextColor(R.id.appwidget_text,Color.rgb(255,136,0));
            }else {
                views.setTextColor(R.id.appwidget_text,Color.WHITE);
            }

        } catch (Exception ex) {
        }
        // When no WiFi SSID is available, the reported SSID contains "unknown". The widget then
        // shows overall connectivity instead of WiFi signal.
        if (lastSSID.contains("unknown")){

            // registerDefaultNetworkCallback needs API 24, so this branch runs only there and
            // above.
            if (android.os.Build.VERSION.SDK_INT > 23) {
                try {
                    ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                    if (!networkCallbackRegistered) {
                        connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                            @Override
                            public void onAvailable(Network network) {
                                Variables.isNetworkConnected = true; // Global Static Variable
                            }

                            @Override
                            public void onLost(Network network) {
                                Variables.isNetworkConnected = false; // Global Static Variable
                            }
                            @Override
                            public  void onBlockedStatusChanged (Network network, boolean blocked){
                                if (blocked){
                                    Variables.isNetworkConnected = false; // Global Static Variable
                                }
                                else{
                                    Variables.isNetworkConnected = true; // Global Static Variable
                                }
                            }
                        });
                        networkCallbackRegistered = true;
                    }
                    // The callback answers later, so each pass sets the flag from the current
                    // default network.
                    Variables.isNetworkConnected = connectivityManager.getActiveNetwork() != null; // Global Static Variable

                } catch (Exception e){
                    // Any failure in registering or querying is shown as offline.
                    Variables.isNetworkConnected = false; // Global Static Variable
                }
                boolean isOnline = false;

                try {
                    isOnline = Variables.isNetworkConnected; // Global Static Variable

                } catch(Exception e) {
                }
                // Downstream bandwidth is integer-divided from kbps, so 12500 kbps reads "mobile
                // 12  Mbit/s", with two spaces as written.
                if (isOnline){
                    views.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifilte);
                    ConnectivityManager connMgr = (ConnectivityManager)
                            getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkCapabilities nc = connMgr.getNetworkCapabilities(connMgr.getActiveNetwork());
                    int downSpeed = nc.getLinkDownstreamBandwidthKbps() / 1000;
                    String networkType = "mobile";
                    String trenner = " ";
                    views.setTextViewText(R.id.appwidget_text, networkType.concat(trenner).concat(Integer.toString(downSpeed).concat("  Mbit/s")));
                }
                else{
                    views.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifioff);
                    views.setTextViewText(R.id.appwidget_text, "offline");
                }
            } else {
                // Below API 24 only the off icon is set; the text stays the stripped SSID set
                // earlier.
                views.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifioff);
            }

        }else{
            // This is the default red icon for a network in neither list. Levels 0 and 1 share the
            // weakest icon.
            switch (level) {
                case 0:
                case 1:
                    views.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifired1);
                    break;
                case 2:
                    views.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifired2);
                    break;
                case 3:
                    views.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifired3);
                    break;
                case 4:
                    views.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifired4);
                    break;
                case 5:
                    views.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifired4);
                    break;
                default:
                    views.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifired4);
                    break;
            }
        }


        // The whole green list file is read into one string and searched for the key. If the file
        // is missing, its IOException is swallowed and the icon stays as chosen above.
        File fileGreen = new File(getFilesDir() , "wifilistgreen.txt");
        StringBuilder textGreen = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(fileGreen));
            String line;

            while ((line = br.readLine()) != null) {
                textGreen.append(line);
                textGreen.append('\n');
            }
            br.close();
            if (textGreen.toString().contains(lastSSID)){

                switch (level){
                    case 0:
                    case 1:
                        views.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifigreen1);
                        break;
                    case 2:
                        views.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifigreen2);
                        break;
                    case 3:
                        views.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifigreen3);
                        break;
                    case 4:
                        views.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifigreen4);
                        break;
                    case 5:
                        views.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifigreen4);
                        break;
                    default:
                        views.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifigreen4);
                        break;
                }}}
        catch (IOException e) {
        }




        // The blue list is checked after the green one, so a network listed in both ends up with
        // the blue icon.
        File fileBlue = new File(getFilesDir() , "wifilistblue.txt");
        StringBuilder textBlue = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(fileBlue));
            String line;

            while ((line = br.readLine()) != null) {
                textBlue.append(line);
                textBlue.append('\n');
            }
            br.close();
            if (textBlue.toString().contains(lastSSID)){

                switch (level){
                    case 0:
                    case 1:
                        views.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifiblue1);
                        break;
                    case 2:
                        views.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifiblue2);
                        break;
                    case 3:
                        views.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifiblue3);
                        break;
                    case 4:
                        views.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifiblue4);
                        break;
                    case 5:
                        views.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifiblue4);
                        break;
                    default:
                        views.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifiblue4);
                        break;
                }}} catch (IOException e) {
        }




        // Pushes the views to every WiFiAlertWidget instance, replacing their whole layout state.
        ComponentName thisWidget = new ComponentName(this, WiFiAlertWidget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        manager.updateAppWidget(thisWidget, views);
    }

}
