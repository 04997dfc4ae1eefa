package app.velvotix.mobile;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JavaScript-facing surface for the task "time to start" reminders.
 *
 * The web layer decides what to remind about and when; the native side arms the alarms
 * and posts the notifications. {@link #load()} re-arms from the persisted store.
 */
@CapacitorPlugin(
    name = "PtwTaskReminder",
    permissions =
        @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS}))
public class PtwTaskReminderPlugin extends Plugin {

  @Override
  public void load() {
    try {
      PtwTaskReminderController.rearm(getContext());
    } catch (Exception ignored) {
      // The next scheduleAll re-arms anyway.
    }
  }

  /**
   * { entries: [ { id, taskId, gen, at, kind, title, body, snoozeTitle, snoozeBody } ],
   *   config: { level, quietFrom, quietTo, muteUntil, snoozeMax, snoozeMin },
   *   requestPermission: bool }
   */
  @PluginMethod
  public void scheduleAll(PluginCall call) {
    JSONObject data = call.getData();
    List<JSONObject> entries = new ArrayList<>();
    // At most 96 incoming entries are read; the controller keeps at most MAX_ENTRIES.
    JSONArray array = data.optJSONArray("entries");
    if (array != null) {
      // Entries rejected by clean do not count toward the 96.
      for (int i = 0; i < array.length() && entries.size() < 96; i++) {
        JSONObject clean = clean(array.optJSONObject(i));
        if (clean != null) entries.add(clean);
      }
    }

    JSONObject config = data.optJSONObject("config");
    // Rebuilt from scratch so only known keys, each clamped, reach the store.
    JSONObject cfg = new JSONObject();
    try {
      String level = config == null ? "gentle" : config.optString("level", "gentle");
      // An unknown level falls back to "gentle".
      cfg.put("level", level.matches("off|gentle|normal|serious") ? level : "gentle");
      // Minutes after midnight, 0..1439; -1 disables that end of the quiet window.
      cfg.put("quietFrom", config == null ? -1 : clamp(config.optInt("quietFrom", -1), -1, 1439));
      cfg.put("quietTo", config == null ? -1 : clamp(config.optInt("quietTo", -1), -1, 1439));
      cfg.put("muteUntil", config == null ? 0 : Math.max(0, config.optLong("muteUntil", 0)));
      // snoozeMax 0..5 and snoozeMin 1..60 minutes. The controller clamps again when it reads
      // them.
      cfg.put("snoozeMax", config == null ? 3 : clamp(config.optInt("snoozeMax", 3), 0, 5));
      cfg.put("snoozeMin", config == null ? 10 : clamp(config.optInt("snoozeMin", 10), 1, 60));
    } catch (Exception ignored) {
    }

    // The schedule is stored and armed before any permission prompt, so alarms are set even if the
    // user declines.
    PtwTaskReminderController.ensureChannel(getContext());
    PtwTaskReminderController.scheduleAll(getContext(), entries, cfg);

    // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so nothing is
    // requested below that.
    boolean wantPermission =
        data.optBoolean("requestPermission", false)
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && getPermissionState("notifications") != PermissionState.GRANTED;
    if (wantPermission) {
      requestPermissionForAlias("notifications", call, "afterPermission");
      // The call resolves later, from afterPermission.
      return;
    }
    call.resolve(status());
  }

  @PermissionCallback
  private void afterPermission(PluginCall call) {
    call.resolve(status());
  }

  @PluginMethod
  public void cancelAll(PluginCall call) {
    PtwTaskReminderController.cancelAll(getContext());
    call.resolve(status());
  }

  /** The user acted on a task: stop every remaining reminder for it. */
  @PluginMethod
  public void cancelTask(PluginCall call) {
    // A missing or unparsable taskId becomes 0, which stopTask ignores.
    PtwTaskReminderController.stopTask(getContext(), longFrom(call, "taskId"));
    call.resolve();
  }

