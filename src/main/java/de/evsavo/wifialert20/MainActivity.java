/*
 * Main screen: it shows the current Wi-Fi name and connection details, a seek bar for an update
 * interval kept in shared preferences, and a list of recorded networks read from wifilist.txt.
 * Tapping a list entry opens PopupActivity with that entry, where the user can put it in the green
 * or blue list or remove it from both. showlist rebuilds the list through ItemAdapter, which
 * colours each row from those lists. onCreate also schedules the periodic WiFiJobService job under
 * the same id the widget uses, and it requests location permissions.
 */
package de.evsavo.wifialert20;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class MainActivity extends AppCompatActivity implements TouchCallback {
    private static final String TAG = "MainActivity";
    ListView listview;
    /**
     * Built once in onCreate and reused for every tap, so each click overwrites the networktext
     * extra.
     */
    Intent Popup;

    private AdapterView.OnItemClickListener listClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item is the raw list entry, in the form SSID;BSSID, and PopupActivity stores it
            // verbatim in the colour files.
            String itemValue = (String) listview.getItemAtPosition(position);
            Popup.putExtra("networktext", itemValue);
            startActivity(Popup);
            // This refresh runs right after startActivity, before any choice is made in the popup;
            // onRestart refreshes again when the user returns.
            showlist(getApplicationContext());
        }
    };

    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Snaps values above 10 down to a multiple of 10 and lifts 0 to 1: 47 becomes 40, 7
            // stays 7, 0 becomes 1. setProgress calls this listener again, but a snapped value
            // maps to itself, so the second pass changes nothing.
            if (progress > 10) {
                progress = progress - (progress % 10);
            }
            if (progress == 0) {
                progress = 1;
            }
            seekBar.setProgress(progress);
            TextView mTextView;
            mTextView = findViewById(R.id.textViewDetail3);
            mTextView.setText(progress + " s");
            mTextView.setTextColor(Color.GREEN);

            // Colour bands: below 10 is red, 10 to 59 is orange, and 60 and up is green.
            if (progress < 10) {
                mTextView.setTextColor(Color.RED);
            }
            if ((progress > 9) & (progress < 60)) {
                mTextView.setTextColor(Color.rgb(255, 136, 0));
            }
            if (progress > 59) {
                mTextView.setTextColor(Color.GREEN);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Uses the same preferences file and key that onCreate reads, stored as a string, so
            // the value saved is whatever the bar shows when the drag ends.
            String name = "bruemmer.updateint";
            SharedPreferences mPrefs = getSharedPreferences(name, MODE_PRIVATE);
            SharedPreferences.Editor editor = mPrefs.edit();
            if (seekBar.getProgress() == 0) {  // ensure minimum update period
                editor.putString("bruemmer.updateint", String.valueOf(1));
            } else {
                editor.putString("bruemmer.updateint", String.valueOf(seekBar.getProgress()));
            }
            // commit writes synchronously, so the value is on disk before this method returns.
            editor.commit();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // scheduleJob does not read its view argument, so a null focus here is harmless.
        scheduleJob(this.getCurrentFocus());

        Popup = new Intent(MainActivity.this, PopupActivity.class);

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        TextView mTextView = findViewById(R.id.textViewNetwork);
        mTextView.setText(wifiManager.getConnectionInfo().getSSID());

        SeekBar seekBar = findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        SharedPreferences mSharedPreferencespolling = getSharedPreferences("bruemmer.updateint", MODE_PRIVATE);
        // Falls back to 60 when nothing has been saved; parseInt relies on the stored string being
        // numeric, and onStopTrackingTouch only ever writes numbers.
        String restored = mSharedPreferencespolling.getString("bruemmer.updateint", "60");
        seekBar.setProgress(Integer.parseInt(restored));
        // Stays 0 if reading the RSSI throws.
        int rssi = 0;
        try {
            rssi = wifiManager.getConnectionInfo().getRssi();
        } catch (Exception e) {
        }
        try {

            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            // getIpAddress packs the first octet into the lowest byte, so the int 0x0100A8C0
            // prints as 192.168.0.1.
            String ip = String.format("%d.%d.%d.%d", ipAddress & 0xff,
                    (ipAddress >> 8) & 0xff, (ipAddress >> 16) & 0xff,
                    (ipAddress >> 24) & 0xff);
            mTextView = findViewById(R.id.textViewDetail);
            // Joins IP, link speed, BSSID and RSSI into one line; any exception in this block
            // leaves the detail text as the layout set it.
            mTextView.setText(ip.concat(" ").concat(String.valueOf(wifiManager.getConnectionInfo().getLinkSpeed())).concat(" Mbit/s").concat(" ").concat(String.valueOf(wifiManager.getConnectionInfo().getBSSID())).concat(" ").concat(String.valueOf(rssi)).concat(" dBm"));

        } catch (Exception e) {

        }
        // showlist runs before listview is assigned, which works because showlist finds the list
        // view by id itself.
        showlist(getApplicationContext());
        listview = findViewById(R.id.ListView);
        listview.setOnItemClickListener(listClick);

        // Each permission is requested separately, all with request code 100; the
        // background-location and network-state requests run only from Android Q on.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    100);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        100);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (checkSelfPermission(Manifest.permission.CHANGE_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{Manifest.permission.CHANGE_NETWORK_STATE},
                        100);
            }
        }
    }

    /**
     * Rebuilds the list from wifilist.txt. Resetting ItemAdapter.green and blue to empty first
     * makes the new adapter reread both colour files, so changes made in PopupActivity appear. The
     * context argument is passed only to ItemAdapter.
     */
    public void showlist(Context context) {
        ItemAdapter.blue = "";
        ItemAdapter.green = "";
        /* define list */
        File file = new File(getFilesDir(), "wifilist.txt");
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            // Lines are joined with no separator, so the entries are told apart only by their '?'
            // markers.
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            br.close();
            String WifitoDisplay = text.toString();

            // Split the message string
            String delims;
            delims = "?";
            WifitoDisplay = WifitoDisplay.replace("?;", delims);//remove ?; chars in list
            WifitoDisplay = WifitoDisplay.replace("???", "??");//remove multiple blank entrys
            WifitoDisplay = WifitoDisplay.replace("??", "?");//remove two blank entrys
            // Example: the file lines '?;?;A;B' and '?;C;D' join to '?;?;A;B?;C;D'. That becomes
            // '??A;B?C;D' after the first replace and '?A;B?C;D' after the last, and it then
            // splits into '', 'A;B' and 'C;D'.
            String[] tokens = WifitoDisplay.split("\\?");

            // Display the list
            String[] Wifis = new String[tokens.length - 1];
            System.arraycopy(tokens, 1, Wifis, 0, Wifis.length);//remove blank entry
            // Copying from index 1 drops the empty piece before the leading '?'; an empty file
            // splits into a single piece and so gives an empty list.
            ItemAdapter adapter = new ItemAdapter(context, R.layout.list_row, Wifis);
            ListView listView = findViewById(R.id.ListView);
            listView.setAdapter(adapter);
        } catch (IOException e) {
            /* otherwise create new list */
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            TextView mTextView = findViewById(R.id.textViewNetwork);
            mTextView.setText(wifiManager.getConnectionInfo().getSSID());
            // Runs when wifilist.txt cannot be read. The message '?;SSID;BSSID' splits on '?' into
            // '' and ';SSID;BSSID', so the list shows one uncoloured entry with a leading
            // semicolon in a plain ArrayAdapter.
            String message = "?" + ";" + wifiManager.getConnectionInfo().getSSID() + ";" + wifiManager.getConnectionInfo().getBSSID();
            // Split the message string
            String delims = "[?]";
            String[] tokens = message.split(delims);

            // Display the list
            String[] Wifis = new String[tokens.length - 1];
            System.arraycopy(tokens, 1, Wifis, 0, Wifis.length);//remove blank entry
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, Wifis);
            ListView listView = findViewById(R.id.ListView);
            listView.setAdapter(adapter);


        }
    }

    /**
     * Opens the system Wi-Fi settings screen; the view argument is not used.
     */
    public void showOptions(View v) {
        // Create intent
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // Start Activity
        startActivity(intent);
    }


    /**
     * Schedules WiFiJobService every 15 minutes (1000*60*15 = 900000 ms), which is the shortest
     * period JobScheduler allows, and persists the job across reboots. Id 123564654 is shared with
     * WiFiAlertWidget, so scheduling from either place replaces the same job.
     */
    public void scheduleJob(View v) {
        ComponentName componentName = new ComponentName(this, WiFiJobService.class);
        JobInfo info = new JobInfo.Builder(123564654, componentName)
                .setPersisted(true)
                .setPeriodic(1000 * 60 * 15)
                .build();

        JobScheduler scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        int resultCode = scheduler.schedule(info);
        if (resultCode == JobScheduler.RESULT_SUCCESS) {
            Log.d(TAG, "Job scheduled");
        } else {
            Log.d(TAG, "Job scheduling failed");
        }
    }

    /**
     * Cancels by the shared job id; the view argument is not used.
     */
    public void cancelJob(View v) {
        JobScheduler scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        scheduler.cancel(123564654);
        Log.d(TAG, "Job cancelled");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // recreate runs onCreate again, which calls showlist a second time and rereads the
        // connection details and the seek bar value.
        showlist(getApplicationContext());
        recreate();
    }

    /**
     * Required by TouchCallback; it does nothing here.
     */
    @Override
    public void onTouch(View view, MotionEvent event) {

    }

}
