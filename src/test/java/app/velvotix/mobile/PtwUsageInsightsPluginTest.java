/*
 * Covers the usage insights plugin and the aggregator behind it. The first test shows that results
 * need both a consent version and the usage-stats app-op to be allowed, and then checks the top
 * apps and launches built from shadow UsageStatsManager events. The second test drives
 * UsageAggregator directly, with event codes 1, 2 and 16, the values of Event.MOVE_TO_FOREGROUND,
 * MOVE_TO_BACKGROUND and SCREEN_NON_INTERACTIVE. Both tests set the default zone to UTC, and
 * restoreZone puts it back after each test.
 */
package app.velvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents.Event;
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
    /**
     * Millisecond units for a second, a minute and an hour.
     */
    static final long S = 1000, M = 60 * S, H = 60 * M;
    static final long MONDAY = 1_705_276_800_000L;   // 2024-01-15 00:00 UTC
    /**
     * Five days after MONDAY, at midnight UTC.
     */
    static final long SATURDAY = MONDAY + 5 * 24 * H;
    static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private final TimeZone zone = TimeZone.getDefault();
    private Bridge bridge;

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private JSObject call(String method, JSObject data) throws Exception {
        return AppHost.call(bridge, "PtwUsageInsights", method, data);
    }

    /**
     * Sets the usage-stats app-op for this app's uid and package, then returns the stats shadow
     * that events are added to.
     */
    private static ShadowUsageStatsManager usageAccess(ActivityController<MainActivity> c, int access) {
        shadowOf((AppOpsManager) c.get().getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), c.get().getPackageName(), access);
        return shadowOf((UsageStatsManager) c.get().getSystemService(Context.USAGE_STATS_SERVICE));
    }

    @Test
    public void consentAndAccessGateEventsIntoTopAppsAndLaunches() throws Exception {
        TimeZone.setDefault(UTC);
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            bridge = c.get().getBridge();
            // Events are added while access is still ignored, to show that gating, not missing
            // data, empties the results.
            ShadowUsageStatsManager usm = usageAccess(c, AppOpsManager.MODE_IGNORED);
            // Mail runs 10:00–10:30 and chat 10:30–10:40. Mail comes back at 11:00 and is closed
            // by screen-off at 11:15, which gives mail 30 + 15 = 45 min, two launches and 15 min
            // in hour 11.
            long t = MONDAY + 10 * H;
            usm.addEvent("com.example.mail", t, Event.MOVE_TO_FOREGROUND);
            usm.addEvent("com.example.mail", t + 30 * M, Event.MOVE_TO_BACKGROUND);
            usm.addEvent("com.example.chat", t + 30 * M, Event.MOVE_TO_FOREGROUND);
            usm.addEvent("com.example.chat", t + 40 * M, Event.MOVE_TO_BACKGROUND);
            usm.addEvent("com.example.mail", t + 60 * M, Event.MOVE_TO_FOREGROUND);
            usm.addEvent("android", t + 75 * M, Event.SCREEN_NON_INTERACTIVE);
            JSObject window = new JSObject().put("fromMs", t - H).put("toMs", t + 2 * H);
            JSObject launches = new JSObject().put("sinceMs", t - H).put("untilMs", t + 2 * H).put("max", 2);

            // Before consent, requestAccess answers with a message.
            assertTrue(call("requestAccess", null).has("message"));
            // Enabling without a consentVersion is refused.
            assertTrue(call("setEnabled", new JSObject().put("enabled", true)).getString("message")
                    .startsWith("consent required"));
            assertTrue(call("setEnabled", new JSObject().put("enabled", true).put("consentVersion", 1))
                    .getBool("enabled"));
            // consent without usage access still gives nothing
            assertEquals(0, call("getTopApps", window).getJSONArray("apps").length());
            // With consent given but access missing, requestAccess opens the usage access settings
            // screen.
            assertTrue(call("requestAccess", null).getBool("opened"));
            assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

            usageAccess(c, AppOpsManager.MODE_ALLOWED);
            JSONArray apps = call("getTopApps", window).getJSONArray("apps");
            // Mail comes first, ahead of chat. Its 10:00 launch is in the morning bucket and its
            // 11:00 launch in midday.
            assertEquals(2, apps.length());
            JSONObject mail = apps.getJSONObject(0);
            assertEquals(2, mail.getJSONObject("weekday").getInt("launches"));
            assertEquals(45.0, mail.getDouble("foregroundMinutes"), 0);
            assertEquals(1, mail.getJSONObject("byBucket").getJSONObject("wd").getInt("midday"));
            assertEquals(15.0, mail.getJSONArray("foregroundMinutesByHour").getDouble(11), 0);
            // This mutates window: max 1 keeps one app, and hourBuckets false leaves out the
            // per-hour arrays.
            apps = call("getTopApps", window.put("max", 1).put("hourBuckets", false)).getJSONArray("apps");
            assertEquals(1, apps.length());
            assertFalse(apps.getJSONObject(0).has("launchesByHour"));
            // With max 2, mail at 10:00 and chat at 10:30 are returned, and mail's 11:00 launch is
            // cut off.
            JSObject r = call("getLaunches", launches);
            assertEquals("com.example.chat", r.getJSONArray("launches").getJSONObject(1).getString("package"));
            assertEquals("morning", r.getJSONArray("launches").getJSONObject(0).getString("bucket"));
            // capped: until is the first launch left out
            assertTrue(r.getBool("truncated"));
            assertEquals(t + 60 * M, r.getLong("until"));

            // off keeps the consent version but empties the data again
            assertEquals(1, (int) call("setEnabled", null).getInteger("consentVersion"));
            assertEquals(0, call("getLaunches", launches).getJSONArray("launches").length());
        }
    }

    private static UsageAggregator.Ev ev(String pkg, int type, long t) {
        return new UsageAggregator.Ev(pkg, type, t);
    }

    @Test
    public void aggregatorSkipsBouncebacksQuickReturnsAndSurfacesAndSplitsAndCapsTime() {
        long t = MONDAY + 10 * H;
        // c starts before the window and is ignored. a launches at 0, and neither its repeated
        // resume nor its blip at 60–61 s adds a launch. The launcher ends a's segment but is
        // neither an app nor a launch. b launches at 121, a again at 122, and b's return at 124, 2
        // s after leaving, is not a new launch. So a has 60 + 59 + 2 = 121 s, and b has 1 + 6 = 7
        // s until screen-off at 130.
        UsageAggregator.Result r = UsageAggregator.aggregate(Arrays.asList(
                ev("c", 1, t - S),                          // before the window
                ev("a", 1, t),
                ev("a", 1, t + S),                          // repeated resume
                ev("a", 2, t + 60 * S),
                ev("a", 1, t + 61 * S),                     // restart blip
                ev("com.android.launcher3", 1, t + 120 * S),
                ev("b", 1, t + 121 * S),
                ev("a", 1, t + 122 * S),
                ev("b", 1, t + 124 * S),                    // back within 5 s
                ev(null, 16, t + 130 * S)), t, t + H, UTC);
        List<String> launched = new ArrayList<>();
        for (UsageAggregator.Launch l : r.launches) launched.add(l.pkg + "@" + (l.at - t) / S);
        assertEquals(Arrays.asList("a@0", "b@121", "a@122"), launched);
        assertEquals(Arrays.asList("a", "b"), new ArrayList<>(r.apps.keySet()));
        assertEquals(121 * S, r.apps.get("a").foregroundMs);
        assertEquals(7 * S, r.apps.get("b").foregroundMs);

        // time is split by hour and day type; an open segment is capped at 4 h
        r = UsageAggregator.aggregate(Arrays.asList(
                ev("a", 1, SATURDAY - 30 * M),
                ev("a", 2, SATURDAY + 30 * M),
                ev("b", 1, SATURDAY + 10 * H)), SATURDAY - 24 * H, SATURDAY + 16 * H, UTC);
        UsageAggregator.AppUse a = r.apps.get("a");
        assertEquals(30 * M, a.foregroundMsByHour[23]);
        assertEquals(30 * M, a.weekdayMs);
        assertEquals(30 * M, a.weekendMs);
        assertEquals(1, a.launchesByBucket[0][4]);          // Friday night
        UsageAggregator.AppUse b = r.apps.get("b");
        assertEquals(4 * H, b.foregroundMs);
        assertEquals(SATURDAY + 14 * H, b.lastUsedAt);
        assertEquals(1, b.weekendLaunches);
        // top ranks by foreground time, so b's 4 h beats a's 1 h.
        assertEquals(Arrays.asList(b), UsageAggregator.top(r, 1));
    }
}
