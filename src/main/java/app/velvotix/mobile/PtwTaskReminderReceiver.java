package app.velvotix.mobile;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Fields everything that the task-reminder engine wants the process to hear about while
 * the webview is dead: the alarm firing, the snooze button, the exact-alarm permission
 * changing, the device coming back up, and an update replacing the app.
 */
public class PtwTaskReminderReceiver extends BroadcastReceiver {

  /** Our own broadcast, fired by the alarmed PendingIntent. */
  static final String ACTION_FIRE = "app.velvotix.mobile.action.TASK_REMINDER_FIRE";

  /** The notification's "Snooze" button. */
  static final String ACTION_SNOOZE = "app.velvotix.mobile.action.TASK_REMINDER_SNOOZE";

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent == null ? null : intent.getAction();
    if (action == null) return;
    try {
      switch (action) {
        case ACTION_FIRE:
          String id = intent.getStringExtra("id");
          // A fire without an id is ignored.
          if (id != null) PtwTaskReminderController.onFire(context, id);
          break;
        case ACTION_SNOOZE:
          long taskId = intent.getLongExtra("taskId", 0);
          String gen = intent.getStringExtra("gen");
          boolean done = PtwTaskReminderController.snooze(
              context, taskId, gen,
              intent.getStringExtra("title"), intent.getStringExtra("body"));
          // A refused snooze still takes the notification off the shade.
          if (!done) PtwTaskReminderController.cancelNotif(context, taskId);
          break;
        // Alarms do not survive a reboot or an app update, and a change in the exact-alarm
        // permission changes how they are armed, so all three re-arm from the store.
        case Intent.ACTION_BOOT_COMPLETED:
        case Intent.ACTION_MY_PACKAGE_REPLACED:
        case AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED:
          PtwTaskReminderController.rearm(context);
          break;
        default:
          break;
      }
    } catch (Exception e) {
      // Logged and swallowed so one failing intent does not throw out of onReceive.
      Log.w(PtwTaskReminderController.TAG, "receiver failed for " + action, e);
    }
  }
}
