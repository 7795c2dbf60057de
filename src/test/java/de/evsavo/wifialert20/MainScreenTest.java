/*
 * Drives MainActivity and PopupActivity under Robolectric as the launcher and a user would. It
 * covers the connection details, the stored-network list with its colour icons, the interval
 * slider and its saved value, the popup that moves a network between the green and blue list
 * files, and the settings and job buttons. connect, write and read are package-level static so
 * BackgroundTest can set up and check the same state. MainActivity rereads the list files when it
 * is started again, which the popup test relies on.
 */
package de.evsavo.wifialert20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Puts a connection on the Wi-Fi stand-in, at full signal level. */
    static void connect(String ssid, String bssid, int rssi, int speed) throws Exception {
        // The shadow builds a WifiInfo directly, and its setters supply what the screen later
        // shows as SSID, BSSID, rssi in dBm, link speed in Mbit/s and IP address.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setRssi(rssi);
        shadowOf(info).setLinkSpeed(speed);
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.0.1"));
        Context app = RuntimeEnvironment.getApplication();
        // The activity, the widget and the job all read the connection from this one WifiManager.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ShadowWifiManager.setSignalLevelInPercent(1f);
    }

    static void write(String name, String text) throws IOException {
        // FileWriter overwrites rather than appends, so each call sets the whole content of a list
        // file.
        try (FileWriter out = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), name))) {
            out.write(text);
        }
    }

    static String read(String name) throws IOException {
        // Uses the platform default charset and throws if the file does not exist.
        return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath()));
    }

    /** Starts MainActivity as the launcher does. */
    private ActivityController<MainActivity> launch() {
        // The intent comes from the package manager, so the activity gets the same intent a
        // launcher would send.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start, postCreate, resume and visible, so the list and labels are
        // filled before a test reads them.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View row(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.ListView);
        // A null convertView makes the adapter build a fresh row.
        return list.getAdapter().getView(position, null, list);
    }

    private static int icon(View row) {
        ImageView image = row.findViewById(R.id.wifi_image);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void mainScreenShowsConnectionAndAsksForLocation() throws Exception {
        // Background location and network-state change are granted, yet the first permission the
        // screen asks for is fine location. The SSID keeps its quotes here, and the detail line
        // gives IP, speed, BSSID and rssi in that order.
        connect("home", "aa:bb:cc:dd:ee:ff", -60, 72);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.CHANGE_NETWORK_STATE);
        MainActivity activity = launch().get();
        assertEquals("\"home\"", text(activity, R.id.textViewNetwork));
        assertEquals("192.168.0.1 72 Mbit/s aa:bb:cc:dd:ee:ff -60 dBm", text(activity, R.id.textViewDetail));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void listShowsStoredNetworksColouredByFiles() throws Exception {
        // store writes the layout the list reads, and row text drops the ?; ending. red is in
        // neither colour file, green only in the green one and blue in both, so a network in both
        // gets the blue icon.
        WiFiCheck check = new WiFiCheck();
        check.store("\"red\";11?;", app.getFilesDir());
        check.store("\"green\";22?;", app.getFilesDir());
        check.store("\"blue\";33?;", app.getFilesDir());
        write("wifilistgreen.txt", "?;\"green\";22?;\"blue\";33");
        write("wifilistblue.txt", "?;\"blue\";33");
        MainActivity activity = launch().get();
        ListView list = activity.findViewById(R.id.ListView);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("\"red\";11", ((TextView) row(activity, 0).findViewById(R.id.wifi_text)).getText().toString());
        assertEquals(R.mipmap.ic_wifired, icon(row(activity, 0)));
        assertEquals(R.mipmap.ic_wifigreen, icon(row(activity, 1)));
        assertEquals(R.mipmap.ic_wifiblue, icon(row(activity, 2)));
    }

    @Test
    public void listFallsBackToCurrentNetworkWithoutFile() throws Exception {
        // With no wifilist.txt, the list holds one item for the current connection: an empty
        // field, the quoted SSID and the BSSID, joined by semicolons.
        connect("home", "aa:bb:cc:dd:ee:ff", -60, 72);
        ListView list = launch().get().findViewById(R.id.ListView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(";\"home\";aa:bb:cc:dd:ee:ff", list.getAdapter().getItem(0));
    }

    @Test
    public void listParsesJoinedLinesAndBlankEntries() throws Exception {
        // The expected items match splitting the text at ?; with line breaks ignored and empty
        // pieces dropped, which leaves a;1, b;2 and c;3 in file order.
        write("wifilist.txt", "?;?;?;a;1?;\n?;b;2?;?;\n?;c;3");
        ListView list = launch().get().findViewById(R.id.ListView);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("a;1", list.getAdapter().getItem(0));
        assertEquals("b;2", list.getAdapter().getItem(1));
        assertEquals("c;3", list.getAdapter().getItem(2));
    }

    @Test
    public void sliderSnapsSavesOnReleaseAndRestores() {
        MainActivity activity = launch().get();
        assertEquals("60 s", text(activity, R.id.textViewDetail3));
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        seekBar.setProgress(47);
        activity.seekBarChangeListener.onStopTrackingTouch(seekBar);
        assertEquals(40, seekBar.getProgress());
        assertEquals("40", app.getSharedPreferences("bruemmer.updateint", Context.MODE_PRIVATE).getString("bruemmer.updateint", null));
        MainActivity next = launch().get();
        assertEquals(40, ((SeekBar) next.findViewById(R.id.seekBar)).getProgress());
        assertEquals("40 s", text(next, R.id.textViewDetail3));
    }

    @Test
    public void sliderBands() {
        MainActivity activity = launch().get();
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        TextView label = activity.findViewById(R.id.textViewDetail3);
        // Each case is set value, shown value and label colour: 0 is raised to 1 and 65 held at 60
        // without any release. 1 and 9 are red, 10 orange and 60 green, so orange begins at 10.
        int[][] cases = {{0, 1, Color.RED}, {9, 9, Color.RED}, {10, 10, Color.rgb(255, 136, 0)},
                {65, 60, Color.GREEN}};
        for (int[] c : cases) {
            seekBar.setProgress(c[0]);
            assertEquals(c[1], seekBar.getProgress());
            assertEquals(c[1] + " s", label.getText().toString());
            assertEquals(c[2], label.getCurrentTextColor());
        }
    }

    @Test
    public void tappedRowOpensPopupWithItsText() throws Exception {
        write("wifilist.txt", "?;?;\"home\";aa?;");
        MainActivity activity = launch().get();
        ListView list = activity.findViewById(R.id.ListView);
        list.performItemClick(row(activity, 0), 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), started.getComponent().getClassName());
        // The popup gets the row text without its trailing ?;.
        assertEquals("\"home\";aa", started.getStringExtra("networktext"));
    }

    @Test
    public void popupButtonsRewriteColourFilesAndListFollowsOnRestart() throws Exception {
        write("wifilist.txt", "?;?;\"home\";aa?;");
        ActivityController<MainActivity> main = launch();
        ListView list = main.get().findViewById(R.id.ListView);
        list.performItemClick(row(main.get(), 0), 0, 0);
        Intent popupIntent = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();

        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, popupIntent).setup().get();
        popup.findViewById(R.id.callgreen).performClick();
        assertTrue(popup.isFinishing());
        assertEquals("?;\"home\";aa", read("wifilistgreen.txt"));
        main.restart().start().resume();
        assertEquals(R.mipmap.ic_wifigreen, icon(row(main.get(), 0)));

        popup = Robolectric.buildActivity(PopupActivity.class, popupIntent).setup().get();
        popup.findViewById(R.id.callblue).performClick();
        assertTrue(popup.isFinishing());
        assertEquals("?;\n", read("wifilistgreen.txt"));
        assertEquals("?;\"home\";aa", read("wifilistblue.txt"));

        popup = Robolectric.buildActivity(PopupActivity.class, popupIntent).setup().get();
        popup.findViewById(R.id.callred).performClick();
        assertTrue(popup.isFinishing());
        assertEquals("?;\n", read("wifilistblue.txt"));
        main.pause().stop().restart().start().resume();
        assertEquals(R.mipmap.ic_wifired, icon(row(main.get(), 0)));
    }

    @Test
    public void settingsButtonOpensWifiSettings() {
        MainActivity activity = launch().get();
        activity.findViewById(R.id.buttonOptions).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void startAndStopButtonsScheduleAndCancelTheJob() {
        MainActivity activity = launch().get();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, scheduler.getAllPendingJobs().size());
        activity.findViewById(R.id.buttonStop).performClick();
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
        activity.findViewById(R.id.buttonStart).performClick();
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(123564654, jobs.get(0).getId());
        assertEquals(15 * 60 * 1000, jobs.get(0).getIntervalMillis());
        assertTrue(jobs.get(0).isPersisted());
        assertEquals(WiFiJobService.class.getName(), jobs.get(0).getService().getClassName());
    }
}
