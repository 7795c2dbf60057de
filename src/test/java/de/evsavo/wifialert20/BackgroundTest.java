/*
 * Tests the app's background side under Robolectric: the scheduled job that records the current
 * network and posts notifications, WiFiCheck.store, which classifies a network entry, and the
 * home-screen widget's text, colours, icon and click action. The capturing AppWidgetManager shadow
 * keeps whatever the job sends to the widget, so a test can inflate and inspect it. Connection
 * state, list files and the interval preference are set up through helpers shared with
 * MainScreenTest before a job run or widget refresh. The tests expect each one to start with no
 * stored list files.
 */
package de.evsavo.wifialert20;

import static de.evsavo.wifialert20.MainScreenTest.connect;
import static de.evsavo.wifialert20.MainScreenTest.read;
import static de.evsavo.wifialert20.MainScreenTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The Config line installs the capturing shadow for every test here, so each provider-wide widget
 * update lands in its static field.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundTest.CapturingAppWidgetManager.class)
public class BackgroundTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Keeps the views that the job hands to AppWidgetManager for all widgets of a provider. */
    @Implements(AppWidgetManager.class)
    public static class CapturingAppWidgetManager extends ShadowAppWidgetManager {
        /**
         * The widget update sets this and runJob's loop polls it from the test thread; volatile
         * makes a write from another thread visible to that loop.
         */
        static volatile RemoteViews views;

        /**
         * Takes over updates addressed to a whole provider, the form the job uses to refresh the
         * widget, as runJob's wait shows.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Only the latest views are kept, and runJob sets this to null first, so a non-null
            // value means the current pass has drawn the widget.
            CapturingAppWidgetManager.views = views;
        }
    }

    /**
     * The preference file and its key share one name, and the value is seconds as a string; commit
     * writes it at once, before the job reads it.
     */
    private void interval(String seconds) {
        app.getSharedPreferences("bruemmer.updateint", Context.MODE_PRIVATE).edit()
                .putString("bruemmer.updateint", seconds).commit();
    }

    /** Runs the job as the scheduler does and waits, at most 10 s, until its pass refreshed the widget. */
    private List<Notification> runJob() throws InterruptedException {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first makes the returned list hold only what this one pass posted.
        manager.cancelAll();
        CapturingAppWidgetManager.views = null;
        WiFiJobService service = Robolectric.buildService(WiFiJobService.class).create().get();
        // A null JobParameters is passed; true means the work continues after onStartJob returns,
        // so the pass must be waited for.
        assertTrue(service.onStartJob(null));
        // 200 polls of 50 ms give the 10 s bound; on timeout the loop ends without error and the
        // later assertions fail instead.
        for (int i = 0; i < 200 && CapturingAppWidgetManager.views == null; i++) {
            Thread.sleep(50);
        }
        // Under JobService's contract, answering true asks the scheduler to reschedule the stopped
        // job.
        assertTrue(service.onStopJob(null));
        return shadowOf(manager).getAllNotifications();
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static int icon(View view) {
        // Icons are compared by the mipmap id the drawable was created from, not by pixels.
        return shadowOf(((ImageView) view.findViewById(R.id.wifiImage3)).getDrawable()).getCreatedFromResId();
    }

    private View widget() {
        // Applying the RemoteViews under a throwaway parent inflates real views whose text,
        // colours and icon can be read.
        return CapturingAppWidgetManager.views.apply(app, new FrameLayout(app));
    }

    @Test
    public void jobRecordsNetworkAndNotifiesNewThenWarns() throws Exception {
        connect("home", "aa", -60, 72);
        interval("450");
        List<Notification> posted = runJob();
        assertEquals(1, posted.size());
        assertEquals("?;?;\"home\";aa?;", read("wifilist.txt"));
        assertEquals(app.getString(R.string.newWifititle), title(posted.get(0)));
        assertEquals(app.getString(R.string.newWifitext).replace("654321", "\"home\";aa?;"),
                posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        connect("home", "bb", -60, 72);
        posted = runJob();
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.newWifititlewarning), title(posted.get(0)));
    }

    @Test
    public void jobDoesNoPassWhenIntervalLeavesNone() throws Exception {
        connect("home", "aa", -60, 72);
        interval("900");
        WiFiJobService service = Robolectric.buildService(WiFiJobService.class).create().get();
        service.onStartJob(null);
        for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(new File(app.getFilesDir(), "wifilist.txt").exists());
    }

    @Test
    public void storeTellsKnownNewAndNewBssid() {
        WiFiCheck check = new WiFiCheck();
        assertEquals(0, check.store("<unknown ssid>;02:00?;", app.getFilesDir()));
        assertEquals(1, check.store("\"home\";aa?;", app.getFilesDir()));
        assertEquals(0, check.store("\"home\";aa?;", app.getFilesDir()));
        assertEquals(2, check.store("\"home\";bb?;", app.getFilesDir()));
        assertEquals(1, check.store("\"work\";aa?;", app.getFilesDir()));
    }

    @Test
    public void widgetShowsNetworkOpensAppAndReschedulesJob() throws Exception {
        connect("home", "aa", -50, 72);
        write("wifilistgreen.txt", "?;\"home\";aa");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WiFiAlertWidget.class, R.layout.wi_fi_alert_widget);
        View view = widgets.getViewFor(id);
        assertEquals("home", ((TextView) view.findViewById(R.id.appwidget_text)).getText().toString());
        assertEquals("72 Mbit/s", ((TextView) view.findViewById(R.id.appwidget_text2)).getText().toString());
        assertEquals(R.mipmap.ic_wifigreen4, icon(view));
        view.findViewById(R.id.wifiImage3).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(123564654, scheduler.getAllPendingJobs().get(0).getId());
    }

    @Test
    public void widgetIconFollowsListsAndLevel() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WiFiAlertWidget.class, R.layout.wi_fi_alert_widget);
        assertEquals(R.mipmap.ic_wifioff, icon(widgets.getViewFor(id)));
        connect("home", "aa", -80, 72);
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        new WiFiAlertWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[] {id});
        assertEquals(R.mipmap.ic_wifired2, icon(widgets.getViewFor(id)));
        write("wifilistgreen.txt", "?;\"home\";aa");
        write("wifilistblue.txt", "?;\"home\";aa");
        new WiFiAlertWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[] {id});
        assertEquals(R.mipmap.ic_wifiblue2, icon(widgets.getViewFor(id)));
    }

    @Test
    public void jobRefreshesWidget() throws Exception {
        connect("home", "aa", -85, 30);
        write("wifilistblue.txt", "?;\"home\";aa");
        interval("450");
        ShadowWifiManager.setSignalLevelInPercent(0.25f);
        runJob();
        View view = widget();
        TextView name = view.findViewById(R.id.appwidget_text);
        TextView speed = view.findViewById(R.id.appwidget_text2);
        assertEquals("home", name.getText().toString());
        assertEquals(Color.rgb(255, 136, 0), name.getCurrentTextColor());
        assertEquals("30 Mbit/s", speed.getText().toString());
        assertEquals(Color.rgb(255, 136, 0), speed.getCurrentTextColor());
        assertEquals(R.mipmap.ic_wifiblue1, icon(view));
    }

    @Test
    public void widgetRefreshColourBandsMobileAndOffline() throws Exception {
        WiFiJobService service = Robolectric.buildService(WiFiJobService.class).create().get();
        // Reflection reaches the private updateWidget, so a refresh can be checked without a whole
        // job pass.
        Method updateWidget = WiFiJobService.class.getDeclaredMethod("updateWidget");
        updateWidget.setAccessible(true);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // 15500 kbps shows as "mobile 15  Mbit/s", with two spaces, so the .5 of 15.5 Mbit/s is
        // dropped.
        shadowOf(capabilities).setLinkDownstreamBandwidthKbps(15500);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        updateWidget.invoke(service);
        updateWidget.invoke(service);
        assertEquals("mobile 15  Mbit/s", ((TextView) widget().findViewById(R.id.appwidget_text)).getText().toString());
        assertEquals(R.mipmap.ic_wifilte, icon(widget()));
        // Two refreshes leaving fewer than two registered network callbacks means repeated updates
        // do not stack registrations.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().size() < 2);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        updateWidget.invoke(service);
        assertEquals("offline", ((TextView) widget().findViewById(R.id.appwidget_text)).getText().toString());
        assertEquals(R.mipmap.ic_wifioff, icon(widget()));
        // Each case is rssi, link speed, name colour and speed colour. The loop ends on -50 dBm
        // with no list files and full level, hence red 4 afterwards.
        int[][] cases = {{-95, 10, Color.RED, Color.RED}, {-50, 72, Color.WHITE, Color.WHITE}};
        for (int[] c : cases) {
            connect("home", "aa", c[0], c[1]);
            updateWidget.invoke(service);
            assertEquals(c[2], ((TextView) widget().findViewById(R.id.appwidget_text)).getCurrentTextColor());
            assertEquals(c[3], ((TextView) widget().findViewById(R.id.appwidget_text2)).getCurrentTextColor());
        }
        assertEquals(R.mipmap.ic_wifired4, icon(widget()));
    }
}
