package app.velvotix.mobile;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The page's side of the doomscroll nudge: its settings, the apps it may watch, the next step and
 * running-task pushes, and the shown / acted counts. PtwNudgeService runs while the feature is on
 * and usage access is granted.
 */
@CapacitorPlugin(name = "PtwNudge")
public class PtwNudgePlugin extends Plugin {

  private NudgeStore store() {
    return new NudgeStore(getContext());
  }

  private JSObject status() {
    NudgeStore store = store();
    long now = System.currentTimeMillis();
    long today = NudgeStore.startOfTodayMs(now);
    JSObject o = new JSObject();
    o.put("enabled", store.isEnabled());
    o.put("usageAccess", PtwUsageStatsPlugin.isUsageAccessGranted(getContext()));
    o.put("thresholdMinutes", store.thresholdMinutes());
    o.put("cooldownMinutes", store.cooldownMinutes());
    o.put("maxPerDay", store.maxPerDay());
    // "HH:mm", left out when not set.
    o.put("quietStart", NudgeStore.formatMinuteOfDay(store.quietStartMinute()));
    o.put("quietEnd", NudgeStore.formatMinuteOfDay(store.quietEndMinute()));
    o.put("customWatched", store.hasCustomWatched());
    o.put("watched", new JSArray(store.watchedPackages()));
    o.put("snoozeUntil", store.snoozeUntil());
    o.put("lastNudgeAt", store.lastNudgeAt());
    o.put("shownToday", store.shownSince(today));
    o.put("actedToday", store.actedSince(today));
    o.put("shownTotal", store.shownTotal());
    o.put("actedTotal", store.actedTotal());
    return o;
  }

  /** Starts the monitor when the feature is on with usage access, else stops it. */
  private void syncService() {
    Context ctx = getContext();
    Intent i = new Intent(ctx, PtwNudgeService.class).setAction(PtwNudgeService.ACTION_SYNC);
    if (PtwNudgeService.shouldRun(ctx)) {
      try {
        ContextCompat.startForegroundService(ctx, i);
      } catch (Exception ignored) {
        // A denied background start leaves the monitor stopped; the next setEnabled retries.
      }
    } else {
      ctx.stopService(i);
    }
  }

  @PluginMethod
  public void getStatus(PluginCall call) {
    call.resolve(status());
  }

  @PluginMethod
  public void setEnabled(PluginCall call) {
    store().setEnabled(Boolean.TRUE.equals(call.getBoolean("enabled", false)));
    syncService();
    call.resolve(status());
  }

  /**
   * Any of thresholdMinutes, cooldownMinutes, maxPerDay, quietStart / quietEnd ("HH:mm" or
   * minutes; null or "" clears) and watched (package names); absent keys keep their values.
   */
  @PluginMethod
  public void setSettings(PluginCall call) {
    NudgeStore store = store();
    JSONObject data = call.getData();
    Integer threshold = call.getInt("thresholdMinutes");
    if (threshold != null) store.setThresholdMinutes(threshold);
    Integer cooldown = call.getInt("cooldownMinutes");
    if (cooldown != null) store.setCooldownMinutes(cooldown);
    Integer max = call.getInt("maxPerDay");
    if (max != null) store.setMaxPerDay(max);
    if (data.has("quietStart") || data.has("quietEnd")) {
      int start = data.has("quietStart")
          ? NudgeStore.parseMinuteOfDay(data.opt("quietStart")) : store.quietStartMinute();
      int end = data.has("quietEnd")
          ? NudgeStore.parseMinuteOfDay(data.opt("quietEnd")) : store.quietEndMinute();
      store.setQuiet(start, end);
    }
    JSONArray watched = call.getArray("watched");
    if (watched != null) {
      List<String> packages = new ArrayList<>();
      for (int i = 0; i < watched.length(); i++) packages.add(watched.optString(i));
      store.setWatchedPackages(packages);
    }
    call.resolve(status());
  }

  /** The apps the page may offer for watching, with whether each is watched now. */
  @PluginMethod
  public void getCandidates(PluginCall call) {
    Set<String> watched = store().watchedPackages();
    JSArray apps = new JSArray();
    for (NudgeStore.Candidate c : NudgeStore.candidates(getContext())) {
      JSObject o = new JSObject();
      o.put("packageName", c.packageName);
      o.put("appName", c.appName);
      o.put("category", c.category);
      o.put("defaultChecked", c.defaultChecked);
      o.put("watched", watched.contains(c.packageName));
      apps.put(o);
    }
    JSObject out = new JSObject();
    out.put("apps", apps);
    call.resolve(out);
  }

  /** The page's next step, named in the nudge while fresh. */
  @PluginMethod
  public void setNextTask(PluginCall call) {
    store().setNextTask(call.getString("name"), call.getInt("minutes", 0), call.getString("taskId"));
    call.resolve();
  }

  /** No nudge while a focus session runs. */
  @PluginMethod
  public void setTaskRunning(PluginCall call) {
    store().setTaskRunning(Boolean.TRUE.equals(call.getBoolean("running", false)));
    call.resolve();
  }
}
