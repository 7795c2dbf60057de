/*
 * Home-screen widget that shows the current network name, the link speed and a signal icon. The
 * icon's colour reflects whether the SSID;BSSID pair appears in the green or blue list file. For
 * each widget id, updateAppWidget reads the connection and picks a red icon by signal level. It
 * then lets the green file and then the blue file override that icon, pushes the views, and
 * re-registers the WiFiJobService job. Tapping the icon opens MainActivity, and scheduleJob and
 * cancelJob use the same job id as MainActivity.
 */
package de.evsavo.wifialert20;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Implementation of App Widget functionality.
 */
public class WiFiAlertWidget extends AppWidgetProvider {
    private static final String TAG = "Widget";

    /**
     * Builds the whole widget view from scratch on each call; the default appwidget_text is set
     * first and then replaced by the SSID below.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // Construct the RemoteViews object
        String widgetText = context.getString(R.string.appwidget_text);
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.wi_fi_alert_widget);
        rv.setTextViewText(R.id.appwidget_text, widgetText);
        rv.setOnClickPendingIntent(R.id.wifiImage3, getPendingIntent(context, 1));


        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        //get current SSID and BSSID
        String SSIDBSSIDcheck = wifiManager.getConnectionInfo().getSSID() + ";" + wifiManager.getConnectionInfo().getBSSID();

        // Quotes around the SSID are removed for display only; the match key above keeps them.
        rv.setTextViewText(R.id.appwidget_text, wifiManager.getConnectionInfo().getSSID().replaceAll("\"", ""));
        rv.setTextViewText(R.id.appwidget_text2, String.valueOf(wifiManager.getConnectionInfo().getLinkSpeed()).concat(" Mbit/s"));

        //signal level 0-4, 5 if unavailable
        int numberOfLevels = 5;
        // With five levels calculateSignalLevel returns 0 to 4. The value 5 remains only if the
        // call throws. 5 is drawn with the level 4 icon and 0 with the level 1 icon.
        int level = 5;
        try {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numberOfLevels);
        } catch (Exception e) {
        }


        // An identity containing 'unknown' gets the off icon, but the list checks below still run
        // and can replace it.
        if (SSIDBSSIDcheck.contains("unknown")) {
            rv.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifioff);
        } else {
            // Levels 5 and 4 share the strongest icon and 1 and 0 the weakest; the default branch
            // is never reached, since level is always between 0 and 5.
            switch (level) {
                case 5:
                case 4:
                    rv.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifired4);
                    break;
                case 3:
                    rv.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifired3);
                    break;
                case 2:
                    rv.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifired2);
                    break;
                case 1:
                case 0:
                    rv.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifired1);
                    break;
                default:
                    rv.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifired4);
                    break;
            }
        }

        /* check over if network is set in green list */
        File fileg = new File(context.getFilesDir(), "wifilistgreen.txt");
        BufferedReader br;
        StringBuilder textg = new StringBuilder();
        try {
            br = new BufferedReader(new FileReader(fileg));
            String line;
            while ((line = br.readLine()) != null) {
                textg.append(line).append('\n');
            }
            br.close();
            String textgreen = textg.toString();
            // A green match overrides the red icon using the same level mapping; a missing or
            // unreadable file skips this check.
            if (textgreen.contains(SSIDBSSIDcheck)) {
                switch (level) {
                    case 5:
                    case 4:
                        rv.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifigreen4);
                        break;
                    case 3:
                        rv.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifigreen3);
                        break;
                    case 2:
                        rv.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifigreen2);
                        break;
                    case 1:
                    case 0:
                        rv.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifigreen1);
                        break;
                    default:
                        rv.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifigreen4);
                        break;
                }
            }
        } catch (IOException e) {
        }

        /* check over if network is set in blue list */
        File fileb = new File(context.getFilesDir(), "wifilistblue.txt");
        StringBuilder textb = new StringBuilder();
        try {
            br = new BufferedReader(new FileReader(fileb));
            String line;
            while ((line = br.readLine()) != null) {
                textb.append(line).append('\n');
            }
            br.close();
            String textblue = textb.toString();
            // Blue is checked after green, so it wins when the pair is in both files.
            if (textblue.contains(SSIDBSSIDcheck)) {
                switch (level) {
                    case 5:
                    case 4:
                        rv.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifiblue4);
                        break;
                    case 3:
                        rv.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifiblue3);
                        break;
                    case 2:
                        rv.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifiblue2);
                        break;
                    case 1:
                    case 0:
                        rv.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifiblue1);
                        break;
                    default:
                        rv.setImageViewResource(R.id.wifiImage3, R.mipmap.ic_wifiblue4);
                        break;
                }
            }
        } catch (IOException e) {
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, rv);
        //start job
        cancelJob(context);
        // Cancelling and then scheduling under the same id restarts the 15-minute job on every
        // widget update.
        scheduleJob(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            // Each widget id gets its own full update, so the job is cancelled and rescheduled
            // once per widget.
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    /**
     * Tapping the icon opens MainActivity.
     */
    private static PendingIntent getPendingIntent(Context context, int requestCode) {
        // Every widget gets the same intent with request code 1, so they all share one
        // PendingIntent.
        Intent intent = new Intent(context, MainActivity.class);
        return PendingIntent.getActivity(context, requestCode, intent, 0);
    }

    /**
     * Schedules the same job as MainActivity.scheduleJob: id 123564654, persisted, with a period
     * of 900000 ms. Calling it again replaces any pending job that has that id.
     */
    public static void scheduleJob(Context context) {
        ComponentName componentName = new ComponentName(context, WiFiJobService.class);
        JobInfo info = new JobInfo.Builder(123564654, componentName)
                .setPersisted(true)
                .setPeriodic(1000 * 60 * 15)
                .build();

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int resultCode = scheduler.schedule(info);
        if (resultCode == JobScheduler.RESULT_SUCCESS) {
            Log.d(TAG, "Job scheduled");
        } else {
            Log.d(TAG, "Job scheduling failed");
        }
    }

    /**
     * Cancels by id only and logs the cancellation whether or not a job existed.
     */
    public static void cancelJob(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        scheduler.cancel(123564654);
        Log.d(TAG, "Job cancelled");
    }
}
