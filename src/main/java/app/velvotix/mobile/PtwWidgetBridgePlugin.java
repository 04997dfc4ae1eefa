/*
 * Stores JSON pushed from the web layer in one private SharedPreferences file, where each payload
 * kind has a JSON key and a matching sync-time key, then asks the matching widget provider to
 * redraw. The three sync methods each follow the same path: validate or stamp the call data, write
 * both keys in one edit, request the widget update, and resolve. widgetStatus and getPendingRoute
 * only read state: the length of the widget id array per provider, and the route extras of the
 * launching intent.
 */
package app.velvotix.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets the PWA push the single current task, essential-app launcher tiles, and
 * the day's rows into native Android widget storage.
 */
@CapacitorPlugin(name = "PtwWidgetBridge")
public class PtwWidgetBridgePlugin extends Plugin {

    /**
     * Keys come in pairs: the JSON payload and the device time at which it was written.
     */
    static final String PREFS_NAME = "ptw_widgets";
    static final String KEY_CURRENT_TASK_JSON = "current_task_json";
    static final String KEY_CURRENT_TASK_SYNCED_AT = "current_task_synced_at";
    static final String KEY_ESSENTIAL_APPS_JSON = "essential_apps_json";
    static final String KEY_ESSENTIAL_APPS_SYNCED_AT = "essential_apps_synced_at";
    static final String KEY_DAILY_OVERVIEW_JSON = "daily_overview_json";
    static final String KEY_DAILY_OVERVIEW_SYNCED_AT = "daily_overview_synced_at";

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void syncCurrentTask(PluginCall call) {
        JSObject data = call.getData();
        // A caller-supplied "at" is kept, while the synced-at key always takes the device clock.
        if (!data.has("at")) {
            data.put("at", System.currentTimeMillis());
        }
        // apply() updates the in-memory preferences at once and writes the file in the background,
        // so the update request that follows reads the new value within this process.
        prefs().edit()
                .putString(KEY_CURRENT_TASK_JSON, data.toString())
                .putLong(KEY_CURRENT_TASK_SYNCED_AT, System.currentTimeMillis())
                .apply();
        CurrentTaskWidgetProvider.requestUpdate(getContext());
        call.resolve();
    }

    @PluginMethod
    public void syncEssentialApps(PluginCall call) {
        JSArray folders = call.getArray("folders");
        JSArray apps = call.getArray("apps");
        String raw;
        int count;
        // When both are sent, folders win. They are wrapped in a versioned object, while apps are
        // stored as a bare array. For example, 3 folders resolve with count 3 and the stored text
        // starts with a v of 2.
        if (folders != null) {
            JSONObject document = new JSONObject();
            try {
                document.put("v", 2);
                document.put("folders", folders);
                document.put("updatedAt", System.currentTimeMillis());
            } catch (Exception error) {
                // JSONObject.put declares a checked JSONException, so any failure here rejects the
                // call and nothing is written.
                call.reject("Could not store the launcher", error);
                return;
            }
            raw = document.toString();
            count = folders.length();
        } else if (apps != null) {
            raw = apps.toString();
            count = apps.length();
        } else {
            call.reject("folders or apps is required");
            return;
        }
        prefs().edit()
                .putString(KEY_ESSENTIAL_APPS_JSON, raw)
                .putLong(KEY_ESSENTIAL_APPS_SYNCED_AT, System.currentTimeMillis())
                .apply();
        EssentialAppsWidgetProvider.requestUpdate(getContext());
        JSObject result = new JSObject();
        result.put("count", count);
        call.resolve(result);
    }

    @PluginMethod
    public void syncDailyOverview(PluginCall call) {
        JSObject data = call.getData();
        // A "rows" value that is missing or not an array falls back to "tasks".
        JSONArray rows = data.optJSONArray("rows");
        if (rows == null) {
            rows = data.optJSONArray("tasks");
        }
        if (rows == null) {
            call.reject("rows (or tasks) array is required");
            return;
        }
        // One timestamp serves as both the default updatedAt and the synced-at key, so the two
        // match unless the caller sent updatedAt.
        long now = System.currentTimeMillis();
        if (!data.has("updatedAt")) {
            data.put("updatedAt", now);
        }
        // Stamp the sync day unless the caller already supplied one.
        if (!data.has("dayKey")) {
            data.put("dayKey", WidgetStore.todayKey());
        }
        prefs().edit()
                .putString(KEY_DAILY_OVERVIEW_JSON, data.toString())
                .putLong(KEY_DAILY_OVERVIEW_SYNCED_AT, now)
                .apply();
        DailyOverviewWidgetProvider.requestUpdate(getContext());
        // Refresh the current-task widget along with the board.
        CurrentTaskWidgetProvider.requestUpdate(getContext());
        JSObject result = new JSObject();
        result.put("ok", true);
        call.resolve(result);
    }

    @PluginMethod
    public void widgetStatus(PluginCall call) {
        JSObject result = new JSObject();
        result.put("currentTask", WidgetStore.ids(getContext(), CurrentTaskWidgetProvider.class).length);
        result.put("dailyOverview", WidgetStore.ids(getContext(), DailyOverviewWidgetProvider.class).length);
        result.put("essentialApps", WidgetStore.ids(getContext(), EssentialAppsWidgetProvider.class).length);
        call.resolve(result);
    }

    @PluginMethod
    public void getPendingRoute(PluginCall call) {
        JSObject out = new JSObject();
        // With no activity or intent, the call resolves with a null route and no taskId.
        if (getActivity() == null || getActivity().getIntent() == null) {
            out.put("route", (Object) null);
            call.resolve(out);
            return;
        }
        String route = getActivity().getIntent().getStringExtra("ptw_route");
        out.put("route", route);
        out.put("taskId", getActivity().getIntent().getStringExtra("ptw_task_id"));
        // taskId is returned even without a route, but the extras are cleared only when a route
        // exists. An intent that carries only ptw_task_id returns it on every call.
        if (route != null) {
            // Clear the extras once consumed so the same route isn't returned again.
            getActivity().getIntent().removeExtra("ptw_route");
            getActivity().getIntent().removeExtra("ptw_task_id");
        }
        call.resolve(out);
    }
}
