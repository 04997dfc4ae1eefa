package app.velvotix.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * The in-session doomscroll monitor: a foreground service while the nudge feature is on and usage
 * access is granted. Every CHECK_MS it reads the usage events since its last check to follow the
 * app in front; once a watched app has been in front for thresholdMinutes and no quiet hour,
 * snooze, cooldown, daily cap or running task says no, it posts the nudge.
 */
public class PtwNudgeService extends Service {
  static final String ACTION_SYNC = "app.velvotix.mobile.action.NUDGE_SYNC";
  // NudgeActionReceiver cancels the nudge by this id.
  static final int NOTIF_ID = 4202;
  static final int MONITOR_NOTIF_ID = 4201;
  static final String CHANNEL_NUDGE = "ptw_doomscroll";
  static final String CHANNEL_MONITOR = "ptw_doomscroll_monitor";
  static final long CHECK_MS = 60_000L;
  // The first check looks back this far for the app already in front.
  static final long LOOKBACK_MS = 24L * 60L * 60L * 1000L;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable checkRunnable = this::check;
  private long queriedUntil;
  private String frontPackage;
  private long frontSince;

  static boolean shouldRun(Context ctx) {
    return new NudgeStore(ctx).isEnabled() && PtwUsageStatsPlugin.isUsageAccessGranted(ctx);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    ensureChannels(this);
    // Started with startForegroundService, so it goes foreground even when it stops at once.
    ServiceCompat.startForeground(this, MONITOR_NOTIF_ID, monitorNotification(),
        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    if (!shouldRun(this)) {
      stop();
      return START_NOT_STICKY;
    }
    handler.removeCallbacks(checkRunnable);
    handler.post(checkRunnable);
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    handler.removeCallbacks(checkRunnable);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private void stop() {
    handler.removeCallbacks(checkRunnable);
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  private void check() {
    if (!shouldRun(this)) {
      stop();
      return;
    }
    NudgeStore store = new NudgeStore(this);
    long now = System.currentTimeMillis();
    followFrontApp(now);
    // The threshold goes first: watchedPackages may list the installed apps.
    if (frontPackage != null
        && now - frontSince >= store.thresholdMinutes() * 60_000L
        && store.watchedPackages().contains(frontPackage)
        && !NudgeStore.isNeverWatched(this, frontPackage)
        && mayNudge(store, now)) {
      postNudge(store, now);
    }
    handler.postDelayed(checkRunnable, CHECK_MS);
  }

  /** Reads the events since the last check: the latest app moved to the front, and since when. */
  private void followFrontApp(long now) {
    long since = queriedUntil > 0 ? queriedUntil : now - LOOKBACK_MS;
    queriedUntil = now;
    UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
    if (usm == null) return;
    UsageEvents events = usm.queryEvents(since, now);
    if (events == null) return;
    UsageEvents.Event ev = new UsageEvents.Event();
    while (events.hasNextEvent()) {
      events.getNextEvent(ev);
      int type = ev.getEventType();
      // MOVE_TO_FOREGROUND is ACTIVITY_RESUMED (1). A new activity of the app in front keeps
      // its start time.
      if (type == UsageEvents.Event.MOVE_TO_FOREGROUND) {
        if (!ev.getPackageName().equals(frontPackage)) {
          frontPackage = ev.getPackageName();
          frontSince = ev.getTimeStamp();
        }
      } else if (type == UsageEvents.Event.SCREEN_NON_INTERACTIVE) {
        // Screen off ends the session.
        frontPackage = null;
      }
    }
  }

  private static boolean mayNudge(NudgeStore store, long now) {
    if (store.isQuietNow(now)) return false;
    if (now < store.snoozeUntil()) return false;
    if (now - store.lastNudgeAt() < store.cooldownMinutes() * 60_000L) return false;
    if (store.shownSince(NudgeStore.startOfTodayMs(now)) >= store.maxPerDay()) return false;
    return !store.isTaskRunning(now);
  }

  private void postNudge(NudgeStore store, long now) {
    String next = store.freshNextTaskName(now);
    String title = "Still scrolling? " + (now - frontSince) / 60_000L + " min so far";
    String text;
    Intent open = new Intent(this, MainActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
        .putExtra("ptw_nudge_start", true);
    if (next != null) {
      int minutes = store.nextTaskMinutes();
      text = "Next up: " + next + (minutes > 0 ? " (" + minutes + " min)" : "") + ". Tap to start.";
      String taskId = store.nextTaskId();
      if (!taskId.isEmpty()) {
        open.putExtra("ptw_route", "task_start").putExtra("ptw_task_id", taskId);
      }
    } else {
      text = "Tap to open Plan To Win and pick your next step.";
    }
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_NUDGE)
        .setSmallIcon(R.drawable.ic_stat_ptw)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
        .setCategory(NotificationCompat.CATEGORY_REMINDER)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
        .addAction(0, "Remind in 1 hour", actionPi(NudgeActionReceiver.ACTION_SNOOZE, flags))
        .addAction(0, "Turn off", actionPi(NudgeActionReceiver.ACTION_TURN_OFF, flags));
    try {
      NotificationManager nm = getSystemService(NotificationManager.class);
      if (nm == null) return;
      nm.notify(NOTIF_ID, b.build());
      store.recordShown(now);
    } catch (SecurityException ignored) {
      // Without notification permission nothing was shown.
    }
  }

  private PendingIntent actionPi(String action, int flags) {
    Intent i = new Intent(this, NudgeActionReceiver.class).setAction(action);
    return PendingIntent.getBroadcast(this, 0, i, flags);
  }

  private Notification monitorNotification() {
    return new NotificationCompat.Builder(this, CHANNEL_MONITOR)
        .setSmallIcon(R.drawable.ic_stat_ptw)
        .setContentTitle("Scroll nudge is on")
        .setContentText("Watching for long scrolls in the apps you chose.")
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .setOngoing(true)
        .build();
  }

  private static void ensureChannels(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm == null) return;
    if (nm.getNotificationChannel(CHANNEL_NUDGE) == null) {
      NotificationChannel c = new NotificationChannel(CHANNEL_NUDGE, "Scroll nudges",
          NotificationManager.IMPORTANCE_HIGH);
      c.setDescription("A nudge after a long scroll in an app you chose, with your next step.");
      nm.createNotificationChannel(c);
    }
    if (nm.getNotificationChannel(CHANNEL_MONITOR) == null) {
      NotificationChannel c = new NotificationChannel(CHANNEL_MONITOR, "Scroll nudge monitor",
          NotificationManager.IMPORTANCE_MIN);
      c.setDescription("Shown while the scroll nudge watches the app in front.");
      nm.createNotificationChannel(c);
    }
  }
}
