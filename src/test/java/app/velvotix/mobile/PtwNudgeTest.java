/*
 * Tests the nudge feature end to end. NudgeStore's time parsing, quiet hours, capped logs and app
 * candidates are checked first. PtwNudgeService watches usage events and posts a nudge once a
 * watched app stays in front past the threshold. NudgeActionReceiver snoozes, turns off, and
 * restarts after boot. The PtwNudge plugin changes settings from the page. The default time zone
 * is pinned so local time is noon, usage events go into the shadow UsageStatsManager, and idling
 * the main looper by CHECK_MS steps the service's periodic check.
 */
package app.velvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class PtwNudgeTest {
    private static final String INSTA = "com.instagram.android";
    /**
     * Milliseconds in one minute.
     */
    private static final long MIN = 60_000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The store reads and writes the application's preferences, so settings made here are the ones
     * the service, receiver and plugin see.
     */
    private final NudgeStore store = new NudgeStore(app);
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private TimeZone zone;

    /** Local noon now, so no test day crosses midnight. */
    @Before
    public void noonHere() {
        zone = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        // The offset is 12 h minus the time since UTC midnight, so local time becomes noon. For
        // example, at 15:00 UTC the offset is −3 h and local time is 12:00. The value lies within
        // ±12 h, about 43,200,000 ms, which fits an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * 60 * MIN - now % (24 * 60 * MIN)), "Noon"));
    }

    @After
    public void restoreZone() {
        // Restores the zone so later tests keep the real default.
        TimeZone.setDefault(zone);
    }

    private void grantUsageAccess() {
        // Grants the usage-stats app op for this app's uid, which the service and plugin check as
        // usage access.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Returns today's date in the pinned zone at the given hour and minute. The seconds and
     * milliseconds of now are kept, but at(6, 59) still falls before 07:00.
     */
    private static long at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    /** Feature on, access granted, Instagram watched and in front since minutesAgo. */
    private ServiceController<PtwNudgeService> monitorInstagramSince(long... minutesAgo) {
        // Each minutesAgo value adds one MOVE_TO_FOREGROUND event for Instagram. The service then
        // starts with ACTION_SYNC, and idling the looper runs its first check.
        grantUsageAccess();
        store.setEnabled(true);
        store.setWatchedPackages(Collections.singletonList(INSTA));
        long now = System.currentTimeMillis();
        UsageStatsManager usm = app.getSystemService(UsageStatsManager.class);
        for (long m : minutesAgo) shadowOf(usm).addEvent(INSTA, now - m * MIN, UsageEvents.Event.MOVE_TO_FOREGROUND);
        ServiceController<PtwNudgeService> sc = Robolectric.buildService(PtwNudgeService.class,
                new Intent(PtwNudgeService.ACTION_SYNC)).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return sc;
    }

    private static void nextCheck() {
        // Advances the main looper by one check interval so the service runs exactly one more
        // check.
        ShadowLooper.idleMainLooper(PtwNudgeService.CHECK_MS, TimeUnit.MILLISECONDS);
    }

    private Notification nudge() {
        return shadowOf(nm).getNotification(PtwNudgeService.NOTIF_ID);
    }

    @Test
    public void quietHoursWrapMidnightAndTimesParse() {
        // "7:5" gives 7·60 + 5 = 425, "07:30:15" drops the seconds to give 450, 90.7 is cut to 90,
        // and "600" is read as minutes. Values outside 0–1439, such as "24:00", 1440 and −5, give
        // −1.
        assertEquals(425, NudgeStore.parseMinuteOfDay("7:5"));
        assertEquals(450, NudgeStore.parseMinuteOfDay("07:30:15"));
        assertEquals(90, NudgeStore.parseMinuteOfDay(90.7));
        assertEquals(600, NudgeStore.parseMinuteOfDay("600"));
        for (Object bad : new Object[] {"12:", "24:00", 1440, -5, "abc", "", null}) {
            assertEquals(String.valueOf(bad), -1, NudgeStore.parseMinuteOfDay(bad));
        }
        assertEquals("07:05", NudgeStore.formatMinuteOfDay(425));
        assertNull(NudgeStore.formatMinuteOfDay(-1));

        // The window 22:00–07:00 wraps midnight, so 23:00 and 06:59 are quiet but 07:00 is not:
        // the start is inclusive and the end exclusive.
        store.setQuiet(NudgeStore.parseMinuteOfDay("22:00"), NudgeStore.parseMinuteOfDay("07:00"));
        assertTrue(store.isQuietNow(at(23, 0)));
        assertTrue(store.isQuietNow(at(6, 59)));
        assertFalse(store.isQuietNow(at(7, 0)));
        assertFalse(store.isQuietNow(at(12, 0)));
        // For 09:00–17:00 the same bounds apply: 09:00 is quiet, while 17:00 and 08:59 are not.
        store.setQuiet(540, 1020);
        assertTrue(store.isQuietNow(at(9, 0)));
        assertFalse(store.isQuietNow(at(17, 0)));
        assertFalse(store.isQuietNow(at(8, 59)));
        // An equal start and end gives no quiet time, and a start of −1 turns quiet hours off.
        store.setQuiet(600, 600);
        assertFalse(store.isQuietNow(at(10, 0)));
        store.setQuiet(-1, 420);
        assertFalse(store.isQuietNow(at(3, 0)));
    }

    @Test
    public void logsKeepTheLatest300WhileTotalsKeepCounting() {
        // Shows are recorded at t = 1 to 305. The log keeps the latest 300, t = 6 to 305, so
        // shownSince(6) is 300 and shownSince(7) is 299: the bound is inclusive. The total still
        // counts all 305.
        for (long t = 1; t <= 305; t++) store.recordShown(t);
        assertEquals(300, store.shownSince(0));
        assertEquals(300, store.shownSince(6));
        assertEquals(299, store.shownSince(7));
        assertEquals(305, store.shownTotal());
        assertEquals(305, store.lastNudgeAt());
        // actedSince is inclusive as well: 50 counts the act at 50 and 51 does not.
        store.recordActed(50);
        assertEquals(1, store.actedSince(50));
        assertEquals(0, store.actedSince(51));
        assertEquals(1, store.actedTotal());
    }

    /** Installs the package with a MAIN / LAUNCHER activity per name. */
    private void launcher(String pkg, String label, int category, int flags, String... activities) {
        // Installs a package with the given label, category and flags, plus one MAIN/LAUNCHER
        // activity per name, or "Main" when none is given.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.category = category;
        pi.applicationInfo.flags = flags;
        pm.installPackage(pi);
        for (String a : activities.length == 0 ? new String[] {"Main"} : activities) {
            ComponentName cn = new ComponentName(pkg, pkg + "." + a);
            pm.addActivityIfNotPresent(cn);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(cn, filter);
        }
    }

    @Test
    public void candidatesLeaveOutNeverWatchedAndSystemAppsAndCheckScrollApps() {
        int none = ApplicationInfo.CATEGORY_UNDEFINED;
        launcher("com.example.notes", "Notes", none, 0);
        // Instagram has two launcher activities but must appear once among the candidates.
        launcher(INSTA, "Instagram", none, 0, "Feed", "Reels");
        launcher("com.example.puzzle", "puzzle", ApplicationInfo.CATEGORY_GAME, 0);
        launcher("com.google.android.youtube", "YouTube", ApplicationInfo.CATEGORY_VIDEO,
                ApplicationInfo.FLAG_SYSTEM);
        launcher("com.example.clock", "Clock", none, ApplicationInfo.FLAG_SYSTEM);
        launcher("com.example.mybank", "My Money", none, 0);
        launcher("com.example.wise", "Transfers", none, 0);
        launcher("com.example.citymap", "City", ApplicationInfo.CATEGORY_MAPS, 0);
        List<String> names = new ArrayList<>();
        for (NudgeStore.Candidate c : NudgeStore.candidates(app)) {
            names.add(c.appName + ":" + c.category + ":" + c.defaultChecked);
        }
        // The expected list holds Instagram, the game, and YouTube (despite its system flag) as
        // default-checked, then Notes unchecked. The system Clock, the two money apps and the maps
        // app are left out.
        assertEquals(Arrays.asList("Instagram:other:true", "puzzle:game:true", "YouTube:video:true",
                "Notes:other:false"), names);

        // With no custom list set, the watched packages are the default-checked candidates.
        // Setting an empty list counts as custom and watches nothing.
        assertFalse(store.hasCustomWatched());
        assertEquals(Arrays.asList(INSTA, "com.example.puzzle", "com.google.android.youtube"),
                new ArrayList<>(store.watchedPackages()));
        store.setWatchedPackages(Collections.emptyList());
        assertTrue(store.hasCustomWatched());
        assertTrue(store.watchedPackages().isEmpty());
    }

    @Test
    public void serviceNudgesOnceAWatchedAppPassesTheThreshold() {
        // The title, minutes and id of the next task appear in the nudge text and in the tap
        // intent's extras.
        store.setNextTask("Write report", 25, "42");
        // A later activity of the same app keeps the session's start.
        ServiceController<PtwNudgeService> sc = monitorInstagramSince(11, 3);
        // The service runs in the foreground under its own monitor notification, separate from the
        // nudge's id.
        assertEquals(PtwNudgeService.MONITOR_NOTIF_ID, shadowOf(sc.get()).getLastForegroundNotificationId());

        Notification n = nudge();
        assertNotNull(n);
        String text = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertTrue(text, text.contains("Write report (25 min)"));
        // The first action snoozes and the second turns the feature off. Tapping opens
        // MainActivity with ptw_nudge_start and the task id.
        assertEquals("Remind in 1 hour", String.valueOf(n.actions[0].title));
        assertEquals(NudgeActionReceiver.ACTION_SNOOZE,
                shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals(NudgeActionReceiver.ACTION_TURN_OFF,
                shadowOf(n.actions[1].actionIntent).getSavedIntent().getAction());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("ptw_nudge_start", false));
        assertEquals("42", tap.getStringExtra("ptw_task_id"));
        assertEquals(1, store.shownTotal());

        // The cooldown holds the next one back.
        nm.cancel(PtwNudgeService.NOTIF_ID);
        nextCheck();
        assertNull(nudge());

        // Once the feature is disabled, the next check makes the service stop itself.
        store.setEnabled(false);
        nextCheck();
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    }

    @Test
    public void serviceHoldsBackUnderTheThresholdInQuietHoursAndAtTheDailyCap() {
        // A threshold of 15 minutes is above the 11 minutes in front, so no nudge is posted.
        store.setThresholdMinutes(15);
        ServiceController<PtwNudgeService> sc = monitorInstagramSince(11);
        assertNull(nudge());

        store.setThresholdMinutes(10);
        // The window 11:00–13:00 covers the pinned noon, so the met 10-minute threshold still
        // posts nothing.
        store.setQuiet(NudgeStore.parseMinuteOfDay("11:00"), NudgeStore.parseMinuteOfDay("13:00"));
        nextCheck();
        assertNull(nudge());

        store.setQuiet(-1, -1);
        // The last show was 2 minutes ago against a 1-minute cooldown, so only the daily cap of 1
        // holds the nudge back. Raising the cap to 2 lets it through, and the service keeps
        // running.
        store.setCooldownMinutes(1);
        store.recordShown(System.currentTimeMillis() - 2 * MIN);
        store.setMaxPerDay(1);
        nextCheck();
        assertNull(nudge());

        store.setMaxPerDay(2);
        nextCheck();
        assertNotNull(nudge());
        assertFalse(shadowOf(sc.get()).isStoppedBySelf());
    }

    @Test
    public void receiverSnoozesTurnsOffAndRestartsAfterBoot() {
        NudgeActionReceiver receiver = new NudgeActionReceiver();
        nm.notify(PtwNudgeService.NOTIF_ID, new Notification());
        long before = System.currentTimeMillis();
        // Snooze sets snoozeUntil to at least SNOOZE_MS after the call and cancels the shown
        // nudge.
        receiver.onReceive(app, new Intent(NudgeActionReceiver.ACTION_SNOOZE));
        assertTrue(store.snoozeUntil() >= before + NudgeStore.SNOOZE_MS);
        assertNull(nudge());

        grantUsageAccess();
        store.setEnabled(true);
        // After boot, with the feature on and usage access granted, the receiver starts the
        // service with ACTION_SYNC.
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PtwNudgeService.ACTION_SYNC, started.getAction());
        assertEquals(PtwNudgeService.class.getName(), started.getComponent().getClassName());

        nm.notify(PtwNudgeService.NOTIF_ID, new Notification());
        // Turning off disables the feature, stops the service and cancels the nudge. A later boot
        // then starts nothing.
        receiver.onReceive(app, new Intent(NudgeActionReceiver.ACTION_TURN_OFF));
        assertFalse(store.isEnabled());
        assertEquals(PtwNudgeService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(nudge());
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pageChangesSettingsAndTurnsTheMonitorOnAndOff() throws Exception {
        grantUsageAccess();
        // Opening with ptw_nudge_start counts as acting on a nudge, which is why actedToday reads
        // 1 after the first settings call.
        Intent fromNudge = new Intent(app, MainActivity.class).putExtra("ptw_nudge_start", true);
        try (ActivityController<MainActivity> c = AppHost.start(fromNudge)) {
            Bridge bridge = c.get().getBridge();
            // A threshold of 0 is raised to 1. The quiet start is given as text and the end as
            // minutes (420), and both come back as "HH:mm".
            JSObject s = AppHost.call(bridge, "PtwNudge", "setSettings", new JSObject()
                    .put("thresholdMinutes", 0).put("quietStart", "22:30").put("quietEnd", 420)
                    .put("watched", new JSArray().put(INSTA)));
            assertEquals(1, s.getInt("thresholdMinutes"));
            assertEquals("22:30", s.getString("quietStart"));
            assertEquals("07:00", s.getString("quietEnd"));
            assertEquals(INSTA, s.getJSONArray("watched").getString(0));
            assertEquals(1, s.getInt("actedToday"));

            // Clearing first means the next started service can only be the one setEnabled starts.
            shadowOf(app).clearStartedServices();
            s = AppHost.call(bridge, "PtwNudge", "setEnabled", new JSObject().put("enabled", true));
            assertTrue(s.getBoolean("enabled") && s.getBoolean("usageAccess"));
            assertEquals(PtwNudgeService.ACTION_SYNC, shadowOf(app).getNextStartedService().getAction());

            // Disabling from the page stops the monitoring service.
            AppHost.call(bridge, "PtwNudge", "setEnabled", new JSObject().put("enabled", false));
            assertEquals(PtwNudgeService.class.getName(),
                    shadowOf(app).getNextStoppedService().getComponent().getClassName());
        }
    }
}
