/*
 * Keeps rule-based nudges as JSON objects in a RuleNudgeStore and turns each into AlarmManager
 * alarms: schedule validates, normalizes, stores and arms a rule, and rearm re-derives every
 * stored rule's next time. When an alarm comes back, onFire advances the rule and then posts a
 * notification or records it as missed or suppressed. onAction resolves the done, snooze and skip
 * buttons. Store read-modify-write in schedule, cancel, cancelAll, rearm, onFire and onAction runs
 * under the shared LOCK, while onFire and onAction post and record their outcome after releasing
 * it. Outcomes are persisted and emitted through result.
 */
package app.velvotix.mobile;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores rule-based nudges, arms their alarms, posts their notifications, resolves the
 * notification actions and records each outcome as a result event.
 */
final class RuleNudgeController {

    static final String TAG = "PtwRuleNudge";

    /**
     * Used together with the tag "ptw-rn-" plus the rule id, so each rule gets its own
     * notification slot, and posting again for the same rule replaces its earlier notification.
     */
    static final int NOTIF_ID = 4600;

    // One channel per level, since a channel's importance is fixed at creation.
    static final String CH1 = "ptw_nudge_l1";
    static final String CH2 = "ptw_nudge_l2";
    static final String CH3 = "ptw_nudge_l3";

    /**
     * Guards the store's read-modify-write sequences; level3Count and nextAt read the store
     * without it.
     */
    static final Object LOCK = new Object();

    private RuleNudgeController() {}

    // ---- Rule arm / cancel ---------------------------------------------------------------

    /**
     * Stores a rule and arms its alarm. Returns null on success, else a stable reason code.
     */
    static String schedule(Context ctx, JSONObject rule) {
        // Holding the lock keeps the cap and count checks and the write below together, so two
        // concurrent calls cannot both pass the Level 3 cap or the rule limit.
        synchronized (LOCK) {
            RuleNudgeStore store = new RuleNudgeStore(ctx);
            // A missing id falls back to a value that validId rejects, because the pattern needs 1
            // to 64 characters from its allowed set.
            String id = rule.optString("id", "");
            if (!RuleNudgePolicy.validId(id)) return "BAD_ID";
            // A missing level defaults to 2, and clampLevel forces the result into 1..3, so 7
            // becomes 3 and 0 becomes 1.
            int level = RuleNudgePolicy.clampLevel(rule.optInt("level", 2));
            String title = clip(rule.optString("title", ""), 80);
            if (title.isEmpty()) return "NO_TITLE";

            // The stored copy is rebuilt from known fields only, each clipped or clamped.
            // Scheduling an existing id therefore replaces its stored rule and restarts its snooze
            // run at 0.
            JSONObject stored = new JSONObject();
            try {
                // clampSnoozeMin turns 0 or a negative value into 10 and caps at 60, so 90 becomes
                // 60. clampMaxSnoozes turns a negative value into 3 and caps at 5.
                stored.put("id", id)
                        .put("level", level)
                        .put("title", title)
                        .put("body", clip(rule.optString("body", ""), 240))
                        .put("snoozeMin", RuleNudgePolicy.clampSnoozeMin(rule.optInt("snoozeMin", 10)))
                        .put("maxSnoozes", RuleNudgePolicy.clampMaxSnoozes(rule.optInt("maxSnoozes", 3)))
                        .put("route", clip(rule.optString("route", ""), 64))
                        .put("taskId", clip(rule.optString("taskId", ""), 64))
                        .put("snoozeCount", 0);

                // optJSONObject yields null both when "when" is absent and when it is not an
                // object, so both cases give NO_WHEN.
                JSONObject when = rule.optJSONObject("when");
                if (when == null) return "NO_WHEN";
                // When both atMs and daily are given, atMs wins and the rule becomes a one-shot.
                if (when.has("atMs")) {
                    long atMs = when.optLong("atMs", 0);
                    // Reject already-past times.
                    if (atMs <= System.currentTimeMillis()) return "PAST";
                    // nextAt is the field that armOne and nextAt(ctx) read, and for a one-shot it
                    // equals atMs.
                    stored.put("kind", "once").put("atMs", atMs).put("nextAt", atMs);
                } else if (when.optJSONObject("daily") != null) {
                    JSONObject daily = when.getJSONObject("daily");
                    // A missing hour or minute defaults to -1 and fails the range check below.
                    int hour = daily.optInt("hour", -1);
                    int minute = daily.optInt("minute", -1);
                    if (hour < 0 || hour > 23 || minute < 0 || minute > 59) return "BAD_TIME";
                    // Non-numeric day entries become -1, which daysMask ignores, and a list with
                    // no valid index means every day. For example, [1,3,5] gives 2+8+32 = 42,
                    // meaning Monday, Wednesday and Friday.
                    int mask = RuleNudgePolicy.daysMask(daily.optJSONArray("days") != null
                            ? jsonIntList(daily.getJSONArray("days")) : null);
                    // Finds the first slot strictly after now, in the device's default zone, on a
                    // day the mask allows.
                    long next = RuleNudgePolicy.nextDaily(
                            System.currentTimeMillis(), hour, minute, mask, TimeZone.getDefault());
                    if (next < 0) return "BAD_TIME";
                    stored.put("kind", "daily").put("hour", hour).put("minute", minute)
                            .put("days", mask).put("nextAt", next);
                } else {
                    return "NO_WHEN";
                }
            } catch (Exception e) {
                // Only JSON failures reach here. The reason codes returned inside the try are
                // returned as they are.
                return "BAD_RULE";
            }

            // Re-arming an existing Level 3 does not count against the cap.
            Set<String> armedL3 = level3Ids(store, id);
            // level3Ids leaves out fired one-shots and includes this id only when its stored
            // version is already Level 3. With three other active Level 3 rules, a new id or a
            // rule raised from Level 2 is refused, while re-scheduling an existing Level 3 rule
            // passes.
            if (level == 3 && !RuleNudgePolicy.level3Allowed(armedL3, id)) return "LEVEL3_CAP";
            // Only new ids count against the limit, so replacing a stored rule never gives
            // TOO_MANY. Fired one-shots still in the store count until rearm drops them.
            if (store.rule(id) == null && store.rules().length() >= RuleNudgePolicy.MAX_RULES) {
                return "TOO_MANY";
            }

            store.putRule(stored);
            // firePi builds the same PendingIntent for the same id, so arming again replaces any
            // earlier fire alarm for this rule.
            armOne(ctx, stored);
            return null;
        }
    }

