package app.velvotix.mobile;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Schedules and posts the "time to start" reminders the web layer hands us.
 *
 * Keeps a small local list of what is armed so reminders can fire while the app is
 * closed. Scheduling, re-arming, stopping, snoozing and firing take {@link #LOCK}.
 */
final class PtwTaskReminderController {

  static final String TAG = "PtwTaskReminder";
  static final String CHANNEL_ID = "ptw_task_reminders";
  /**
   * Every reminder posts under this id; the per-task tag passed to notify and cancel keeps tasks
   * apart.
   */
  static final int NOTIF_ID = 4_400;

  /** Upper bound on the entries scheduleAll keeps. */
  static final int MAX_ENTRIES = 48;

  /** A reminder firing later than this past its moment is dropped rather than posted late. */
  static final long GRACE_MS = 12 * 60_000L;

  /**
   * Guards each read-modify-write of the store. Every locked block opens its own store.
   */
  static final Object LOCK = new Object();

  private PtwTaskReminderController() {}

  /**
   * Replace the schedule.
   *
   * The incoming list is joined against what is already stored rather than clearing it
   * wholesale: pending snoozed reminders ('own' entries) survive unless their task was
   * stopped since.
   */
  static int scheduleAll(Context context, List<JSONObject> incoming, JSONObject cfg) {
    synchronized (LOCK) {
      PtwTaskReminderStore store = new PtwTaskReminderStore(context);
      store.setCfg(cfg);
      long now = System.currentTimeMillis();
      List<JSONObject> kept = new ArrayList<>();
      Set<String> ids = new HashSet<>();
      // Keep pending snoozed reminders that are still within the grace window.
      for (JSONObject existing : store.entries()) {
        // 'own' entries are only created by snooze. They are checked against gen + "#back" because
        // snooze itself stops the plain gen.
        if (existing.optBoolean("own")
            && existing.optLong("at") > now - GRACE_MS
            // A task stopped since the snooze drops its pending snooze too.
            && !store.isStopped(existing.optString("gen") + "#back")) {
          kept.add(existing);
          ids.add(existing.optString("id"));
        }
      }
      // Only the literal "off" changes what is armed here; every other level arms normally.
      boolean off = "off".equals(cfg.optString("level", "gentle"));
      for (JSONObject entry : incoming) {
        // Test reminders bypass "off".
        if (off && !"test".equals(entry.optString("kind"))) continue;
        String id = entry.optString("id", "");
        long at = entry.optLong("at", 0);
        // Past moments and duplicate ids are skipped. A kept snooze wins over an incoming entry
        // with the same id.
        if (id.isEmpty() || at <= now || ids.contains(id)) continue;
        // Do not re-arm a gen that was stopped.
        if (store.isStopped(entry.optString("gen"))) continue;
        // Kept snoozes count toward the cap. Entries past the cap are dropped in input order, not
        // by time.
        if (kept.size() >= MAX_ENTRIES) break;
        kept.add(entry);
        ids.add(id);
      }
      store.setEntries(kept);
      // Re-arming also drops any kept entry whose moment has already passed.
      return rearmLocked(context, store);
    }
  }

  /** Re-arm from the persisted list. Called by the receiver and on plugin load. */
  static int rearm(Context context) {
    synchronized (LOCK) {
      return rearmLocked(context, new PtwTaskReminderStore(context));
    }
  }

  /**
   * Caller must hold LOCK. Returns how many alarms were actually armed, which can be fewer than
   * the pending entries.
   */
  private static int rearmLocked(Context context, PtwTaskReminderStore store) {
    AlarmManager alarmManager = alarmManager(context);
    if (alarmManager == null) return 0;
    // Cancel everything armed last time first, or an entry no longer in the list would still fire.
    // A PendingIntent rebuilt from the same id has the same action and data URI, so it matches the
    // armed one.
    for (String armedId : store.armed()) {
      alarmManager.cancel(firePi(context, armedId));
    }
    long now = System.currentTimeMillis();
    // Read once per pass so every entry is armed the same way.
    boolean exact = PtwWakeAlarmPlugin.exactAlarmAllowed(context);
    List<String> nowArmed = new ArrayList<>();
    List<JSONObject> stillPending = new ArrayList<>();
    for (JSONObject entry : store.entries()) {
      long at = entry.optLong("at", 0);
      if (at <= now) continue;
      stillPending.add(entry);
      String id = entry.optString("id");
      // An entry that fails to arm stays pending and is retried on the next re-arm.
      if (arm(alarmManager, firePi(context, id), at, exact)) nowArmed.add(id);
    }
    // Drop entries whose moment passed so they do not accumulate.
    store.setEntries(stillPending);
    store.setArmed(nowArmed);
    return nowArmed.size();
  }

  /**
   * Exact when permitted, otherwise inexact; both wake the device and may fire while idle. A
   * SecurityException on the exact call falls back to inexact, so a permission revoked after the
   * check still leaves an alarm set. Returns false only when neither call succeeded.
   */
  private static boolean arm(
      AlarmManager alarmManager, PendingIntent pi, long at, boolean exact) {
    try {
      if (exact) {
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
      } else {
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
      }
      return true;
    } catch (SecurityException denied) {
      try {
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        return true;
      } catch (Exception any) {
        Log.w(TAG, "could not arm a reminder", any);
        return false;
      }
    } catch (Exception denied) {
      Log.w(TAG, "could not arm a reminder", denied);
      return false;
    }
  }

  /** Drop everything and forget it. */
  static void cancelAll(Context context) {
    synchronized (LOCK) {
      PtwTaskReminderStore store = new PtwTaskReminderStore(context);
      AlarmManager alarmManager = alarmManager(context);
      if (alarmManager != null) {
        for (String id : store.armed()) {
          alarmManager.cancel(firePi(context, id));
        }
      }
      // Also take down any notification posted for the dropped entries.
      for (JSONObject entry : store.entries()) cancelNotif(context, entry.optLong("taskId"));
      store.clearAll();
    }
  }

  /**
   * The user acted on one task, so stop every remaining reminder for it: its gens are
   * stopped, its alarms cancelled and its entries dropped.
   */
  static void stopTask(Context context, long taskId) {
    // Task id 0 is shared by morning and test entries, so it is never stopped as one task.
    if (taskId <= 0) return;
    synchronized (LOCK) {
      PtwTaskReminderStore store = new PtwTaskReminderStore(context);
      AlarmManager alarmManager = alarmManager(context);
      List<JSONObject> kept = new ArrayList<>();
      for (JSONObject entry : store.entries()) {
        if (entry.optLong("taskId") == taskId) {
          // Stops are kept per gen, so a later scheduleAll bringing the same gen back will not
          // re-arm it.
          store.stop(entry.optString("gen"));
          // Also stop any pending snooze for this gen.
          store.stop(entry.optString("gen") + "#back");
          if (alarmManager != null) alarmManager.cancel(firePi(context, entry.optString("id")));
        } else {
          kept.add(entry);
        }
      }
      store.setEntries(kept);
    }
    // Dismissal runs after the lock is released; it only touches the notification manager.
    cancelNotif(context, taskId);
  }

  /**
   * Re-arm a reminder for the configured number of minutes later and take its
   * notification off the shade.
   *
   * Refuses, returning false, once the gen has been snoozed the configured maximum
   * number of times.
   */
  static boolean snooze(
      Context context, long taskId, String gen, String title, String body) {
    // Without a gen the stop and count keys would be empty, so the snooze is refused.
    if (taskId <= 0 || gen == null || gen.isEmpty()) return false;
    synchronized (LOCK) {
      PtwTaskReminderStore store = new PtwTaskReminderStore(context);
      JSONObject cfg = store.cfg();
      // A negative snoozeMax counts as 0, which refuses every snooze. The default allows 3.
      int max = Math.max(0, cfg.optInt("snoozeMax", 3));
      // Counted before this snooze is added: with snoozeMax 3 the fourth request is refused.
      if (store.snoozeCount(gen) >= max) return false;
      store.addSnooze(gen);
      // Stopping the plain gen keeps scheduleAll from re-arming the planned reminder behind the
      // snooze. The snooze entry is checked against gen + "#back" instead, so this stop does not
      // silence it.
      store.stop(gen);
      long now = System.currentTimeMillis();
      // snoozeMin is clamped to 1..60 minutes. The default 10 gives now + 600,000 ms.
      long at = now
          + Math.max(1, Math.min(60, cfg.optInt("snoozeMin", 10))) * 60_000L;

      // The snooze replaces every other pending entry for the task.
      AlarmManager alarmManager = alarmManager(context);
      List<JSONObject> kept = new ArrayList<>();
      for (JSONObject entry : store.entries()) {
        if (entry.optLong("taskId") == taskId) {
          if (alarmManager != null) alarmManager.cancel(firePi(context, entry.optString("id")));
        } else {
          kept.add(entry);
        }
      }
      try {
        // The time in the id keeps each snooze of a gen distinct, so its alarm URI never matches
        // an earlier one.
        kept.add(new JSONObject()
            .put("id", "snz:" + gen + ":" + now)
            .put("taskId", taskId)
            .put("gen", gen)
            .put("own", true)
            .put("at", at)
            .put("kind", "snooze_back")
            .put("title", title == null || title.isEmpty() ? "Ready to start?" : title)
            .put("body", body == null ? "" : body)
            // Carried so the next snooze keeps this copy.
            .put("snoozeTitle", title)
            .put("snoozeBody", body));
      } catch (Exception impossible) {
      }
      store.setEntries(kept);
      // Re-arming cancels the alarms of the entries just removed as well as arming the new one.
      rearmLocked(context, store);
    }
    cancelNotif(context, taskId);
    return true;
  }

  /**
   * Alarm entry point. Re-checks stops, the grace window and quiet hours at fire time.
   */
  static void onFire(Context context, String id) {
    JSONObject entry;
    JSONObject cfg;
    boolean snoozeLeft;
    synchronized (LOCK) {
      PtwTaskReminderStore store = new PtwTaskReminderStore(context);
      entry = store.entry(id);
      // Nothing stored under this id: the entry was stopped, snoozed or replaced after its alarm
      // was set.
      if (entry == null) return;
      // A fired alarm is not pending any more, whether or not it posts.
      store.removeEntry(id);
      cfg = store.cfg();
      // Snoozed reminders check the "#back" stop, planned ones the gen's own stop.
      String gen = entry.optString("gen");
      if (entry.optBoolean("own") ? store.isStopped(gen + "#back") : store.isStopped(gen)) return;
      // Snooze is only offered while this gen is under its snooze limit.
      snoozeLeft = store.snoozeCount(gen) < Math.max(0, cfg.optInt("snoozeMax", 3));
    }
    // Checked outside the lock, on the copied entry. Due 09:00 and delivered 09:13 is 13 minutes
    // late, past the 12-minute grace, so nothing posts. A missing "at" counts as on time.
    long now = System.currentTimeMillis();
    if (now - entry.optLong("at", now) > GRACE_MS) return;
    // A test ignores the quiet window and the pause.
    boolean isTest = "test".equals(entry.optString("kind"));
    if (!isTest) {
      if (!allowedNow(cfg, now)) return;
    }
    post(context, entry, snoozeLeft);
  }

  /** Whether the config allows a reminder at the given moment. */
  static boolean allowedNow(JSONObject cfg, long now) {
    // "off" blocks everything here; onFire skips this whole check for test entries.
    if ("off".equals(cfg.optString("level", "gentle"))) return false;
    if (cfg.optLong("muteUntil", 0) > now) return false;
    // quietFrom and quietTo are minutes after midnight in the device's time zone. -1 on either
    // side, or equal values, means no quiet window.
    int from = cfg.optInt("quietFrom", -1);
    int to = cfg.optInt("quietTo", -1);
    if (from >= 0 && to >= 0 && from != to) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(now);
      int minuteOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
      // A window with from > to crosses midnight: from 1320 to 420 is quiet from 22:00 until
      // 07:00.
      boolean quiet = from < to ? (minuteOfDay >= from && minuteOfDay < to) : (minuteOfDay >= from || minuteOfDay < to);
      if (quiet) return false;
    }
    return true;
  }

  /** Idempotent: cheap to call from every public entry point. */
  static void ensureChannel(Context context) {
    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;
    // An existing channel is left as is, so the name, importance and description below only apply
    // when it is first created.
    if (manager.getNotificationChannel(CHANNEL_ID) != null) return;
    NotificationChannel channel =
        new NotificationChannel(CHANNEL_ID, "Task reminders", NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription(
        "A reminder when a task you planned is about to start. You can make these quieter here.");
    channel.setShowBadge(true);
    manager.createNotificationChannel(channel);
  }

  private static void post(Context context, JSONObject entry, boolean offerSnooze) {
    ensureChannel(context);
    long taskId = entry.optLong("taskId");
    String title = entry.optString("title", "Task reminder");
    String body = entry.optString("body", "");
    // Shown on the lock screen in place of the full reminder.
    Notification placeholder = new NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_ptw)
        .setContentTitle("Task reminder")
        .setContentText("Open Plan To Win to see it.")
        .build();
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_ptw)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setCategory(NotificationCompat.CATEGORY_REMINDER)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setPublicVersion(placeholder)
        // The moment the reminder was due, not when it happened to be delivered.
        .setWhen(entry.optLong("at", System.currentTimeMillis()))
        .setShowWhen(true)
        .setAutoCancel(true)
        // Re-posting into the same tag alerts again.
        .setOnlyAlertOnce(false)
        // Never visible for more than two hours.
        .setTimeoutAfter(2 * 60 * 60_000L)
        .setContentIntent(openPi(context, taskId, false));
    // Entries with task id 0 get no Start or Snooze action, since there is no task to open or
    // snooze.
    if (taskId > 0) {
      builder.addAction(0, "Start", openPi(context, taskId, true));
      if (offerSnooze) {
        // The label shows the configured length, clamped as snooze() clamps it.
        builder.addAction(0, "Snooze " + Math.max(1, Math.min(60,
            new PtwTaskReminderStore(context).cfg().optInt("snoozeMin", 10))) + " min", snoozePi(context, entry));
      }
    }
    try {
      NotificationManager manager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager != null) {
        // One reminder per task at a time: a fresh reminder for the same task replaces
        // the older one still sitting on the shade rather than stacking up.
        manager.notify("ptw-rem-" + taskId, NOTIF_ID, builder.build());
      }
    } catch (SecurityException missingPermission) {
      // Without the permission this reminder is lost; its entry was already removed from the
      // store.
      Log.w(TAG, "notification permission missing", missingPermission);
    }
  }

  /** Dismiss a task's notification. Safe to call when nothing was ever posted. */
  static void cancelNotif(Context context, long taskId) {
    try {
      NotificationManager manager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager != null) manager.cancel("ptw-rem-" + taskId, NOTIF_ID);
    } catch (Exception ignored) {
    }
  }

  /**
   * goNow selects the route used by the Start button; the plain route opens the task. Task id 0
   * gets no extras, so a tap only opens the app.
   */
  private static PendingIntent openPi(Context context, long taskId, boolean goNow) {
    // A stable data URI per (route, task) keeps FLAG_UPDATE_CURRENT from collapsing the
    // content intent and the Start button into one PendingIntent.
    Intent intent =
        new Intent(context, MainActivity.class)
            .setData(Uri.parse("ptwrem:" + (goNow ? "go/" : "open/") + taskId))
            .setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    if (taskId > 0) {
      intent
          .putExtra("ptw_route", goNow ? "task_start_go" : "task_start")
          .putExtra("ptw_task_id", String.valueOf(taskId));
    }
    // Every PendingIntent here uses request code 0; the data URI is what tells them apart.
    return PendingIntent.getActivity(
        context,
        0,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** Carries the reminder's own snooze copy so the snoozed reminder can reuse it. */
  private static PendingIntent snoozePi(Context context, JSONObject entry) {
    // The URI holds only the task id, so FLAG_UPDATE_CURRENT gives the task one snooze
    // PendingIntent carrying the extras of its latest posted reminder.
    long taskId = entry.optLong("taskId");
    Intent intent =
        new Intent(context, PtwTaskReminderReceiver.class)
            .setAction(PtwTaskReminderReceiver.ACTION_SNOOZE)
            .setData(Uri.parse("ptwrem:snooze/" + taskId))
            .putExtra("taskId", taskId)
            .putExtra("gen", entry.optString("gen"))
            .putExtra("title", entry.optString("snoozeTitle", ""))
            .putExtra("body", entry.optString("snoozeBody", ""));
    return PendingIntent.getBroadcast(
        context,
        0,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Used both to arm and to cancel, so both build the same action and URI for an id. The id is
   * URI-encoded so the colons in ids like "snz:gen:time" stay inside one path segment.
   */
  static PendingIntent firePi(Context context, String id) {
    Intent intent =
        new Intent(context, PtwTaskReminderReceiver.class)
            .setAction(PtwTaskReminderReceiver.ACTION_FIRE)
            .setData(Uri.parse("ptwrem:fire/" + Uri.encode(id)))
            .putExtra("id", id);
    return PendingIntent.getBroadcast(
        context,
        0,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static AlarmManager alarmManager(Context context) {
    return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
  }

  static boolean exactAllowed(Context context) {
    return PtwWakeAlarmPlugin.exactAlarmAllowed(context);
  }

  /** Earliest pending moment. 0 when nothing is scheduled. */
  static long nextAt(Context context) {
    long min = 0;
    for (JSONObject entry : new PtwTaskReminderStore(context).entries()) {
      long at = entry.optLong("at", 0);
      // Entries already past are ignored even while still stored.
      if (at > System.currentTimeMillis() && (min == 0 || at < min)) min = at;
    }
    return min;
  }

  /**
   * Counts every stored entry, including past ones a re-arm has not dropped yet.
   */
  static int count(Context context) {
    return new PtwTaskReminderStore(context).entries().size();
  }
}
