/*
 * Checks rule nudges in layers. RuleNudgePolicy's pure helpers are called with fixed UTC times.
 * RuleNudgeController.schedule returns an error code string or null on success, and persists rules
 * in a RuleNudgeStore on the application context. RuleNudgeReceiver's onReceive is called directly
 * to fire or act on a rule, posting notifications and appending result records to the store. The
 * tests also cover RuleNudgeActivity for full-screen rules and the PtwRuleNudge plugin, which
 * emits each result as an event and drains the stored list.
 */
package app.velvotix.mobile;

import static app.velvotix.mobile.RuleNudgePolicy.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.Arrays;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class RuleNudgeTest {
    /**
     * These are milliseconds per minute, hour and day.
     */
    private static final long M = 60_000L, H = 60 * M, D = 24 * H;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final RuleNudgeStore store = new RuleNudgeStore(ctx);

    private static JSONObject rule(String id, int level, long atMs) throws Exception {
        // This builds a one-shot rule due at atMs with a title derived from its id.
        return new JSONObject().put("id", id).put("title", "Do " + id).put("level", level)
                .put("when", new JSONObject().put("atMs", atMs));
    }

    private void send(String action, String id, String verb) {
        // The rule id and the action verb travel as the id and do extras.
        new RuleNudgeReceiver().onReceive(ctx, new Intent(action).putExtra("id", id).putExtra("do", verb));
    }

    private JSONObject lastResult() throws Exception {
        JSONArray all = store.results();
        // The newest result is the last element of the stored array.
        return all.getJSONObject(all.length() - 1);
    }

    private Notification posted(String id) {
        // Rule notifications are posted with tag ptw-rn- plus the rule id under the fixed id 4600.
        return shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification("ptw-rn-" + id, 4600);
    }

    @Test
    public void pluginSchedulesAndEmitsResults() throws Exception {
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            Bridge bridge = c.get().getBridge();
            AppHost.Page page = new AppHost.Page(bridge);
            // This registers for result events with callback id ev, so emitted events arrive in
            // page.results.
            bridge.callPluginMethod("PtwRuleNudge", "addListener", new PluginCall(page, "PtwRuleNudge", "ev",
                    "addListener", new JSObject().put("eventName", "result")));
            JSObject r = AppHost.call(bridge, "PtwRuleNudge", "schedule",
                    JSObject.fromJSONObject(rule("walk", 2, System.currentTimeMillis() + M)));
            assertTrue(r.getBool("ok"));
            assertEquals(1, r.getJSONArray("rules").length());
            send(RuleNudgeReceiver.ACTION_FIRE, "walk", null);
            // Emission can happen off the calling thread, so the event is awaited for up to five
            // seconds.
            PluginResult ev = page.results.poll(5, TimeUnit.SECONDS);
            assertEquals("fired", new JSObject(ev.toString()).getString("action"));
            JSObject drained = AppHost.call(bridge, "PtwRuleNudge", "drainResults", new JSObject());
            assertEquals("walk", drained.getJSONArray("results").getJSONObject(0).getString("ruleId"));
            // drainResults hands back the stored results and removes them, leaving the store
            // empty.
            assertEquals(0, store.results().length());
        }
    }

    @Test
    public void policyRules() {
        // Dots, colons, hyphens, underscores and digits pass, and a space fails.
        assertTrue(validId("a.b:c-1_"));
        assertFalse(validId("a b"));
        // Levels clamp into 1 to 3.
        assertEquals(1, clampLevel(0));
        assertEquals(3, clampLevel(9));
        // 0 becomes 10, and 90 caps at 60.
        assertEquals(10, clampSnoozeMin(0));
        assertEquals(60, clampSnoozeMin(90));
        // A negative count becomes 3, while 0 stays 0 and so allows no snoozes.
        assertEquals(3, clampMaxSnoozes(-1));
        assertEquals(0, clampMaxSnoozes(0));
        HashSet<String> three = new HashSet<>(Arrays.asList("a", "b", "c"));
        assertTrue(level3Allowed(three, "a"));
        assertFalse(level3Allowed(three, "d"));
        TimeZone utc = TimeZone.getTimeZone("UTC");
        long mon = 1704067200000L; // Monday 2024-01-01 00:00 UTC
        // 1320 and 420 minutes are 22:00 and 07:00, a window wrapping midnight. 23:00 falls
        // inside, 07:00 is already outside, and an equal start and end such as 600 and 600 gives
        // an empty window.
        assertTrue(inSleepWindow(mon + 23 * H, 1320, 420, utc));
        assertFalse(inSleepWindow(mon + 7 * H, 1320, 420, utc));
        assertFalse(inSleepWindow(mon, 600, 600, utc));
        // A daily 08:00 from midnight is the same day; from exactly 08:00 it moves to the next
        // day, so the result is strictly after the given time.
        assertEquals(mon + 8 * H, nextDaily(mon, 8, 0, 0, utc));
        assertEquals(mon + D + 8 * H, nextDaily(mon + 8 * H, 8, 0, 0, utc));
        // Only day 3 allowed, starting Monday 09:00, yields two days later, so days count from 0
        // at Sunday.
        assertEquals(mon + 2 * D + 8 * H, nextDaily(mon + 9 * H, 8, 0, daysMask(new int[]{3}), utc));
        // Days 1, 3 and 5 set bits 2 + 8 + 32 = 42; an out-of-range day 9 falls back to all seven
        // bits, 0x7F.
        assertEquals(42, daysMask(new int[]{1, 3, 5}));
        assertEquals(0x7F, daysMask(new int[]{9}));
        // A daily catch-up happens when the second argument is 0 and the check is one minute after
        // the first. It does not happen when the second equals the first, or when 16 minutes have
        // passed.
        assertTrue(dailyCatchUp(mon, 0, mon + M));
        assertFalse(dailyCatchUp(mon, mon, mon + M));
        assertFalse(dailyCatchUp(mon, 0, mon + 16 * M));
        // The limit is inclusive: exactly 15 minutes late is still on time, and one millisecond
        // more is too late.
        assertFalse(tooLate(mon, mon + 15 * M));
        assertTrue(tooLate(mon, mon + 15 * M + 1));
    }

    @Test
    public void scheduleRefusals() throws Exception {
        long soon = System.currentTimeMillis() + H;
        assertEquals("BAD_ID", RuleNudgeController.schedule(ctx, rule("a b", 1, soon)));
        assertEquals("NO_TITLE", RuleNudgeController.schedule(ctx, rule("a", 1, soon).put("title", "")));
        // An hour in the past is refused as PAST.
        assertEquals("PAST", RuleNudgeController.schedule(ctx, rule("a", 1, soon - 2 * H)));
        JSONObject badTime = rule("a", 1, 0).put("when",
                new JSONObject().put("daily", new JSONObject().put("hour", 24).put("minute", 0)));
        assertEquals("BAD_TIME", RuleNudgeController.schedule(ctx, badTime));
        for (int i = 0; i < 3; i++) assertNull(RuleNudgeController.schedule(ctx, rule("l3_" + i, 3, soon)));
        // A fourth distinct level-3 rule is refused, but rescheduling the existing l3_0 replaces
        // it and stays within the cap.
        assertEquals("LEVEL3_CAP", RuleNudgeController.schedule(ctx, rule("l3_x", 3, soon)));
        assertNull(RuleNudgeController.schedule(ctx, rule("l3_0", 3, soon + M)));
        // Adding ids r3 up to MAX_RULES - 1 fills the store to MAX_RULES with the three level-3
        // rules. A new id is then refused, while an existing id such as r3 can still be updated,
        // and the level-3 count stays 3.
        for (int i = 3; i < RuleNudgePolicy.MAX_RULES; i++) {
            assertNull(RuleNudgeController.schedule(ctx, rule("r" + i, 1, soon)));
        }
        assertEquals("TOO_MANY", RuleNudgeController.schedule(ctx, rule("new", 1, soon)));
        assertNull(RuleNudgeController.schedule(ctx, rule("r3", 2, soon)));
        assertEquals(3, RuleNudgeController.level3Count(ctx));
    }

    @Test
    public void firesSnoozesAndRecordsMissedAndSleep() throws Exception {
        long now = System.currentTimeMillis();
        // At most one snooze is allowed, of 5 minutes.
        assertNull(RuleNudgeController.schedule(ctx, rule("walk", 2, now + M).put("maxSnoozes", 1).put("snoozeMin", 5)));
        send(RuleNudgeReceiver.ACTION_FIRE, "walk", null);
        Notification n = posted("walk");
        // The notification has three actions, the second being the snooze button labelled with its
        // minutes.
        assertEquals(3, n.actions.length);
        assertEquals("Snooze 5 min", n.actions[1].title.toString());
        assertEquals("fired", lastResult().getString("action"));

        // Snoozing removes the notification and records snoozedUntil at least 5 minutes out, with
        // an alarm scheduled at exactly that time.
        send(RuleNudgeReceiver.ACTION_ACTION, "walk", "snooze");
        assertEquals("snooze", lastResult().getString("action"));
        long until = lastResult().getLong("snoozedUntil");
        assertTrue(until >= now + 5 * M);
        assertNull(posted("walk"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        assertTrue(alarms.getScheduledAlarms().stream().anyMatch(a -> a.triggerAtTime == until));
        // The second snooze exceeds maxSnoozes 1 and is only recorded as refused.
        send(RuleNudgeReceiver.ACTION_ACTION, "walk", "snooze");
        assertEquals("snooze_refused", lastResult().getString("action"));
        // A fire carrying snoozeBack posts the notification again with one action fewer, since no
        // snooze is left.
        new RuleNudgeReceiver().onReceive(ctx, new Intent(RuleNudgeReceiver.ACTION_FIRE)
                .putExtra("id", "walk").putExtra("snoozeBack", true));
        assertEquals(2, posted("walk").actions.length);

        JSONObject daily = rule("day", 1, 0).put("when",
                new JSONObject().put("daily", new JSONObject().put("hour", 3).put("minute", 0)));
        assertNull(RuleNudgeController.schedule(ctx, daily));
        // After a daily rule fires, nextAt moves ahead to a time after now and at most a day and
        // an hour later, with an alarm armed for it.
        send(RuleNudgeReceiver.ACTION_FIRE, "day", null);
        long next = store.rule("day").getLong("nextAt");
        assertTrue(next > now && next <= now + D + H);
        assertTrue(alarms.getScheduledAlarms().stream().anyMatch(a -> a.triggerAtTime == next));

        // The rule is stored directly with nextAt 20 minutes ago, past the 15-minute limit, so
        // firing records missed and posts nothing.
        store.putRule(new JSONObject().put("id", "late").put("kind", "once").put("title", "L")
                .put("nextAt", now - 20 * M));
        send(RuleNudgeReceiver.ACTION_FIRE, "late", null);
        assertEquals("missed", lastResult().getString("action"));
        assertNull(posted("late"));

        int m = RuleNudgePolicy.minuteOfDay(System.currentTimeMillis(), TimeZone.getDefault());
        // This sets a sleep window from one minute before now to two minutes after, wrapping with
        // + 1439 and modulo 1440 so it also holds near midnight.
        store.setSleep(true, (m + 1439) % 1440, (m + 2) % 1440);
        assertNull(RuleNudgeController.schedule(ctx, rule("night", 2, now + M)));
        send(RuleNudgeReceiver.ACTION_FIRE, "night", null);
        assertEquals("suppressed_sleep", lastResult().getString("action"));
        assertNull(posted("night"));
    }

    @Test
    public void activityButtonsResolveOnce() throws Exception {
        // A level-3 rule opens the full-screen activity.
        assertNull(RuleNudgeController.schedule(ctx, rule("full", 3, System.currentTimeMillis() + M)));
        // With snoozeLeft false, no snooze button is added, leaving four children.
        Intent i = new Intent(ctx, RuleNudgeActivity.class).putExtra("id", "full").putExtra("snoozeLeft", false);
        try (ActivityController<RuleNudgeActivity> c = Robolectric.buildActivity(RuleNudgeActivity.class, i).setup()) {
            ViewGroup root = (ViewGroup) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(4, root.getChildCount()); // title, body, Done, Skip
            // Done, then Skip, then Back must record one result only, the first one, done.
            root.getChildAt(2).performClick();
            root.getChildAt(3).performClick();
            c.get().onBackPressed();
            assertTrue(c.get().isFinishing());
        }
        assertEquals(1, store.results().length());
        assertEquals("done", lastResult().getString("action"));
    }

    @Test
    public void resultsDrainBySeq() throws Exception {
        // Each added result gets the next seq, here 1 to 3. Draining two leaves seq 3 at the
        // front, and the next record gets 4, so seqs are not reused.
        for (int i = 0; i < 3; i++) store.addResult(new JSONObject().put("n", i));
        JSONArray drained = store.drain(2);
        assertEquals(2, drained.length());
        assertEquals(3, store.results().getJSONObject(0).getLong("seq"));
        store.addResult(new JSONObject());
        assertEquals(4, lastResult().getLong("seq"));
        // A negative limit drains every remaining result, here seq 3 and 4.
        assertEquals(2, store.drain(-1).length());
    }
}