    /**
     * Collects the ids of Level 3 rules that have not fired as one-shots, leaving out exceptId
     * unless its stored rule is itself Level 3.
     */
    private static Set<String> level3Ids(RuleNudgeStore store, String exceptId) {
        Set<String> out = new HashSet<>();
        for (JSONObject r : store.list()) {
            if (r.optInt("level") != 3) continue;
            if ("once_fired".equals(r.optString("kind"))) continue;
            if (r.optString("id").equals(exceptId)) continue;
            out.add(r.optString("id"));
        }
        // Count the stored rule under this id too when it is already Level 3.
        JSONObject self = store.rule(exceptId);
        if (self != null && self.optInt("level") == 3) out.add(exceptId);
        return out;
    }

    /**
     * Counts Level 3 rules that are not fired one-shots, reading without LOCK.
     */
    static int level3Count(Context ctx) {
        int n = 0;
        for (JSONObject r : new RuleNudgeStore(ctx).list()) {
            if (r.optInt("level") == 3 && !"once_fired".equals(r.optString("kind"))) n++;
        }
        return n;
    }

    /** Cancels one rule's alarm, any pending snooze, and its notification, then removes it. */
    static void cancel(Context ctx, String id) {
        synchronized (LOCK) {
            AlarmManager am = am(ctx);
            if (am != null) {
                // Both the fire and the snooze alarms are cancelled. firePi rebuilds intents with
                // the same action and data, so they match the armed ones.
                am.cancel(firePi(ctx, id, false));
                am.cancel(firePi(ctx, id, true));
            }
            new RuleNudgeStore(ctx).removeRule(id);
            cancelNotif(ctx, id);
        }
    }

