package app.velvotix.mobile;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Date;
import java.util.TimeZone;

/**
 * The shared scheduling and lifecycle logic of the wake alarm.
 *
 * <p>All the scheduling decisions delegate to the {@link WakeSchedule} helpers; this class glues
 * them to the Android {@link AlarmManager} and the {@link PtwWakeAlarmStore}, and owns the
 * request codes, notification ids and the sunrise channel.</p>
 */
final class PtwWakeAlarmController {

    private static final String TAG = "PtwWakeAlarm";

 // Request codes (one per PendingIntent)

 // Regular alarm
    static final int REQ_RING = 70;
    static final int REQ_SUNRISE = 74;

 // One-shot (test + snooze)
    static final int REQ_ONESHOT_RING = 75;
    static final int REQ_ONESHOT_SUN = 76;

 // Notification actions (not alarms)
    static final int REQ_NOTIF_OPEN_SUN = 77;
    static final int REQ_NOTIF_DISMISS = 78;
    static final int REQ_NOTIF_SNOOZE = 79;
    static final int REQ_NOTIF_OPEN_SNZ = 80;

 // Request code of the activity opened from the alarm-clock indicator (see setAlarmClock).
    static final int REQ_SHOW = 71;

 // Notification ids

    static final String CHANNEL_SUNRISE = "ptw_wake_sunrise";
    static final int NOTIF_SUNRISE = 4302;
    static final int NOTIF_SNOOZED = 4303;

    /**
     * Only static members; never instantiated.
     */
    private PtwWakeAlarmController() {
    }

 // ─── Permission ───

 /** {@code true} when exact alarms can be scheduled. */
    static boolean exactAlarmAllowed(Context c) {
        return PtwWakeAlarmPlugin.exactAlarmAllowed(c);
    }

 // ─── Scheduling ───

    /**
     * Reschedules the alarm from the persisted config. Without a config, only a pending future
     * ring is armed again. Also called after a dismiss and after a daily ring.
     */
    static void rearm(Context c) {
        PtwWakeAlarmStore s = new PtwWakeAlarmStore(c);
        long now = System.currentTimeMillis();
        // Without a config, only a stored ring still in the future is armed again; a past one is
        // left as is.
        if (!s.configured()) {
            long orphan = s.scheduledAt();
            if (orphan > now) armRing(c, orphan);
            return;
        }

        String skipDay = s.skipDay();
        if (skipDay != null) {
            String today = WakeSchedule.ymd(now, TimeZone.getDefault());
            // Skip days are compared as strings, so this orders them by date only while ymd yields
            // fixed-width year-first text. A skip day equal to today is kept; only days already
            // past are dropped.
            if (skipDay.compareTo(today) < 0) {
                skipDay = null;
                s.setSkipDay(null);
            }
        }
        if (!s.enabled()) {
            disarmRegular(c);
            s.clear();
            return;
        }

        long ring;
        int[] weekly = s.weekly();
        if (weekly != null) {
            ring = WakeSchedule.nextRingWeekly(now, TimeZone.getDefault(), weekly, s.daysMask(), skipDay);
        } else {
            ring = WakeSchedule.nextRing(now, TimeZone.getDefault(), s.hour(), s.minute(), s.daysMask(), skipDay);
        }
        // A non-positive result means no next ring, so everything regular is cancelled and the
        // stored times cleared.
        if (ring <= 0) {
            disarmRegular(c);
            s.clear();
            return;
        }

        s.setScheduledAt(ring);
        armRing(c, ring);

        // A non-positive sunrise is stored as 0 and cancels any sunrise armed by an earlier
        // schedule, which would otherwise still fire.
        long sun = WakeSchedule.sunriseAt(ring, s.leadMin(), now);
        s.setSunriseAt(sun > 0 ? sun : 0);
        // The same request code and action yield a PendingIntent matching the one armed before,
        // which lets cancel and replace reach it.
        PendingIntent sunPi = broadcast(c, REQ_SUNRISE, PtwWakeAlarmReceiver.ACTION_SUNRISE);
        if (sun > 0) {
            setAlarmClock(c, sun, sunPi);
        } else {
            AlarmManager am = am(c);

            if (am != null) am.cancel(sunPi);
        }
    }

