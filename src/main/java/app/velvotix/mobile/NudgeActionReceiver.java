package app.velvotix.mobile;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Handles the nudge notification's action buttons.
 *   - "Remind in 1 hour": snooze the nudge for an hour (then it can return).
 *   - "Turn off": disable the feature and stop the in-session monitor.
 * Neither action opens the app. Also restarts the monitor after boot or an app update.
 */
public class NudgeActionReceiver extends BroadcastReceiver {
  static final String ACTION_SNOOZE   = "app.velvotix.mobile.action.NUDGE_SNOOZE";
  static final String ACTION_TURN_OFF = "app.velvotix.mobile.action.NUDGE_TURN_OFF";

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent == null ? null : intent.getAction();
    if (action == null) return;

    NudgeStore store = new NudgeStore(context);

    if (ACTION_SNOOZE.equals(action)) {
      store.snoozeForOneHour();
      final NotificationManager nm = context.getSystemService(NotificationManager.class);
      // Action buttons do not dismiss the nudge themselves, so it is removed here by id.
      if (nm != null) nm.cancel(PtwNudgeService.NOTIF_ID);
    } else if (ACTION_TURN_OFF.equals(action)) {
      // The disabled flag is what stops the boot and update branch below from restarting the
      // monitor.
      store.setEnabled(false);
      context.stopService(new Intent(context, PtwNudgeService.class));
      final NotificationManager nm = context.getSystemService(NotificationManager.class);
      if (nm != null) nm.cancel(PtwNudgeService.NOTIF_ID);
    } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)
            || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
      // resume the monitor after reboot / app update, if the feature is on and
      // usage access is still granted
      if (store.isEnabled() && PtwUsageStatsPlugin.isUsageAccessGranted(context)) {
        // Starting a foreground service from a broadcast can throw on newer Android; a failure
        // leaves the monitor stopped instead of crashing the receiver.
        try {
          ContextCompat.startForegroundService(context,
              new Intent(context, PtwNudgeService.class)
                  .setAction(PtwNudgeService.ACTION_SYNC));
        } catch (Exception ignored) {
        }
      }
    }
  }
}