    /** Cancels every rule's alarms and notifications and clears the stored rules. */
    static void cancelAll(Context ctx) {
        synchronized (LOCK) {
            RuleNudgeStore store = new RuleNudgeStore(ctx);
            AlarmManager am = am(ctx);
            // Ids come from the stored list, so alarms are cancelled before the list is cleared
            // below.
            for (JSONObject r : store.list()) {
                String id = r.optString("id");
                if (am != null) {
                    am.cancel(firePi(ctx, id, false));
                    am.cancel(firePi(ctx, id, true));
                }
                cancelNotif(ctx, id);
            }
            // Clears the rules only after every listed rule's alarms and notification are gone.
            store.setRules(new JSONObject());
        }
    }

    // ---- Re-arm ---------------------------------------------------------------------------

    /**
     * Re-derives and re-arms every stored rule, dropping what already expired. Returns how many
     * rules were armed.
     */
    static int rearm(Context ctx) {
        synchronized (LOCK) {
            RuleNudgeStore store = new RuleNudgeStore(ctx);
            long now = System.currentTimeMillis();
            int armed = 0;
            for (JSONObject r : store.list()) {
                try {
                    if ("daily".equals(r.optString("kind"))) {
                        long next = r.optLong("nextAt");
                        // True only when the slot is past, is within the 15-minute grace, and has
                        // not fired yet. For an 08:00 slot last fired yesterday, 08:10 gives true
                        // and a delivery in 2 seconds, while 08:20 gives false and the next slot
                        // is re-derived.
                        if (RuleNudgePolicy.dailyCatchUp(next, r.optLong("lastFireAt"), now)) {
                            // It came due while not delivered and is still inside grace: deliver it
                            // once, shortly.
                            r.put("nextAt", now + 2000L);
                        } else {
                            // Otherwise re-derive the next occurrence from the time fields.
                            next = RuleNudgePolicy.nextDaily(now, r.optInt("hour"), r.optInt("minute"),
                                    r.optInt("days"), TimeZone.getDefault());
                            // nextDaily can return -1, and armOne then skips the rule because its
                            // time is not positive.
                            r.put("nextAt", next);
                        }
                        store.putRule(r);
                    } else if ("once_fired".equals(r.optString("kind"))) {
                        // Already delivered. Re-arm a pending snooze, and drop the rule after a day.
                        if (now - r.optLong("firedAt") > 24L * 3600_000L) {
                            // A fired one-shot stays stored for 24 hours after firing, so its
                            // notification actions still find it. After that it is dropped.
                            store.removeRule(r.optString("id"));
                            continue;
                        }
                        // A fired one-shot has nextAt 0, so only its pending snooze is re-armed,
                        // and the loop continues before armOne.
                        if (r.optLong("snoozeAt") > now) armSnooze(ctx, r.optString("id"), r.optLong("snoozeAt"));
                        continue;
                    } else {
                        long next = r.optLong("nextAt");
                        if (next <= now) {
                            // It came due while not delivered: deliver once if still inside grace,
                            // otherwise record "missed".
                            if (RuleNudgePolicy.tooLate(next, now)) {
                                // For a one-shot due at 09:00, rearm at 09:20 records "missed" and
                                // drops it, while rearm at 09:05 delivers it in 2 seconds.
                                result(ctx, r, "missed", false, 0);
                                store.removeRule(r.optString("id"));
                                continue;
                            }
                            r.put("nextAt", now + 2000L);
                            store.putRule(r);
                        }
                    }
                } catch (Exception e) {
                    // A corrupt rule must not block re-arming the rest.
                }
                // Reached by daily and pending one-shot rules, and also after a caught exception,
                // so a rule that failed to update is still armed from its stored fields.
                if (r.optLong("snoozeAt") > now) armSnooze(ctx, r.optString("id"), r.optLong("snoozeAt"));
                // Only successful arms are counted. Catch-up rules are armed at now plus 2
                // seconds.
                if (armOne(ctx, r)) armed++;
            }
            return armed;
        }
    }

    // ---- Arming alarms ---------------------------------------------------------------------