  /**
   * { taskId, gen, title, body }. Resolves with the status and whether the snooze was
   * taken.
   */
  @PluginMethod
  public void snooze(PluginCall call) {
    boolean ok =
        PtwTaskReminderController.snooze(
            getContext(),
            longFrom(call, "taskId"),
            call.getString("gen"),
            call.getString("title"),
            call.getString("body"));
    JSObject status = status();
    status.put("snoozed", ok);
    call.resolve(status);
  }

  /** Status for the settings panel. */
  @PluginMethod
  public void getStatus(PluginCall call) {
    call.resolve(status());
  }

  @PluginMethod
  public void openNotificationSettings(PluginCall call) {
    try {
      Intent intent =
          new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
              .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(intent);
    } catch (Exception ignored) {
    }
    call.resolve();
  }

  private JSObject status() {
    Context context = getContext();
    JSObject result = new JSObject();
    result.put("scheduled", PtwTaskReminderController.count(context));
    result.put("nextAt", PtwTaskReminderController.nextAt(context));
    result.put("exact", PtwTaskReminderController.exactAllowed(context));
    // Below Android 13 there is no runtime permission, so only the app-level switch counts.
    boolean permission =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || getPermissionState("notifications") == PermissionState.GRANTED;
    // The app-level switch the user can turn off in system settings.
    boolean appEnabled;
    try {
      appEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
    } catch (Exception e) {
      // Assumes enabled if the check throws.
      appEnabled = true;
    }
    result.put("notificationsGranted", permission && appEnabled);

    // The channel can be turned off independently of the app-level switch.
    boolean channelEnabled = true;
    try {
      NotificationManager manager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationChannel channel =
          manager == null
              ? null
              : manager.getNotificationChannel(PtwTaskReminderController.CHANNEL_ID);
      // A channel not created yet counts as enabled.
      channelEnabled = channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    } catch (Exception ignored) {
    }
    result.put("channelEnabled", channelEnabled);
    return result;
  }

  /** Whitelist the shape; a malformed entry must not be able to poison a re-arm. */
  private static JSONObject clean(JSONObject entry) {
    if (entry == null) return null;
    try {
      Object taskId = entry.opt("taskId");
      Object at = entry.opt("at");
      // taskId and at must be JSON numbers; numeric strings are rejected.
      if (!(taskId instanceof Number) || !(at instanceof Number)) return null;
      long taskIdLong = ((Number) taskId).longValue();
      String id = cut(entry.optString("id", ""), 80);
      String kind = entry.optString("kind", "start");
      boolean allowedNoTask = "morning".equals(kind) || "test".equals(kind);
      // Task id 0 is allowed only for morning and test entries; negative ids and empty ids never
      // pass.
      if (id.isEmpty() || taskIdLong < 0 || (taskIdLong == 0 && !allowedNoTask)) return null;
      return new JSONObject()
          .put("id", id)
          .put("taskId", taskIdLong)
          // The generation is the stop list's key; it defaults to the task id.
          .put("gen", cut(entry.optString("gen", String.valueOf(taskIdLong)), 80))
          .put("at", ((Number) at).longValue())
          .put("kind", cut(kind, 16))
          .put("title", cut(entry.optString("title", ""), 120))
          .put("body", cut(entry.optString("body", ""), 300))
          .put("snoozeTitle", cut(entry.optString("snoozeTitle", ""), 120))
          .put("snoozeBody", cut(entry.optString("snoozeBody", ""), 300));
    } catch (Exception e) {
      return null;
    }
  }

  private static String cut(String value, int max) {
    if (value == null) return "";
    return value.length() > max ? value.substring(0, max) : value;
  }

  private static int clamp(int value, int min, int max) {
    return Math.max(min, Math.min(max, value));
  }

  // Accepts a number or a numeric string. Anything else, including a missing key, gives 0.
  private static long longFrom(PluginCall call, String key) {
    Object value = call.getData().opt(key);
    if (value instanceof Number) return ((Number) value).longValue();
    try {
      return Long.parseLong(String.valueOf(value));
    } catch (Exception e) {
      return 0;
    }
  }
}
