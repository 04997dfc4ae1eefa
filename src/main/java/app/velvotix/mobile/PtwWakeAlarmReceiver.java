/*
 * Dispatches incoming broadcasts by action string to PtwWakeAlarmController. Sunrise and fire
 * actions call onSunrise or onRing, passing true only for their one-shot variants. Stop dismisses
 * the alarm, and snooze falls back to dismissing when no snooze happens. Boot, package
 * replacement, clock, time zone and exact-alarm permission changes all call rearm. Null or unknown
 * actions do nothing.
 */
package app.velvotix.mobile;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Routes wake alarm and system broadcasts to PtwWakeAlarmController.
 */
public class PtwWakeAlarmReceiver extends BroadcastReceiver {
    static final String ACTION_SUNRISE = "app.velvotix.mobile.action.WAKE_ALARM_SUNRISE";
    static final String ACTION_FIRE = "app.velvotix.mobile.action.WAKE_ALARM_FIRE";
    static final String ACTION_STOP = "app.velvotix.mobile.action.WAKE_ALARM_STOP";
    static final String ACTION_SNOOZE = "app.velvotix.mobile.action.WAKE_ALARM_SNOOZE";
    // One-off variants: route into onSunrise/onRing with the one-shot flag set.
    static final String ACTION_SUNRISE_ONESHOT = "app.velvotix.mobile.action.WAKE_ALARM_SUNRISE_ONESHOT";
    static final String ACTION_FIRE_ONESHOT = "app.velvotix.mobile.action.WAKE_ALARM_FIRE_ONESHOT";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or an intent without an action returns early, because a switch on a null
        // String throws NullPointerException.
        String action = intent == null ? null : intent.getAction();
        if (action == null) return;
        switch (action) {
            case ACTION_SUNRISE:
                PtwWakeAlarmController.onSunrise(context, false);
                return;
            case ACTION_SUNRISE_ONESHOT:
                PtwWakeAlarmController.onSunrise(context, true);
                return;
            case ACTION_FIRE:
                PtwWakeAlarmController.onRing(context, false);
                return;
            case ACTION_FIRE_ONESHOT:
                PtwWakeAlarmController.onRing(context, true);
                return;
            case ACTION_STOP:
                PtwWakeAlarmController.dismiss(context);
                return;
            case ACTION_SNOOZE:
                // If the controller reports that no snooze took place, the alarm is dismissed
                // rather than left as it was.
                if (!PtwWakeAlarmController.snooze(context)) {
                    PtwWakeAlarmController.dismiss(context);
                }
                return;
            // The system drops AlarmManager alarms on reboot, and a clock or zone shift moves the
            // wall-clock target, so all these events call rearm.
            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_MY_PACKAGE_REPLACED:
            case Intent.ACTION_TIME_CHANGED:
            case Intent.ACTION_TIMEZONE_CHANGED:
            case AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED:
                PtwWakeAlarmController.rearm(context);
                return;
            default:
                return;
        }
    }
}