    /** Arms a rule's next occurrence, exactly when allowed, else inexact. */
    private static boolean armOne(Context ctx, JSONObject r) {
        AlarmManager am = am(ctx);
        if (am == null) return false;
        long at = r.optLong("nextAt");
        // Skips fired one-shots, whose nextAt is 0, and daily rules for which nextDaily returned
        // -1.
        if (at <= 0) return false;
        PendingIntent pi = firePi(ctx, r.optString("id"), false);
        boolean exact = PtwWakeAlarmPlugin.exactAlarmAllowed(ctx);
        try {
            // RTC_WAKEUP uses wall-clock time and wakes the device, and the AllowWhileIdle
            // variants still deliver in idle mode.
            if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            return true;
        } catch (SecurityException se) {
            // Exact alarms were refused: degrade to inexact rather than dropping the nudge.
            try {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                return true;
            } catch (Exception e) {
                Log.w(TAG, "could not arm a nudge", e);
                return false;
            }
        } catch (Exception e) {
            Log.w(TAG, "could not arm a nudge", e);
            return false;
        }
    }

    /**
     * Uses the snooze PendingIntent, whose data differs from the fire one, so a snooze can be
     * pending alongside the rule's next fire alarm. Failures on the fallback path are ignored.
     */
    private static void armSnooze(Context ctx, String id, long at) {
        AlarmManager am = am(ctx);
        if (am == null) return;
        PendingIntent pi = firePi(ctx, id, true);
        try {
            if (PtwWakeAlarmPlugin.exactAlarmAllowed(ctx)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } catch (Exception e) {
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi); } catch (Exception ignored) {}
        }
    }

    // ---- Firing ----------------------------------------------------------------------------

    /** Handles a rule's alarm: advances the schedule and posts the notification. */
    static void onFire(Context ctx, String id, boolean fromSnooze) {
        // r is declared outside the lock so post can run after the lock is released.
        JSONObject r;
        boolean show = false;
        synchronized (LOCK) {
            RuleNudgeStore store = new RuleNudgeStore(ctx);
            r = store.rule(id);
            if (r == null) return; // cancelled: nothing pending.

            long now = System.currentTimeMillis();
            // Read before the rule is advanced below.
            long scheduledAt = r.optLong("nextAt");
            boolean once = "once".equals(r.optString("kind"));
            // A fresh fire resets the snooze run and advances the schedule; a snooze-back does neither.
            if (!fromSnooze) {
                try {
                    // lastFireAt is what dailyCatchUp compares against, so rearm does not deliver
                    // the same occurrence twice.
                    r.put("snoozeCount", 0).put("lastFireAt", now);
                    if ("daily".equals(r.optString("kind"))) {
                        // Searching from one second past now means the slot just fired, which is
                        // at or before now, can never be picked again.
                        long next = RuleNudgePolicy.nextDaily(now + 1000L, r.optInt("hour"), r.optInt("minute"),
                                r.optInt("days"), TimeZone.getDefault());
                        r.put("nextAt", next);
                        store.putRule(r);
                        // Arming before the show decision keeps a daily rule going even when this
                        // occurrence is suppressed or the feature is disabled.
                        armOne(ctx, r); // arm the next occurrence right away
                    } else {
                        // firedAt starts rearm's 24-hour cleanup, and nextAt 0 keeps armOne and
                        // nextAt(ctx) from using this rule.
                        r.put("kind", "once_fired").put("nextAt", 0).put("firedAt", now);
                        store.putRule(r);
                    }
                } catch (Exception e) {
                    // A malformed rule: still try to post it below.
                }
            }
            // Nothing is shown while disabled; a late one-shot or the sleep window is recorded instead.
            if (store.enabled()) {
                // Only fresh one-shot fires are checked for lateness. Daily fires and snooze-backs
                // are never recorded as missed here.
                if (!fromSnooze && once && RuleNudgePolicy.tooLate(scheduledAt, now)) {
                    result(ctx, r, "missed", false, 0);
                } else if (store.sleepEnabled() && RuleNudgePolicy.inSleepWindow(
                        now, store.sleepStart(), store.sleepEnd(), TimeZone.getDefault())) {
                    // Sleep bounds are compared as minutes since midnight. With a 22:00 to 07:00
                    // window, that is 1320 to 420, so 23:30 (1410) is inside and 07:00 is not.
                    result(ctx, r, "suppressed_sleep", false, 0);
                } else {
                    show = true;
                }
            }
        }
        // When the store is disabled, nothing is shown and no result is recorded.
        if (show) post(ctx, r);
    }

    /** Posts the notification and emits "fired". */
    private static void post(Context ctx, JSONObject r) {
        // The channel must exist before a notification is posted to it.
        ensureChannels(ctx);
        String id = r.optString("id");
        int level = r.optInt("level", 2);
        boolean l3 = level == 3;
        // Use the full-screen path only when applicable and permitted.
        boolean fullScreen = l3 && PtwWakeAlarmPlugin.fullScreenIntentAllowed(ctx);
        // Marks a Level 3 nudge posted without full-screen permission, and the result event
        // carries this flag.
        boolean fallback = l3 && !fullScreen;

        // Stored levels are clamped to 1..3, so any other value maps to the full-screen channel.
        String channel = level == 1 ? CH1 : (level == 2 ? CH2 : CH3);
        int usedSnoozes = r.optInt("snoozeCount", 0);
        int maxSnoozes = r.optInt("maxSnoozes", 3);
        // With maxSnoozes 3 and snoozeCount 3, no snooze button is offered, and with maxSnoozes 0
        // it is never offered.
        boolean canSnooze = usedSnoozes < maxSnoozes;

        String title = r.optString("title");
        String body = r.optString("body");
        // Shown instead of the real title and body where VISIBILITY_PRIVATE hides content, such as
        // the lock screen.
        Notification pub = new NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(R.drawable.ic_stat_ptw)
                .setContentTitle("Nudge")
                .setContentText("Open Plan To Win to see it.")
                .build();
        // Level 3 notifications time out after 30 minutes and the others after 2 hours.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(R.drawable.ic_stat_ptw)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setCategory(l3 ? NotificationCompat.CATEGORY_ALARM : NotificationCompat.CATEGORY_REMINDER)
                .setPriority(level == 1 ? NotificationCompat.PRIORITY_LOW : NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(pub)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setAutoCancel(true)
                .setTimeoutAfter(l3 ? 1800000L : 7200000L)
                .setContentIntent(openPi(ctx, r));
        // Each button gets its own PendingIntent, because actionPi puts the action and the id into
        // the data URI.
        b.addAction(0, "Done", actionPi(ctx, id, "done"));
        // Offer "snooze" only while one remains.
        if (canSnooze) {
            String snoozeLabel = "Snooze " + r.optInt("snoozeMin", 10) + " min";
            b.addAction(0, snoozeLabel, actionPi(ctx, id, "snooze"));
        }
        b.addAction(0, "Skip", actionPi(ctx, id, "skip"));

        if (fullScreen) {
            b.setFullScreenIntent(fullPi(ctx, r, canSnooze), true);
        }

        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // The tag and id here must match cancelNotif for the notification to be removed later.
            if (nm != null) nm.notify("ptw-rn-" + id, NOTIF_ID, b.build());
            result(ctx, r, "fired", fallback, 0);
        } catch (SecurityException se) {
            // Notification permission is absent: record that instead of reporting a fired nudge.
            Log.w(TAG, "notification permission missing", se);
            // Records the failed post under its own action rather than as "fired".
            result(ctx, r, "blocked_no_notification_permission", fallback, 0);
        }
    }

    /**
     * Uses the same tag and id as post. Failures are swallowed, so callers can cancel without
     * checking.
     */
    static void cancelNotif(Context ctx, String id) {
        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null) nm.cancel("ptw-rn-" + id, NOTIF_ID);
        } catch (Exception ignored) {}
    }

    // ---- Action -----------------------------------------------------------------------------

    /** Resolves a notification action. */
    static void onAction(Context ctx, String id, String action) {
        JSONObject r;
        boolean refused = false;
        long snoozedUntilOut = 0;
        synchronized (LOCK) {
            RuleNudgeStore store = new RuleNudgeStore(ctx);
            r = store.rule(id);
            // For an unknown or already removed rule, the notification is cleared and no result is
            // recorded.
            if (r == null) {
                cancelNotif(ctx, id);
                return;
            }
            if ("snooze".equals(action)) {
                int used = r.optInt("snoozeCount", 0);
                // A snooze past the limit is refused, but the notification is still cancelled
                // below.
                if (used >= r.optInt("maxSnoozes", 3)) {
                    refused = true;
                } else {
                    // The multiplication is done in long. A snoozeMin of 10 gives now plus 600000
                    // ms.
                    snoozedUntilOut = System.currentTimeMillis() + r.optInt("snoozeMin", 10) * 60_000L;
                    try {
                        // snoozeAt is persisted so rearm can re-arm the snooze while it is still
                        // in the future.
                        r.put("snoozeCount", used + 1).put("snoozeAt", snoozedUntilOut);
                        store.putRule(r);
                    } catch (Exception e) { /* still arm the snooze */ }
                    armSnooze(ctx, id, snoozedUntilOut);
                }
            } else if ("done".equals(action) || "skip".equals(action)) {
                // Remove a fired one-shot rule, then cancel any pending snooze.
                if ("once_fired".equals(r.optString("kind"))) store.removeRule(id);
                AlarmManager am = am(ctx);
                if (am != null) am.cancel(firePi(ctx, id, true));
            }
        }
        // Runs for every action on a known rule, including a refused snooze.
        cancelNotif(ctx, id);
        if ("snooze".equals(action)) {
            result(ctx, r, refused ? "snooze_refused" : "snooze", false, snoozedUntilOut);
        } else {
            // Any other action string is recorded exactly as given.
            result(ctx, r, action, false, 0);
        }
    }

    // ---- Channels ----------------------------------------------------------------------------

    /**
     * Three tiers matching the configured level. Level 1 is LOW (quiet shade). Levels 2 and 3 are
     * HIGH importance with sound; Level 3 also vibrates.
     */
    static void ensureChannels(Context ctx) {
        // Each channel is created only when absent, so the user's later changes to an existing
        // channel are left as they are.
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        if (nm.getNotificationChannel(CH1) == null) {
            NotificationChannel c = new NotificationChannel(CH1,
                    "Nudges: quiet",
                    NotificationManager.IMPORTANCE_LOW);
            c.setDescription("Quiet nudges from your Sidekick rules: they wait in the shade without sound or a pop-up.");
            nm.createNotificationChannel(c);
        }
        // The sounding channels use the default notification sound.
        AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Shared by the two sounding channels. The quiet channel gets no sound setting.
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (nm.getNotificationChannel(CH2) == null) {
            NotificationChannel c = new NotificationChannel(CH2,
                    "Nudges: pop-up",
                    NotificationManager.IMPORTANCE_HIGH);
            c.setDescription("Nudges from your Sidekick rules that pop up over what you are doing.");
            c.setSound(sound, aa);
            nm.createNotificationChannel(c);
        }
        if (nm.getNotificationChannel(CH3) == null) {
            NotificationChannel c = new NotificationChannel(CH3,
                    "Nudges: full screen",
                    NotificationManager.IMPORTANCE_HIGH);
            c.setDescription("The strongest nudge: takes the whole screen like an alarm, for the few rules you mark as important.");
            c.setSound(sound, aa);
            // Only the Level 3 channel vibrates.
            c.enableVibration(true);
            // Do not bypass Do Not Disturb.
            c.setBypassDnd(false);
            nm.createNotificationChannel(c);
        }
    }

    // ---- Result -------------------------------------------------------------------------------

    /**
     * Persists and emits one result event. {@code snoozedUntil > 0} is carried for the snooze
     * action so the UI can name the target time.
     */
    static void result(Context ctx, JSONObject r, String action, boolean fallback, long snoozedUntil) {
        // Any failure while building, storing or emitting is swallowed, so result never breaks the
        // firing or action path that calls it.
        try {
            JSONObject ev = new JSONObject();
            ev.put("ruleId", r.optString("id"))
                    .put("action", action)
                    .put("at", System.currentTimeMillis())
                    .put("level", r.optInt("level"))
                    .put("fallback", fallback);
            // taskId and route are added only when non-empty, matching what the intent extras
            // carry.
            if (!r.optString("taskId").isEmpty()) ev.put("taskId", r.optString("taskId"));
            if (!r.optString("route").isEmpty()) ev.put("route", r.optString("route"));
            if (snoozedUntil > 0) ev.put("snoozedUntil", snoozedUntil);
            // Persisted first and then emitted.
            new RuleNudgeStore(ctx).addResult(ev);
            PtwRuleNudgePlugin.emit(ev);
        } catch (Exception ignored) {}
    }

    // ---- PendingIntents -----------------------------------------------------------------------

    /** Tapping the shade opens the app and routes by rule id. */
    private static PendingIntent openPi(Context ctx, JSONObject r) {
        // All these PendingIntents share request code 0. The per-id data URI keeps them apart, and
        // FLAG_UPDATE_CURRENT refreshes their extras.
        String id = r.optString("id");
        Intent i = new Intent(ctx, MainActivity.class)
                .setData(Uri.parse("ptwrn:open/" + Uri.encode(id)))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("ptw_rule_id", id)
                .putExtra("ptw_route", "rule_nudge");
        String route = r.optString("route");
        // Overrides the default "rule_nudge" route only when the rule has its own route.
        if (!route.isEmpty()) i.putExtra("ptw_route", route);
        String task = r.optString("taskId");
        if (!task.isEmpty()) i.putExtra("ptw_task_id", task);
        return PendingIntent.getActivity(ctx, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * snoozeLeft carries the same canSnooze decision as the shade's snooze button.
     */
    private static PendingIntent fullPi(Context ctx, JSONObject r, boolean canSnooze) {
        Intent i = new Intent(ctx, RuleNudgeActivity.class)
                // Constant namespace, id as data.
                .setData(Uri.parse("ptwrn:full/" + Uri.encode(r.optString("id"))))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION)
                .putExtra("id", r.optString("id"))
                .putExtra("title", r.optString("title"))
                .putExtra("body", r.optString("body"))
                .putExtra("snoozeLeft", canSnooze)
                .putExtra("snoozeMin", r.optInt("snoozeMin", 10));
        return PendingIntent.getActivity(ctx, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Intent matching ignores extras, so the action is also placed in the data. Done, snooze and
     * skip then each get their own PendingIntent instead of overwriting one another.
     */
    private static PendingIntent actionPi(Context ctx, String id, String action) {
        Intent i = new Intent(ctx, RuleNudgeReceiver.class)
                .setAction(RuleNudgeReceiver.ACTION_ACTION)
                .setData(Uri.parse("ptwrn:" + action + "/" + Uri.encode(id)))
                .putExtra("id", id)
                .putExtra("do", action);
        return PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** The alarm's own PendingIntent. {@code fromSnooze} marks a snooze-back alarm. */
    static PendingIntent firePi(Context ctx, String id, boolean fromSnooze) {
        // For id walk_1, this builds "ptwrn:fire/walk_1" for the fire alarm and "ptwrn:snz/walk_1"
        // for the snooze alarm.
        Intent i = new Intent(ctx, RuleNudgeReceiver.class)
                .setAction(RuleNudgeReceiver.ACTION_FIRE)
                // Rule id as data so distinct rules get distinct PendingIntents.
                .setData(Uri.parse("ptwrn:" + (fromSnooze ? "snz/" : "fire/") + Uri.encode(id)))
                .putExtra("id", id)
                .putExtra("snoozeBack", fromSnooze);
        return PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static AlarmManager am(Context ctx) {
        return (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Null becomes empty. A 100-character title clipped to 80 keeps its first 80 characters.
     */
    private static String clip(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max);
    }

    /**
     * Non-numeric entries become -1, which daysMask skips.
     */
    private static int[] jsonIntList(JSONArray a) {
        int[] out = new int[a.length()];
        for (int i = 0; i < out.length; i++) out[i] = a.optInt(i, -1);
        return out;
    }

    /** The soonest future occurrence across all rules, or 0. */
    static long nextAt(Context ctx) {
        // Only strictly future times count, so fired one-shots (0) and -1 are ignored. With slots
        // at 10:00 and 09:30 and the time now 09:00, this returns 09:30. It reads without LOCK.
        long now = System.currentTimeMillis();
        long best = 0;
        for (JSONObject r : new RuleNudgeStore(ctx).list()) {
            long n = r.optLong("nextAt");
            if (n > now && (best == 0 || n < best)) best = n;
        }
        return best;
    }
}
