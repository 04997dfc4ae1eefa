/*
 * Routes rule-nudge broadcasts to RuleNudgeController. A fire intent carries a rule id and an
 * optional snoozeBack flag, and an action intent carries an id and a "do" verb. Boot, package
 * replacement, clock, timezone and exact-alarm permission changes all lead to a full rearm.
 */
package app.velvotix.mobile;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Receives the nudge fire and notification-action broadcasts, and re-arms the nudges on boot,
 * package update, time and timezone changes and exact-alarm permission changes. */
public class RuleNudgeReceiver extends BroadcastReceiver {

    static final String ACTION_FIRE = "app.velvotix.mobile.action.RULE_NUDGE_FIRE";
    static final String ACTION_ACTION = "app.velvotix.mobile.action.RULE_NUDGE_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or an intent without an action is ignored.
        final String action = intent == null ? null : intent.getAction();
        if (action == null) return;
        try {
            switch (action) {
                case ACTION_FIRE: {
                    final String id = intent.getStringExtra("id");
                    // A fire without an id is dropped silently.
                    if (id == null) return;
                    RuleNudgeController.onFire(context, id,
                        intent.getBooleanExtra("snoozeBack", false));
                    break;
                }
                case ACTION_ACTION: {
                    final String id = intent.getStringExtra("id");
                    final String verb = intent.getStringExtra("do");
                    // Both the id and the verb extras are required.
                    if (id == null || verb == null) return;
                    RuleNudgeController.onAction(context, id, verb);
                    break;
                }
                case Intent.ACTION_BOOT_COMPLETED:
                case Intent.ACTION_MY_PACKAGE_REPLACED:
                case Intent.ACTION_TIME_CHANGED:
                case Intent.ACTION_TIMEZONE_CHANGED:
                // Each of these system events is handled by the same rearm of every nudge.
                case AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED:
                    RuleNudgeController.rearm(context);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // The exception is logged under the controller's tag and not rethrown, so a failing
            // rule cannot crash the process from onReceive.
            Log.w(RuleNudgeController.TAG, "receiver failed for " + action, e);
        }
    }
}
