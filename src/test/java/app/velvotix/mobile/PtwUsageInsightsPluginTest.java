package app.velvotix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Process;
import android.provider.Settings;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class PtwUsageInsightsPluginTest {
    static final long S = 1000, M = 60 * S, H = 60 * M;
    static final long MONDAY = 1_705_276_800_000L;   // 2024-01-15 00:00 UTC
    static final long FRIDAY = MONDAY + 4 * 24 * H;
    static final long SATURDAY = FRIDAY + 24 * H;

    private TimeZone zone;

    @Before
    public void utc() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static void usageAccess(Context ctx, int mode) {
        shadowOf((AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.getPackageName(), mode);
    }

    @Test
    public void consentGateKeepsInsightsEmptyUntilConsentAndAccess() throws Exception {
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            Bridge bridge = c.get().getBridge();
            usageAccess(c.get(), AppOpsManager.MODE_IGNORED);
            shadowOf((UsageStatsManager) c.get().getSystemService(Context.USAGE_STATS_SERVICE))
                    .addEvent("com.example.mail", MONDAY + 10 * H, UsageEvents.Event.MOVE_TO_FOREGROUND);
            JSObject window = new JSObject().put("sinceMs", MONDAY).put("untilMs", MONDAY + 24 * H);

            JSObject r = AppHost.call(bridge, "PtwUsageInsights", "getStatus", null);
            assertFalse(r.getBool("enabled"));
            assertEquals(1, (int) r.getInteger("consentVersionRequired"));
            assertTrue(AppHost.call(bridge, "PtwUsageInsights", "requestAccess", null).has("message"));
            assertTrue(AppHost.call(bridge, "PtwUsageInsights", "setEnabled",
                    new JSObject().put("enabled", true)).getString("message").startsWith("consent required"));

            r = AppHost.call(bridge, "PtwUsageInsights", "setEnabled",
                    new JSObject().put("enabled", true).put("consentVersion", 1));
            assertTrue(r.getBool("enabled"));
            assertFalse(r.getBool("active"));
            // consent without usage access still gives nothing
            r = AppHost.call(bridge, "PtwUsageInsights", "getLaunches", window);
            assertEquals(0, r.getJSONArray("launches").length());
            r = AppHost.call(bridge, "PtwUsageInsights", "requestAccess", null);
            assertTrue(r.getBool("opened"));
            assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

            usageAccess(c.get(), AppOpsManager.MODE_ALLOWED);
            assertTrue(AppHost.call(bridge, "PtwUsageInsights", "getStatus", null).getBool("active"));
            assertEquals(1, AppHost.call(bridge, "PtwUsageInsights", "getLaunches", window)
                    .getJSONArray("launches").length());

            // off keeps the consent version but empties the data again
            r = AppHost.call(bridge, "PtwUsageInsights", "setEnabled", new JSObject().put("enabled", false));
            assertFalse(r.getBool("enabled"));
            assertEquals(1, (int) r.getInteger("consentVersion"));
            r = AppHost.call(bridge, "PtwUsageInsights", "getTopApps", null);
            assertEquals(0, r.getJSONArray("apps").length());
            assertEquals(0, r.getJSONArray("launches").length());
        }
    }

    @Test
    public void eventsBecomeTopAppsAndLaunches() throws Exception {
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            Bridge bridge = c.get().getBridge();
            usageAccess(c.get(), AppOpsManager.MODE_ALLOWED);
            AppHost.call(bridge, "PtwUsageInsights", "setEnabled",
                    new JSObject().put("enabled", true).put("consentVersion", 1));
            ShadowUsageStatsManager usm =
                    shadowOf((UsageStatsManager) c.get().getSystemService(Context.USAGE_STATS_SERVICE));
            long t = MONDAY + 10 * H;
            usm.addEvent("com.example.mail", t, UsageEvents.Event.MOVE_TO_FOREGROUND);
            usm.addEvent("com.example.mail", t + 30 * M, UsageEvents.Event.MOVE_TO_BACKGROUND);
            usm.addEvent("com.example.chat", t + 30 * M, UsageEvents.Event.MOVE_TO_FOREGROUND);
            usm.addEvent("com.example.chat", t + 40 * M, UsageEvents.Event.MOVE_TO_BACKGROUND);
            usm.addEvent("com.example.mail", t + 60 * M, UsageEvents.Event.MOVE_TO_FOREGROUND);
            usm.addEvent("android", t + 75 * M, UsageEvents.Event.SCREEN_NON_INTERACTIVE);

            JSObject r = AppHost.call(bridge, "PtwUsageInsights", "getTopApps",
                    new JSObject().put("fromMs", MONDAY + 9 * H).put("toMs", MONDAY + 12 * H));
            assertEquals(0, (int) r.getInteger("tzOffsetMinutes"));
            JSONArray apps = r.getJSONArray("apps");
            assertEquals(2, apps.length());
            JSONObject mail = apps.getJSONObject(0);
            assertEquals("com.example.mail", mail.getString("label"));
            assertEquals(2, mail.getInt("launches"));
            assertEquals(45.0, mail.getDouble("foregroundMinutes"), 0);
            assertEquals(t + 75 * M, mail.getLong("lastUsedAt"));
            assertEquals(2, mail.getJSONObject("weekday").getInt("launches"));
            assertEquals(1, mail.getJSONObject("byBucket").getJSONObject("wd").getInt("morning"));
            assertEquals(1, mail.getJSONObject("byBucket").getJSONObject("wd").getInt("midday"));
            assertEquals(1, mail.getJSONArray("launchesByHour").getInt(11));
            assertEquals(15.0, mail.getJSONArray("foregroundMinutesByHour").getDouble(11), 0);
            assertEquals(10.0, apps.getJSONObject(1).getDouble("foregroundMinutes"), 0);

            r = AppHost.call(bridge, "PtwUsageInsights", "getTopApps", new JSObject()
                    .put("fromMs", MONDAY + 9 * H).put("toMs", MONDAY + 12 * H).put("max", 1).put("hourBuckets", false));
            assertEquals(1, r.getJSONArray("apps").length());
            assertFalse(r.getJSONArray("apps").getJSONObject(0).has("launchesByHour"));

            r = AppHost.call(bridge, "PtwUsageInsights", "getLaunches", new JSObject()
                    .put("sinceMs", MONDAY + 9 * H).put("untilMs", MONDAY + 12 * H).put("max", 2));
            JSONArray launches = r.getJSONArray("launches");
            assertEquals(2, launches.length());
            assertEquals("com.example.chat", launches.getJSONObject(1).getString("package"));
            assertEquals("morning", launches.getJSONObject(0).getString("bucket"));
            assertEquals("wd", launches.getJSONObject(0).getString("day"));
            // capped: until is the first launch left out
            assertTrue(r.getBool("truncated"));
            assertEquals(t + 60 * M, r.getLong("until"));
        }
    }

    private static UsageAggregator.Ev ev(String pkg, int type, long t) {
        return new UsageAggregator.Ev(pkg, type, t);
    }

    @Test
    public void launchesSkipBouncebacksQuickReturnsAndSystemSurfaces() {
        long t = MONDAY + 10 * H;
        List<UsageAggregator.Ev> events = Arrays.asList(
                ev("com.example.c", 1, t - S),              // before the window
                ev("a", 1, t),
                ev("a", 1, t + S),                          // repeated resume
                ev("a", 2, t + 60 * S),
                ev("a", 1, t + 61 * S),                     // restart blip
                ev("com.android.launcher3", 1, t + 120 * S),
                ev("b", 1, t + 121 * S),
                ev("a", 1, t + 122 * S),
                ev("b", 1, t + 124 * S),                    // back within 5 s
                ev(null, 16, t + 130 * S));
        UsageAggregator.Result r = UsageAggregator.aggregate(events, t, t + H, TimeZone.getTimeZone("UTC"));
        List<String> launched = new ArrayList<>();
        for (UsageAggregator.Launch l : r.launches) launched.add(l.pkg + "@" + (l.at - t) / S);
        assertEquals(Arrays.asList("a@0", "b@121", "a@122"), launched);
        assertEquals(Arrays.asList("a", "b"), new ArrayList<>(r.apps.keySet()));
        assertEquals(121 * S, r.apps.get("a").foregroundMs);
        assertEquals(7 * S, r.apps.get("b").foregroundMs);
    }

    @Test
    public void foregroundTimeIsCappedAndSplitByHourAndDayType() {
        List<UsageAggregator.Ev> events = Arrays.asList(
                ev("a", 1, SATURDAY - 30 * M),
                ev("a", 2, SATURDAY + 30 * M),
                ev("b", 1, SATURDAY + 10 * H));             // left open
        UsageAggregator.Result r = UsageAggregator.aggregate(
                events, FRIDAY, SATURDAY + 16 * H, TimeZone.getTimeZone("UTC"));
        UsageAggregator.AppUse a = r.apps.get("a");
        assertEquals(30 * M, a.foregroundMsByHour[23]);
        assertEquals(30 * M, a.foregroundMsByHour[0]);
        assertEquals(30 * M, a.weekdayMs);
        assertEquals(30 * M, a.weekendMs);
        assertEquals(1, a.launchesByBucket[0][4]);          // Friday night
        UsageAggregator.AppUse b = r.apps.get("b");
        assertEquals(4 * H, b.foregroundMs);
        assertEquals(SATURDAY + 14 * H, b.lastUsedAt);
        assertEquals(1, b.weekendLaunches);
        assertEquals(Arrays.asList(b), UsageAggregator.top(r, 1));

        String[] buckets = new String[24];
        for (int h = 0; h < 24; h++) buckets[h] = UsageAggregator.bucketOfHour(h);
        assertArrayEquals(new String[] {"night", "morning", "morning", "midday", "midday", "afternoon",
                "afternoon", "evening", "evening", "night"}, new String[] {buckets[4], buckets[5], buckets[10],
                buckets[11], buckets[13], buckets[14], buckets[17], buckets[18], buckets[21], buckets[22]});
    }
}
