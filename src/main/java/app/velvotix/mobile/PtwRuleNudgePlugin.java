package app.velvotix.mobile;

import android.content.Context;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * The page's side of the rule-based nudges: schedule and cancel rules, the master switch, the
 * sleep window, and the stored results. Each new result is also pushed as a "result" event.
 */
@CapacitorPlugin(name = "PtwRuleNudge")
public class PtwRuleNudgePlugin extends Plugin {

    /** Set in load, cleared in handleOnDestroy; emit reaches the page only through it. */
    private static volatile PtwRuleNudgePlugin live;

    @Override
    public void load() {
        live = this;
        RuleNudgeController.ensureChannels(getContext());
    }

    @Override
    protected void handleOnDestroy() {
        if (live == this) live = null;
    }

    /** Called by RuleNudgeController.result for every stored result; nothing without a live page. */
    static void emit(JSONObject event) {
        PtwRuleNudgePlugin plugin = live;
        if (plugin == null) return;
        try {
            plugin.notifyListeners("result", JSObject.fromJSONObject(event));
        } catch (Exception ignored) {}
    }

    private JSObject statusJson() {
        Context ctx = getContext();
        RuleNudgeStore store = new RuleNudgeStore(ctx);
        JSObject o = new JSObject();
        JSArray rules = new JSArray();
        for (JSONObject r : store.list()) rules.put(r);
        o.put("rules", rules);
        o.put("level3Count", RuleNudgeController.level3Count(ctx));
        o.put("nextAt", RuleNudgeController.nextAt(ctx));
        o.put("enabled", store.enabled());
        JSObject sleep = new JSObject();
        sleep.put("enabled", store.sleepEnabled());
        sleep.put("startMin", store.sleepStart());
        sleep.put("endMin", store.sleepEnd());
        o.put("sleep", sleep);
        o.put("exactAlarmAllowed", PtwWakeAlarmPlugin.exactAlarmAllowed(ctx));
        o.put("fullScreenIntentAllowed", PtwWakeAlarmPlugin.fullScreenIntentAllowed(ctx));
        return o;
    }

    @PluginMethod
    public void getStatus(PluginCall call) { call.resolve(statusJson()); }

    /**
     * The call's data is the rule: { id, level, title, body, snoozeMin, maxSnoozes, route, taskId,
     * when: { atMs } | { daily: { hour, minute, days } } }. A refusal resolves ok false with the
     * controller's reason code.
     */
    @PluginMethod
    public void schedule(PluginCall call) {
        String reason = RuleNudgeController.schedule(getContext(), call.getData());
        JSObject o = statusJson();
        o.put("ok", reason == null);
        if (reason != null) o.put("reason", reason);
        call.resolve(o);
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        String id = call.getString("id");
        if (id == null || id.isEmpty()) {
            call.reject("id required");
            return;
        }
        RuleNudgeController.cancel(getContext(), id);
        call.resolve(statusJson());
    }

    @PluginMethod
    public void cancelAll(PluginCall call) {
        RuleNudgeController.cancelAll(getContext());
        call.resolve(statusJson());
    }

    /** The master switch. While off, fires are neither shown nor recorded. */
    @PluginMethod
    public void setEnabled(PluginCall call) {
        new RuleNudgeStore(getContext()).setEnabled(Boolean.TRUE.equals(call.getBoolean("enabled", true)));
        call.resolve(statusJson());
    }

    /** { enabled, startMin, endMin } in minutes since midnight; an absent field keeps its value. */
    @PluginMethod
    public void setSleep(PluginCall call) {
        RuleNudgeStore store = new RuleNudgeStore(getContext());
        store.setSleep(Boolean.TRUE.equals(call.getBoolean("enabled", store.sleepEnabled())),
                call.getInt("startMin", store.sleepStart()), call.getInt("endMin", store.sleepEnd()));
        call.resolve(statusJson());
    }

    /** The stored results, oldest first, each with its seq. */
    @PluginMethod
    public void getResults(PluginCall call) {
        JSObject o = new JSObject();
        o.put("results", new RuleNudgeStore(getContext()).results());
        call.resolve(o);
    }

    /** Removes and returns the results up to upToSeq (all when absent or negative). */
    @PluginMethod
    public void drainResults(PluginCall call) {
        JSObject o = new JSObject();
        o.put("results", new RuleNudgeStore(getContext()).drain(call.getData().optLong("upToSeq", -1)));
        call.resolve(o);
    }
}