    /** Arms the ring. Returns {@code true} if the alarm clock was set. */
    static boolean armRing(Context c, long ring) {
        // The time is stored even when the alarm clock cannot be set, so the orphan path of rearm
        // and onSunrise still see it.
        new PtwWakeAlarmStore(c).setScheduledAt(ring);
        PendingIntent pi = broadcast(c, REQ_RING, PtwWakeAlarmReceiver.ACTION_FIRE);
        return setAlarmClock(c, ring, pi);
    }

    /**
     * Sets an exact alarm clock for the trigger. Returns {@code false} when exact alarms are not
     * allowed or the system denies it.
     */
    private static boolean setAlarmClock(Context c, long at, PendingIntent trigger) {
        if (!exactAlarmAllowed(c)) return false;
        AlarmManager am = am(c);

        if (am == null) return false;
        // Every alarm clock shares this one show intent under REQ_SHOW; FLAG_UPDATE_CURRENT keeps
        // its extras current.
        PendingIntent show =
                PendingIntent.getActivity(
                        c,
                        REQ_SHOW,
                        new Intent(c, MainActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra("ptw_route", "wake_alarm"),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // Setting an alarm with an equal PendingIntent replaces the earlier one, so re-arming
            // never stacks alarms.
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, show), trigger);
            return true;
        } catch (SecurityException e) {

            Log.w(TAG, "setAlarmClock denied despite canScheduleExactAlarms() check", e);
            return false;
        }
    }

    static void disarmRegular(Context c) {
        AlarmManager am = am(c);

        if (am == null) return;
        am.cancel(broadcast(c, REQ_RING, PtwWakeAlarmReceiver.ACTION_FIRE));
        am.cancel(broadcast(c, REQ_SUNRISE, PtwWakeAlarmReceiver.ACTION_SUNRISE));
    }

    static void disarmOneShots(Context c) {
        AlarmManager am = am(c);

        if (am == null) return;
        am.cancel(broadcast(c, REQ_ONESHOT_RING, PtwWakeAlarmReceiver.ACTION_FIRE_ONESHOT));
        am.cancel(broadcast(c, REQ_ONESHOT_SUN, PtwWakeAlarmReceiver.ACTION_SUNRISE_ONESHOT));
    }

    /** Fully drops: regular alarm, one-shots, and config. */
    static void disarmAll(Context c) {
        PtwWakeAlarmStore s = new PtwWakeAlarmStore(c);
        s.clear();

  // Drop the "enabled" flag too, otherwise a later rearm would register the alarm again.
        if (s.configured()) s.setEnabled(false);
        // The store is cleared before the alarms are cancelled.
        disarmRegular(c);
        disarmOneShots(c);
    }

    // ─── Lifecycle (called by the receiver and by the service) ───

    /** The sunrise: starts the foreground service if the ring is still ahead. */
    static void onSunrise(Context c, boolean snooze) {
        PtwWakeAlarmStore s = new PtwWakeAlarmStore(c);
        // A snoozed sunrise follows the session ring and a regular one the scheduled ring. A
        // sunrise arriving after its ring does nothing.
        long ring = snooze ? s.sessionRingAt() : s.scheduledAt();
        if (ring <= System.currentTimeMillis()) return;
        // The session is opened before the service starts, so the service finds the ring time in
        // the store.
        s.startSession(ring);
        try {
            // Starting a foreground service can throw when the system forbids it; the failure is
            // only logged.
            ContextCompat.startForegroundService(
                    c,
                    new Intent(c, PtwWakeAlarmService.class)
                            .setAction(PtwWakeAlarmService.ACTION_SUNRISE_FG));
        } catch (Exception e) {

            Log.w(TAG, "could not start the sunrise", e);
        }
    }

    /**
     * The ring: starts the foreground service and, if it is the daily alarm and not a one-shot,
     * rearms it for the next ring.
     */
    static void onRing(Context c, boolean snooze) {
        PtwWakeAlarmStore s = new PtwWakeAlarmStore(c);
        long now = System.currentTimeMillis();
        if (snooze) {
            // A snoozed ring without an open session starts one at now.
            if (s.sessionRingAt() <= 0) s.startSession(now);
            s.clearSnoozeUntil();
        } else {

  // Daily ring: anchor the session to the scheduled time if it is within 30 minutes
  // of now, otherwise to now.
            long scheduled = s.scheduledAt();
            // Worked numbers: scheduled 07:00 and delivered at 07:12 (720000 ms late) anchors at
            // 07:00; delivered at 07:45 it anchors at now. A zero scheduledAt always anchors at
            // now.
            long anchor = scheduled > 0 && Math.abs(now - scheduled) < 1800000L
                    ? scheduled
                    :
                    now;
            s.startSession(anchor);
        }

        // Both notices are cleared before the service takes over the screen.
        cancelNotif(c, NOTIF_SUNRISE);
        cancelNotif(c, NOTIF_SNOOZED);
        try {
            ContextCompat.startForegroundService(
                    c,
                    new Intent(c, PtwWakeAlarmService.class)
                            .setAction(PtwWakeAlarmService.ACTION_START));
        } catch (Exception e) {

            Log.w(TAG, "could not start wake alarm service", e);
        }

  // Re-arm the regular alarm AFTER opening the session: on a daily ring this schedules the next one.
        if (!snooze) rearm(c);
    }

    /** Snooze: increments the counter and arms the one-shot ring N minutes ahead. */
    static boolean snooze(Context c) {
        PtwWakeAlarmStore s = new PtwWakeAlarmStore(c);
        if (!WakeSchedule.canSnooze(s.snoozeCount(), s.maxSnoozes())) return false;
        long now = System.currentTimeMillis();
        if (s.sessionRingAt() <= 0) s.startSession(now);
        long next = WakeSchedule.snoozeUntil(now, s.snoozeMin());
        s.setSnooze(next, s.snoozeCount() + 1);
        // The running ring is stopped before the one-shot is armed; the regular alarm is not
        // touched.
        stopService(c);
        setAlarmClock(c, next, broadcast(c, REQ_ONESHOT_RING, PtwWakeAlarmReceiver.ACTION_FIRE_ONESHOT));
        postSnoozedNotification(c, next);
        return true;
    }

    /**
     * Dismiss: closes the session, stops the service, cancels the one-shots and the notifications,
     * and re-arms the regular alarm.
     */
    static void dismiss(Context c) {
        PtwWakeAlarmStore s = new PtwWakeAlarmStore(c);
        long now = System.currentTimeMillis();
        long ring = s.sessionRingAt();

  // Dismissing the scheduled ring before it rings skips that day.
        if (ring > now && s.configured()) {
            String day = WakeSchedule.ymd(ring, TimeZone.getDefault());
            if (ring == s.scheduledAt()) s.setSkipDay(day);
        }
        s.endSession(now);
        stopService(c);
        disarmOneShots(c);
        cancelNotif(c, NOTIF_SUNRISE);
        cancelNotif(c, NOTIF_SNOOZED);
        rearm(c);
    }

    /**
     * Test: arms a one-shot ring after at least 10 seconds and a one-shot sunrise after
     * {@code min(delaySec - 5, capSec)} seconds (at least 1), without touching the regular alarm.
     */
    static long test(Context c, int delaySec, int capSec) {
        PtwWakeAlarmStore s = new PtwWakeAlarmStore(c);
        long now = System.currentTimeMillis();
        // Worked numbers: delaySec 30 and capSec 20 ring at now+30 s with sunrise at now+20 s.
        // delaySec 3 rings at now+10 s with sunrise at now+1 s.
        long ring = now + Math.max(10, delaySec) * 1000L;
        // Any open session is closed with the stored last dismiss time rather than now.
        s.endSession(s.lastDismissedAt());
        s.startSession(ring);
        setAlarmClock(c, ring, broadcast(c, REQ_ONESHOT_RING, PtwWakeAlarmReceiver.ACTION_FIRE_ONESHOT));
        long sun = now + Math.max(1, Math.min(delaySec - 5, capSec)) * 1000L;
        setAlarmClock(c, sun, broadcast(c, REQ_ONESHOT_SUN, PtwWakeAlarmReceiver.ACTION_SUNRISE_ONESHOT));
        return ring;
    }

    // ─── Helpers of the service ───

    /** Stops the service. Safe even if not running. */
    static void stopService(Context c) {
        try {
            c.stopService(new Intent(c, PtwWakeAlarmService.class));
        } catch (Exception ignored) {

        }
    }

    // ─── Notifications ───

    /** Creates the silent sunrise channel. */
    static void ensureSunriseChannel(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch =
                new NotificationChannel(
                        CHANNEL_SUNRISE,
                        "Wake-Up sunrise",
                        NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("The quiet sunrise before your Wake-Up alarm, and the snoozed reminder. No sound.");
        // Once a channel exists, the system keeps its sound, vibration and importance, so changes
        // here only reach fresh installs.
        ch.setSound(null, null);
        ch.enableVibration(false);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    static PendingIntent openApp(Context c, int req, String route) {
        return PendingIntent.getActivity(
                c,
                req,
                new Intent(c, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("ptw_route", route),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static PendingIntent dismissAction(Context c) {
        return broadcast(c, REQ_NOTIF_DISMISS, PtwWakeAlarmReceiver.ACTION_STOP);
    }

    static PendingIntent snoozeAction(Context c) {
        return broadcast(c, REQ_NOTIF_SNOOZE, PtwWakeAlarmReceiver.ACTION_SNOOZE);
    }

    /**
     * The sunrise notice: tells when the alarm rings, ongoing, full-screen so it wakes the phone
     * and lands on the screen.
     */
    static Notification buildSunriseNotification(Context c, long ring) {
        PendingIntent open = openApp(c, REQ_NOTIF_OPEN_SUN, "wake_sunrise");
        return new NotificationCompat.Builder(c, CHANNEL_SUNRISE)
                .setSmallIcon(R.drawable.ic_stat_ptw)
                .setContentTitle("Sunrise")
                .setContentText("Your alarm rings at " + clock(c, ring) + ". Take your time.")
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setContentIntent(open)
                .setFullScreenIntent(open, true)
                .addAction(0, "I'm up", dismissAction(c))
                .build();
    }

    /** The snoozed notice: during the nap, silent, with a visible countdown. */
    private static void postSnoozedNotification(Context c, long snoozeUntil) {
        ensureSunriseChannel(c);
        Notification n =
                new NotificationCompat.Builder(c, CHANNEL_SUNRISE)
                        .setSmallIcon(R.drawable.ic_stat_ptw)
                        .setContentTitle("Snoozed")
                        .setContentText("Ringing again at " + clock(c, snoozeUntil) + ".")
                        .setCategory(NotificationCompat.CATEGORY_ALARM)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setSilent(true)
                        .setOngoing(true)
                        .setWhen(snoozeUntil)
                        .setUsesChronometer(true)
                        .setChronometerCountDown(true)
                        .setContentIntent(openApp(c, REQ_NOTIF_OPEN_SNZ, "wake_alarm"))
                        .addAction(0, "Turn off", dismissAction(c))
                        .build();
        notify(c, NOTIF_SNOOZED, n);
    }

    /** Time of day formatted according to the device settings. */
    static String clock(Context c, long atMs) {
        try {
            return android.text.format.DateFormat.getTimeFormat(c).format(new Date(atMs));
        } catch (Exception e) {

            // If the device format fails, the short time format of the default locale is used.
            return java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT)
                    .format(new Date(atMs));
        }
    }

    private static void notify(Context c, int id, Notification n) {
        try {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            if (nm != null) nm.notify(id, n);
        } catch (SecurityException e) {

            Log.w(TAG, "notification permission missing", e);
        }
    }

    static void cancelNotif(Context c, int id) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(id);
    }

    // ─── PendingIntent / alarm manager ───

    private static AlarmManager am(Context c) {
        return (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Request code and action together identify each PendingIntent, so every REQ_ value must stay
     * distinct per action. FLAG_IMMUTABLE is required for apps targeting Android 12 and later.
     */
    static PendingIntent broadcast(Context c, int req, String action) {
        return PendingIntent.getBroadcast(
                c,
                req,
                new Intent(c, PtwWakeAlarmReceiver.class).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
