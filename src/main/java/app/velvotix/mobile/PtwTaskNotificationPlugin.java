package app.velvotix.mobile;

import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONObject;

@CapacitorPlugin(
    name = "PtwTaskNotification",
    permissions = {
        @Permission(
            alias = "notifications",
            strings = { "android.permission.POST_NOTIFICATIONS" }
        )
    }
)
public class PtwTaskNotificationPlugin extends Plugin {

    // Signature of the last snapshot written. It is static, so it is shared by every plugin
    // instance, and clearWidgetSnapshot() resets it.
    private static String lastWidgetSig = null;

    @PluginMethod
    public void startPersistentTask(PluginCall call) {
        // The widget snapshot is written before the permission check, so the widget updates even
        // when notification permission is denied.
        writeWidgetSnapshot(call);
        // API 33 is where POST_NOTIFICATIONS became a runtime permission. Below it, the service
        // starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (getPermissionState("notifications") != PermissionState.GRANTED) {
                // The call is resolved later in notificationPermCallback.
                requestPermissionForAlias("notifications", call, "notificationPermCallback");
                return;
            }
        }
        beginOrUpdate(call, true);
    }

    @PermissionCallback
    private void notificationPermCallback(PluginCall call) {
        if (getPermissionState("notifications") == PermissionState.GRANTED) {
            // Start the service if allowed; else still resolve so JS can fall back.
            beginOrUpdate(call, true);
        } else {
            // A denial resolves with granted:false instead of rejecting, so JS can use its own
            // fallback.
            JSObject ok = new JSObject();
            ok.put("granted", false);
            call.resolve(ok);
        }
    }

    @PluginMethod
    public void updatePersistentTask(PluginCall call) {
        writeWidgetSnapshot(call);
        beginOrUpdate(call, false);
    }

    private void beginOrUpdate(PluginCall call, boolean isStart) {
        String taskId = call.getString("taskId", "");
        JSObject ok = new JSObject();
        ok.put("granted", true);

        // User dismissed this task's notification — stay dismissed until the task changes.
        if (PtwTaskNotificationService.isHidden(getContext(), taskId)) {
            // A hidden task resolves as granted and hidden without starting or updating the
            // service.
            ok.put("hidden", true);
            call.resolve(ok);
            return;
        }

        Intent i = new Intent(getContext(), PtwTaskNotificationService.class);
        i.setAction(PtwTaskNotificationService.ACTION_SYNC);
        i.putExtra("taskId", taskId);
        i.putExtra("name", call.getString("name", "Current Task"));
        i.putExtra("pillar", call.getString("pillar", ""));
        i.putExtra("pillarColor", call.getString("pillarColor", "#5BA4DC"));
        i.putExtra("hasWindow", call.getBoolean("hasWindow", false));
        i.putExtra("isOvertime", call.getBoolean("isOvertime", false));
        // Durations travel as seconds, and a missing or non-integer value becomes 0.
        i.putExtra("remainingSeconds", longFromCall(call, "remainingSeconds"));
        i.putExtra("overtimeSeconds", longFromCall(call, "overtimeSeconds"));
        i.putExtra("paused", call.getBoolean("paused", false));
        i.putExtra("totalSeconds", longFromCall(call, "totalSeconds"));
        i.putExtra("tool", call.getString("tool", ""));
        try {
            if (PtwTaskNotificationService.sForeground) {
                // Already foreground: plain start — no new foreground-service start.
                getContext().startService(i);
            } else {
                // First start: flag it so the service knows this launch is the foreground start.
                i.putExtra("fgStart", true);
                // Android expects startForeground to follow a startForegroundService launch, and
                // the fgStart flag marks this launch as that case.
                ContextCompat.startForegroundService(getContext(), i);
            }
            call.resolve(ok);
        } catch (Exception ex) {
            // Android may deny a background foreground-service start when the app is not
            // visible. A reject here lets JS catch and fall back.
            call.reject("Could not start/update persistent task notification", ex);
        }
    }

    /**
     * Report whether the OS will treat our persistent task notification as a promoted
     * (Live Update) notification on Android 16+.
     *
     *   supported  — based on Build.VERSION.SDK_INT >= 36 (Android 16 API level)
     *   allowed    — checks NotificationManagerCompat.canPostPromotedNotifications()
     *                (false if unsupported or the check throws)
     *   notificationsEnabled — standard NM check
     */
    @PluginMethod
    public void getLiveUpdateStatus(PluginCall call) {
        JSObject r = new JSObject();
        // API 36 is taken as the lowest level with promoted notifications.
        boolean supported = Build.VERSION.SDK_INT >= 36; // Build.VERSION_CODES.BAKLAVA
        boolean allowed = false;
        try {
            if (supported) {
                allowed = NotificationManagerCompat.from(getContext()).canPostPromotedNotifications();
            }
        } catch (Exception ignore) { /* conservative: default false */ }
        r.put("supported", supported);
        r.put("allowed", allowed);
        // Reported on every API level, independent of supported and allowed.
        r.put("notificationsEnabled", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        call.resolve(r);
    }

    /** Open the system page where the user can grant promoted-notification permission
        on Android 16+. Falls back to general app notification settings on older Androids. */
    @PluginMethod
    public void openLiveUpdateSettings(PluginCall call) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= 36) {
            // The Android 16 promoted-notifications settings page.
            intent = new Intent("android.settings.MANAGE_APP_PROMOTED_NOTIFICATIONS");
        } else {
            intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        }
        // Both settings pages take the package through EXTRA_APP_PACKAGE.
        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
        } catch (Exception ex) {
            // Fall back to the generic app notification settings page.
            Intent fb = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(fb);
        }
        call.resolve();
    }

    private long longFromCall(PluginCall call, String key) {
        Integer value = call.getInt(key);
        // A missing key, or one that is not an integer, yields 0.
        if (value == null) return 0L;
        return value.longValue();
    }

    @PluginMethod
    public void stopPersistentTask(PluginCall call) {
        // The widget is cleared and the dismissal dropped even when no service is running.
        clearWidgetSnapshot();
        // A stop clears the dismissal so the next task's notification shows.
        getContext().getSharedPreferences(PtwTaskNotificationService.PREFS, android.content.Context.MODE_PRIVATE)
            .edit().remove(PtwTaskNotificationService.KEY_HIDDEN).apply();
        // Don't start a (foreground-required) service just to stop it — that would be
        // an unnecessary background start. If it isn't running there's nothing to cancel.
        if (PtwTaskNotificationService.sForeground) {
            Intent i = new Intent(getContext(), PtwTaskNotificationService.class);
            i.setAction(PtwTaskNotificationService.ACTION_STOP);
            try {
                getContext().startService(i);
            } catch (Exception ignored) {
                // Best-effort cancel.
            }
        }
        call.resolve();
    }

    // Snapshot the task fields into one JSON blob so the widget can render instantly.
    // Write only on a real change (not every tick), using coarse time buckets in the
    // signature. Best-effort — never throws into caller.
    private void writeWidgetSnapshot(PluginCall call) {
        try {
            long now = System.currentTimeMillis();
            String taskId = call.getString("taskId", "");
            String name = call.getString("name", "Current task");
            String pillar = call.getString("pillar", "");
            String color = call.getString("pillarColor", "#5BA4DC");
            boolean hasWindow = Boolean.TRUE.equals(call.getBoolean("hasWindow", false));
            boolean paused = Boolean.TRUE.equals(call.getBoolean("paused", false));
            boolean overtime = Boolean.TRUE.equals(call.getBoolean("isOvertime", false));
            // An overtime task stores a negative remaining value. For example, 90 s overtime gives
            // -90000 ms, so endMs = now - 90000.
            long remainingMs = (overtime ? -longFromCall(call, "overtimeSeconds") : longFromCall(call, "remainingSeconds")) * 1000L;
            long endMs = now + remainingMs;
            long totalMs = longFromCall(call, "totalSeconds") * 1000L;
            JSONObject prev = WidgetStore.json(getContext(), "current_task_json");
            // If totalSeconds is missing or zero for the same task, the previous total is kept,
            // raised to the remaining time if that is larger.
            if (totalMs <= 0L && prev != null && taskId.equals(prev.optString("taskId"))) {
                totalMs = Math.max(prev.optLong("totalMs", 0L), remainingMs);
            }
            // If no usable total exists, it falls back to the remaining time clamped at 0. An
            // overtime task with no total therefore gets 0.
            totalMs = totalMs > 0L ? totalMs : Math.max(0L, remainingMs);
            // A paused task never ticks, so it uses minute buckets of the remaining time;
            // a running task uses 15s buckets of its end time.
            String sig = taskId + '|' + name + '|' + pillar + '|' + color + '|' + hasWindow + '|' + paused
                + '|' + (paused ? remainingMs / 60000L : endMs / 15000L) + '|' + (totalMs / 60000L) + '|' + call.getString("tool", "");
            // endMs moves with the clock on every call, and bucketing absorbs that drift. End
            // times of 29999 and 30000 ms fall in buckets 1 and 2, while any two values inside one
            // 15 s bucket match.
            if (sig.equals(lastWidgetSig)) return; // unchanged -> no write, no repaint
            lastWidgetSig = sig;
            JSONObject payload = new JSONObject();
            payload.put("hasTask", true);
            payload.put("taskId", taskId);
            payload.put("name", name);
            payload.put("pillar", pillar);
            payload.put("color", color);
            payload.put("hasWindow", hasWindow);
            payload.put("paused", paused);
            payload.put("endMs", endMs);
            // Written for running tasks too, where it equals endMs - now at the time of writing.
            payload.put("pausedRemainingMs", remainingMs);
            payload.put("totalMs", totalMs);
            payload.put("tool", call.getString("tool", ""));
            payload.put("at", now);
            WidgetStore.prefs(getContext()).edit()
                .putString("current_task_json", payload.toString())
                .putLong("current_task_synced_at", now)
                .apply();
            CurrentTaskWidgetProvider.requestUpdate(getContext());
        } catch (Exception ignored) {
            // Snapshot is a convenience for the widget; never block the notification.
        }
    }

    private void clearWidgetSnapshot() {
        try {
            // Resets the signature so the next start writes even if its fields match the last
            // snapshot.
            lastWidgetSig = null;
            JSONObject payload = new JSONObject();
            payload.put("hasTask", false);
            payload.put("at", System.currentTimeMillis());
            WidgetStore.prefs(getContext()).edit()
                .putString("current_task_json", payload.toString())
                .apply();
            CurrentTaskWidgetProvider.requestUpdate(getContext());
        } catch (Exception ignored) {
        }
    }
}
