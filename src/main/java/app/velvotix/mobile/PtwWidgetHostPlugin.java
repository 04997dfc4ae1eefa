/*
 * Lays Android app widgets from other apps over the Capacitor screen and keeps each account's
 * widget positions as JSON in SharedPreferences. A widget is added in steps: allocate an id, bind
 * it (directly, or via the system bind screen and bindResult), then run the provider's configure
 * screen when it has one, and finally write the placement. addWidget does these steps for a plugin
 * call and ends in finishAdd. openPicker does them with no call and ends in finishAddNoCall; its
 * results come back through the static onPickerBindResult and onConfigureResult hooks.
 * renderAccount matches the views map to the shown account's placements, and hideNow hides the
 * layer and stops host updates.
 */
package app.velvotix.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// The embedded-widget host. Each widget is a native AppWidgetHost View sitting in a FrameLayout
// laid over the Capacitor WebView, positioned by a rect supplied (and updated) by the web layer.
//
// It is feature-flagged: every method except getStatus, setEnabled and hide rejects with DISABLED until
// the web layer calls setEnabled({enabled:true}). The flag lives in our SharedPreferences and is off by
// default.
//
// pendingCall is set before any startActivityForResult so the activity result callbacks can find it.
@CapacitorPlugin(name = "PtwWidgetHost")
public class PtwWidgetHostPlugin extends Plugin {

    /**
     * Host id passed to AppWidgetHost; every widget id allocated here belongs to this host, and
     * deleteHost in setEnabled releases all of them at once.
     */
    static final int HOST_ID = 1347901256;
    /**
     * Request codes checked by the static result hooks; those hooks compare only the request code,
     * so the two values must stay distinct.
     */
    static final int REQ_CONFIGURE = 20567;
    static final int REQ_PICKER_BIND = 20568;
    /**
     * SharedPreferences file holding the keys "enabled", "placements" and "pending".
     */
    static final String PREFS = "ptw_widget_host";
    /**
     * Static so the static result hooks can reach the live plugin instance; it is set in load()
     * and again by the instance that starts an activity for a result (a shell instance that is
     * forwarded to the home one also runs load()).
     */
    private static PtwWidgetHostPlugin self;

    /**
     * mgr and host are created in load(); every method that uses them assumes load() has already
     * run.
     */
    private AppWidgetManager mgr;
    private AppWidgetHost host;
    private FrameLayout layer;
    /**
     * Widget id to the host view currently attached to layer; it holds only views of the shown
     * account once renderAccount has run.
     */
    private final Map<Integer, AppWidgetHostView> views = new HashMap<>();
    /**
     * Null while the layer is hidden; finishAdd and setLayout re-render only when their account
     * equals this value.
     */
    private String shownAccount = null;
    /**
     * Tracks whether startListening has been called, so stopListening is only called after a
     * start.
     */
    private boolean listening = false;

    /**
     * Single slot for the call-based add; addWidget refuses a second add while it is set, and
     * pickerAdd does nothing.
     */
    private PluginCall pendingCall;
    private int pendingId = -1;
    private String pendingAccount = "default";
    /**
     * Rect in dp with keys x, y, w, h, or null for the default placement.
     */
    private JSONObject pendingRect;
    /**
     * Id waiting on the picker's bind screen; -1 when none.
     */
    private int pickerId = -1;
    private String pickerAccount = "default";

    @Override
    public void load() {
        self = this;
        mgr = AppWidgetManager.getInstance(getContext());
        host = new AppWidgetHost(getContext(), HOST_ID);
    }

    @Override
    protected void handleOnDestroy() {
        try {
            // Stops host updates only if renderAccount started them; errors while tearing down are
            // ignored.
            if (host != null && listening) host.stopListening();
        } catch (Exception ignored) {
        }
        listening = false;
    }

    private SharedPreferences sp() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private boolean flagOn() {
        return sp().getBoolean("enabled", false);
    }

    private static String acct(String a) {
        // Blank or null means "default", and other names are trimmed: " work " and "work" reach
        // the same placement list.
        return (a == null || a.trim().isEmpty()) ? "default" : a.trim();
    }

    // all accounts' placements: { account: [ {id,provider,x,y,w,h} ] }, dp units, top-left origin
    private JSONObject all() {
        try {
            // A stored value that does not parse reads as no placements, and the next saveAccount
            // overwrites it.
            return new JSONObject(sp().getString("placements", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private JSONArray forAccount(String account) {
        // A missing or non-array entry yields a fresh empty array, which is not stored until
        // saveAccount is called with it.
        JSONArray a = all().optJSONArray(account);
        return a != null ? a : new JSONArray();
    }

    private void saveAccount(String account, JSONArray arr) {
        // Rewrites the whole placements object so that other accounts' lists are kept; apply()
        // writes asynchronously.
        try {
            JSONObject placements = all();
            placements.put(account, arr);
            sp().edit().putString("placements", placements.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    private boolean gate(PluginCall call) {
        // Returns true to let the caller proceed; otherwise it rejects the call itself, so callers
        // just return on false.
        if (flagOn()) return true;
        JSObject o = new JSObject();
        o.put("enabled", false);
        o.put("reason", "Widgets are switched off. Call setEnabled({enabled:true}) after the person agrees.");
        call.reject("widgets are off", "DISABLED", o);
        return false;
    }

    // ---------------- status + flag ----------------

    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject o = new JSObject();
        o.put("available", true);
        o.put("enabled", flagOn());
        // Counts as shown only when the layer exists and is VISIBLE; hideNow sets GONE.
        o.put("shown", layer != null && layer.getVisibility() == View.VISIBLE);
        o.put("shownAccount", shownAccount);
        o.put("widgetCount", views.size());
        o.put("sdk", Build.VERSION.SDK_INT);
        call.resolve(o);
    }

    @PluginMethod
    public void setEnabled(PluginCall call) {
        // A missing or non-boolean value counts as false, so setEnabled({}) switches widgets off.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        sp().edit().putBoolean("enabled", enabled).apply();
        if (!enabled) {
            // switching off removes the overlay and releases every host id
            runUi(() -> hideNow());
            try {
                if (host != null) host.deleteHost();
            } catch (Exception ignored) {
            }
            // Empties placements for every account; the ids were already released by deleteHost.
            sp().edit().putString("placements", "{}").apply();
        }
        // Resolves with the new status instead of an empty result.
        getStatus(call);
    }

    // ---------------- providers ----------------

    @PluginMethod
    public void listProviders(PluginCall call) {
        if (!gate(call)) return;
        PackageManager pm = getContext().getPackageManager();
        // Sorting is done on a copy, ordered case-insensitively by label; labels are loaded again
        // on each comparison.
        List<AppWidgetProviderInfo> infos = new ArrayList<>(mgr.getInstalledProviders());
        Collections.sort(infos,
            (x, y) -> String.valueOf(x.loadLabel(pm)).compareToIgnoreCase(String.valueOf(y.loadLabel(pm))));
        JSArray out = new JSArray();
        for (AppWidgetProviderInfo p : infos) {
            JSObject o = new JSObject();
            // The "package/Class" string that addWidget expects back in its provider argument.
            o.put("provider", p.provider.flattenToString());
            o.put("package", p.provider.getPackageName());
            o.put("label", String.valueOf(p.loadLabel(pm)));
            o.put("minWidthDp", dpOf(p.minWidth));
            o.put("minHeightDp", dpOf(p.minHeight));
            o.put("resizable", p.resizeMode != AppWidgetProviderInfo.RESIZE_NONE);
            o.put("needsConfigure", p.configure != null);
            out.put(o);
        }
        JSObject r = new JSObject();
        r.put("providers", out);
        call.resolve(r);
    }

    private int dpOf(int px) {
        // Converts pixels to dp, rounding: 330 px at density 2.75 gives 120 dp.
        return Math.round(px / getContext().getResources().getDisplayMetrics().density);
    }

    // ---------------- widget lifecycle ----------------
    // addWidget allocates a host id, binds it (asking the person through the bind activity if the OS
    // requires it), opens the provider's own configure activity when it has one, and only then saves the
    // placement. `pending` state carries which id/account/rect the next result belongs to.

    @PluginMethod
    public void addWidget(PluginCall call) {
        if (!gate(call)) return;
        String provider = call.getString("provider");
        // A string with no "/" unflattens to null and is rejected below.
        ComponentName cn = provider == null ? null : ComponentName.unflattenFromString(provider);
        if (cn == null) {
            call.reject("provider is required (\"package/Class\" from listProviders)");
            return;
        }
        if (pendingCall != null) {
            call.reject("another widget is being added");
            return;
        }
        // Set before binding because afterBind and finishAdd read the account and rect from these
        // fields, not from the call.
        pendingAccount = acct(call.getString("account"));
        pendingRect = rectFrom(call.getData());
        // The id exists from here on; bindResult and onConfigureResult delete it when the person
        // declines binding or configuration.
        int id = host.allocateAppWidgetId();
        boolean ok;
        try {
            // True when this app may already bind the provider; false, or an exception, sends the
            // person to the system bind screen.
            ok = mgr.bindAppWidgetIdIfAllowed(id, cn);
        } catch (Exception e) {
            ok = false;
        }
        if (ok) {
            afterBind(call, id);
        } else {
            pendingCall = call;
            pendingId = id;
            // saveCall keeps the call alive so the bridge can hand it to bindResult after the
            // activity returns.
            getBridge().saveCall(call);
            Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, cn);
            startActivityForResult(call, i, "bindResult");
        }
    }

    @ActivityCallback
    private void bindResult(PluginCall call, ActivityResult result) {
        // Falls back to pendingCall when the bridge delivers no call; with neither, the result is
        // ignored.
        if (call == null) call = pendingCall;
        int id = pendingId;
        if (call == null) return;
        // On refusal the unbound id is freed and the pending slot cleared before rejecting.
        if (result.getResultCode() != Activity.RESULT_OK) {
            try {
                host.deleteAppWidgetId(id);
            } catch (Exception ignored) {
            }
            clearPending();
            call.reject("The person did not allow Plan To Win to show this widget", "NOT_ALLOWED");
            return;
        }
        afterBind(call, id);
    }

    private void afterBind(PluginCall call, int id) {
        // Info is looked up after binding, since only a bound id has provider info.
        AppWidgetProviderInfo info = mgr.getAppWidgetInfo(id);
        if (info != null && info.configure != null) {
            pendingCall = call;
            pendingId = id;
            getBridge().saveCall(call);
            // Persisted so onConfigureResult can still finish the add if pendingCall is gone by
            // the time the result arrives.
            savePending(id, pendingAccount, pendingRect);
            self = this;
            try {
                // The configure result comes back by request code through onConfigureResult, not
                // through an ActivityCallback; a successful launch returns here.
                host.startAppWidgetConfigureActivityForResult(getActivity(), id, 0, REQ_CONFIGURE, null);
                return;
            } catch (Exception e) {
                // fall through to adding unconfigured rather than losing the call
            }
        }
        // configured is true when no configure screen was needed, and false only when the provider
        // has one but it could not be launched.
        finishAdd(call, id, info == null || info.configure == null);
    }

    // Result of the provider's configure activity; returns true when the request code was ours.
    static boolean onConfigureResult(int requestCode, int resultCode) {
        // False tells the caller the result belongs to someone else; true means it was consumed
        // here.
        if (requestCode != REQ_CONFIGURE || self == null) return false;
        PluginCall call = self.pendingCall;
        int id = self.pendingId;
        if (call == null) {
            // no live call: finish or drop the widget from the saved pending state
            try {
                // Pending state written by savePending; it is removed before the widget is
                // finished or deleted, so a repeat result finds no id.
                JSONObject p = new JSONObject(self.sp().getString("pending", "{}"));
                int pid = p.optInt("id", -1);
                self.sp().edit().remove("pending").apply();
                if (pid >= 0) {
                    if (resultCode == Activity.RESULT_OK) {
                        self.finishAddNoCall(pid, p.optString("account", "default"),
                            p.optJSONObject("rect"));
                    } else {
                        self.host.deleteAppWidgetId(pid);
                    }
                }
            } catch (Exception ignored) {
            }
            return true;
        }
        // A cancelled configure frees the id and rejects; a successful one finishes with the live
        // pending account and rect.
        if (resultCode != Activity.RESULT_OK) {
            try {
                self.host.deleteAppWidgetId(id);
            } catch (Exception ignored) {
            }
            self.clearPending();
            call.reject("The widget was not set up", "CONFIGURE_CANCELLED");
            return true;
        }
        self.finishAdd(call, id, true);
        return true;
    }

    private void finishAdd(PluginCall call, int id, boolean configured) {
        AppWidgetProviderInfo info = mgr.getAppWidgetInfo(id);
        // Copied before clearPending nulls pendingRect; clearPending leaves pendingAccount as it
        // is.
        String account = pendingAccount;
        JSONObject rect = pendingRect;
        clearPending();
        try {
            JSONArray arr = forAccount(account);
            JSONObject w = new JSONObject().put("id", id)
                .put("provider", info == null ? "" : info.provider.flattenToString());
            if (rect != null) {
                w.put("x", rect.optDouble("x")).put("y", rect.optDouble("y"))
                    .put("w", rect.optDouble("w")).put("h", rect.optDouble("h"));
            } else {
                // default placement: top-left, the widget's declared minimum size, in dp
                w.put("x", 16).put("y", 120)
                    .put("w", info == null ? 250 : Math.max(110, dpOf(info.minWidth)))
                    .put("h", info == null ? 110 : Math.max(110, dpOf(info.minHeight)));
            }
            arr.put(w);
            saveAccount(account, arr);
            // Re-rendering only applies when this account is on screen; otherwise the new view is
            // created at the next show.
            runUi(() -> {
                if (account.equals(shownAccount)) renderAccount(account);
            });
            JSObject r = new JSObject();
            r.put("id", id);
            r.put("provider", info == null ? "" : info.provider.flattenToString());
            r.put("configured", configured);
            // The returned rect uses the stored keys w and h, unlike getLayout, which reports
            // width and height.
            r.put("rect", JSObject.fromJSONObject(w));
            call.resolve(r);
        } catch (Exception e) {
            // A failure here leaves the widget id allocated but unsaved; the pending slot is
            // already cleared.
            call.reject("could not save the widget");
        }
    }

    private void clearPending() {
        pendingCall = null;
        pendingId = -1;
        pendingRect = null;
        // Also drops the persisted pending entry, so onConfigureResult's no-call path cannot
        // finish this id later.
        sp().edit().remove("pending").apply();
    }

    // persisted so a configure result can still be finished when the call is no longer around
    private void savePending(int id, String account, JSONObject rect) {
        try {
            // Stored as {id, account, rect?}; a null rect is left out, and the finish step then
            // uses the default placement.
            JSONObject p = new JSONObject().put("id", id).put("account", account);
            if (rect != null) p.put("rect", rect);
            sp().edit().putString("pending", p.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    @PluginMethod
    public void removeWidget(PluginCall call) {
        if (!gate(call)) return;
        // getInt returns null for a missing id, so the call is rejected.
        Integer id = call.getInt("id");
        if (id == null) {
            call.reject("id is required");
            return;
        }
        try {
            // The id is removed from every account's list, not just one, since the call carries no
            // account.
            host.deleteAppWidgetId(id);
        } catch (Exception ignored) {
        }
        JSONObject placements = all();
        Iterator<String> keys = placements.keys();
        try {
            while (keys.hasNext()) {
                String k = keys.next();
                JSONArray arr = placements.getJSONArray(k);
                JSONArray kept = new JSONArray();
                for (int i = 0; i < arr.length(); i++) {
                    // Entries without an id read as 0 through optInt, so removing id 0 would also
                    // drop them.
                    if (arr.getJSONObject(i).optInt("id") != id) kept.put(arr.getJSONObject(i));
                }
                placements.put(k, kept);
            }
            sp().edit().putString("placements", placements.toString()).apply();
        } catch (Exception ignored) {
        }
        runUi(() -> {
            // The view is removed from the layer only if it is currently rendered, which happens
            // only for the shown account.
            View v = views.remove(id);
            if (v != null && layer != null) layer.removeView(v);
        });
        call.resolve();
    }

    @PluginMethod
    public void getLayout(PluginCall call) {
        if (!gate(call)) return;
        String account = acct(call.getString("account"));
        JSArray out = new JSArray();
        PackageManager pm = getContext().getPackageManager();
        JSONArray arr = forAccount(account);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject w = arr.optJSONObject(i);
            if (w == null) continue;
            JSObject o = new JSObject();
            o.put("id", w.optInt("id"));
            o.put("provider", w.optString("provider"));
            // The label is read live from the bound id and is empty once the provider is gone.
            AppWidgetProviderInfo info = mgr.getAppWidgetInfo(w.optInt("id"));
            o.put("label", info == null ? "" : String.valueOf(info.loadLabel(pm)));
            o.put("x", w.optDouble("x"));
            o.put("y", w.optDouble("y"));
            o.put("width", w.optDouble("w"));
            o.put("height", w.optDouble("h"));
            out.put(o);
        }
        JSObject r = new JSObject();
        r.put("widgets", out);
        call.resolve(r);
    }

    @PluginMethod
    public void setLayout(PluginCall call) {
        if (!gate(call)) return;
        String account = acct(call.getString("account"));
        // Updates are matched to existing entries by id; unknown ids are ignored, and nothing is
        // added or removed.
        JSONArray widgets = call.getArray("widgets");
        if (widgets == null) {
            call.reject("widgets is required");
            return;
        }
        try {
            JSONArray arr = forAccount(account);
            for (int i = 0; i < widgets.length(); i++) {
                JSONObject u = widgets.optJSONObject(i);
                if (u == null) continue;
                for (int j = 0; j < arr.length(); j++) {
                    JSONObject w = arr.getJSONObject(j);
                    // An update with no id uses -1; each coordinate it leaves out keeps its stored
                    // value, and width and height map to w and h.
                    if (w.optInt("id") == u.optInt("id", -1)) {
                        w.put("x", u.optDouble("x", w.optDouble("x")))
                            .put("y", u.optDouble("y", w.optDouble("y")))
                            .put("w", u.optDouble("width", w.optDouble("w")))
                            .put("h", u.optDouble("height", w.optDouble("h")));
                    }
                }
            }
            saveAccount(account, arr);
        } catch (Exception ignored) {
        }
        // A layout change becomes visible immediately only for the account on screen.
        runUi(() -> {
            if (account.equals(shownAccount)) renderAccount(account);
        });
        call.resolve();
    }

    // ---------------- the layer: show / hide ----------------

    @PluginMethod
    public void show(PluginCall call) {
        if (!gate(call)) return;
        String account = acct(call.getString("account"));
        // Resolves only after rendering on the UI thread; with no activity, runUi drops the
        // runnable.
        runUi(() -> {
            renderAccount(account);
            call.resolve();
        });
    }

    @PluginMethod
    public void hide(PluginCall call) {
        // Not gated, so the layer can be hidden even after widgets are switched off.
        runUi(() -> {
            hideNow();
            call.resolve();
        });
    }

    // ---------------- the picker ----------------
    // Shows our own list of the installed providers and adds the chosen one without a plugin call;
    // the call resolves as soon as the list is opened.

    @PluginMethod
    public void openPicker(PluginCall call) {
        if (!gate(call)) return;
        String account = acct(call.getString("account"));
        Activity act = getActivity();
        if (act == null) {
            call.reject("no activity");
            return;
        }
        PackageManager pm = getContext().getPackageManager();
        List<AppWidgetProviderInfo> infos = new ArrayList<>(mgr.getInstalledProviders());
        Collections.sort(infos,
            (x, y) -> String.valueOf(x.loadLabel(pm)).compareToIgnoreCase(String.valueOf(y.loadLabel(pm))));
        CharSequence[] names = new CharSequence[infos.size()];
        for (int i = 0; i < infos.size(); i++) {
            // Each entry shows the label and the package, so providers with the same label can be
            // told apart.
            names[i] = infos.get(i).loadLabel(pm) + "  (" + infos.get(i).provider.getPackageName() + ")";
        }
        act.runOnUiThread(() -> new AlertDialog.Builder(act)
            .setTitle("Add a widget")
            .setItems(names, (d, which) -> pickerAdd(infos.get(which).provider, account))
            .setNegativeButton("Cancel", null)
            .show());
        // Resolves as soon as the dialog is posted; the chosen widget appears later through
        // renderAccount.
        call.resolve();
    }

    private void pickerAdd(ComponentName cn, String account) {
        // A picker choice made while a call-based add is pending is silently dropped.
        if (pendingCall != null) return;
        pendingAccount = account;
        // Shares pendingAccount with addWidget; a null rect gives the default placement.
        pendingRect = null;
        int id = host.allocateAppWidgetId();
        boolean ok;
        try {
            ok = mgr.bindAppWidgetIdIfAllowed(id, cn);
        } catch (Exception e) {
            ok = false;
        }
        if (ok) {
            pickerAfterBind(id, account);
            return;
        }
        // bind dialog has no call to return to; remember the id so onPickerBindResult can finish it
        Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, cn);
        // Only one picker bind can be in flight; a newer one overwrites this id.
        pickerId = id;
        pickerAccount = account;
        self = this;
        try {
            // Started on the activity directly with REQ_PICKER_BIND, so the result arrives through
            // onPickerBindResult rather than the bridge.
            getActivity().startActivityForResult(i, REQ_PICKER_BIND);
        } catch (Exception e) {
            host.deleteAppWidgetId(id);
        }
    }

    static boolean onPickerBindResult(int requestCode, int resultCode) {
        if (requestCode != REQ_PICKER_BIND || self == null) return false;
        int id = self.pickerId;
        String account = self.pickerAccount;
        // Cleared before finishing so that a repeated result does not reuse the id.
        self.pickerId = -1;
        if (resultCode == Activity.RESULT_OK) {
            self.pickerAfterBind(id, account);
        } else {
            try {
                self.host.deleteAppWidgetId(id);
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    // As afterBind: a provider's configure activity runs first, and onConfigureResult finishes the
    // add from the saved pending state.
    private void pickerAfterBind(int id, String account) {
        AppWidgetProviderInfo info = mgr.getAppWidgetInfo(id);
        if (info != null && info.configure != null) {
            // The rect is always null here; onConfigureResult's no-call path reads this entry once
            // pendingCall is null.
            savePending(id, account, null);
            self = this;
            try {
                host.startAppWidgetConfigureActivityForResult(getActivity(), id, 0, REQ_CONFIGURE, null);
                return;
            } catch (Exception e) {
                // fall through to adding unconfigured
            }
        }
        finishAddNoCall(id, account, null);
    }

    /**
     * Same placement rule as finishAdd but with nothing to resolve; save errors are dropped
     * silently.
     */
    private void finishAddNoCall(int id, String account, JSONObject rect) {
        AppWidgetProviderInfo info = mgr.getAppWidgetInfo(id);
        try {
            JSONArray arr = forAccount(account);
            JSONObject w = new JSONObject().put("id", id)
                .put("provider", info == null ? "" : info.provider.flattenToString());
            if (rect != null) {
                w.put("x", rect.optDouble("x")).put("y", rect.optDouble("y"))
                    .put("w", rect.optDouble("w")).put("h", rect.optDouble("h"));
            } else {
                w.put("x", 16).put("y", 120)
                    .put("w", info == null ? 250 : Math.max(110, dpOf(info.minWidth)))
                    .put("h", info == null ? 110 : Math.max(110, dpOf(info.minHeight)));
            }
            arr.put(w);
            saveAccount(account, arr);
        } catch (Exception ignored) {
        }
        // Renders the account unconditionally, which shows the layer and makes this account the
        // shown one.
        runUi(() -> renderAccount(account));
    }

    // ---------------- rendering ----------------

    private void runUi(Runnable r) {
        Activity act = getActivity();
        if (act == null) return;
        // Runs inline on the main thread so callers on it see the change synchronously; other
        // threads post it to the activity.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else act.runOnUiThread(r);
    }

    private void ensureLayer() {
        // An existing layer is reused while it is still attached; a detached one, for example
        // after the activity is recreated, is replaced.
        if (layer != null && layer.getParent() != null) return;
        Activity act = getActivity();
        if (act == null) return;
        // The layer is appended last to the content FrameLayout, so it draws above the WebView.
        ViewGroup content = act.findViewById(android.R.id.content);
        // Views of a detached layer stay with it; renderAccount makes them anew in this one.
        views.clear();
        layer = new FrameLayout(act);
        layer.setBackgroundColor(Color.TRANSPARENT);
        // Keeps the empty parts of the layer from taking touches, so they reach the WebView;
        // widget views still get their own.
        layer.setClickable(false);
        layer.setTag("ptw-widget-layer");
        content.addView(layer, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void renderAccount(String account) {
        ensureLayer();
        if (layer == null) return;
        Activity act = getActivity();
        try {
            if (!listening) {
                // Hosted views only receive provider updates once the host is listening.
                host.startListening();
                listening = true;
            }
        } catch (Exception ignored) {
        }
        shownAccount = account;
        layer.setVisibility(View.VISIBLE);
        float density = getContext().getResources().getDisplayMetrics().density;
        JSONArray arr = forAccount(account);
        // Collects ids still placed for this account; any other view in views is removed after the
        // loop.
        Set<Integer> alive = new HashSet<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject w = arr.optJSONObject(i);
            if (w == null) continue;
            int id = w.optInt("id");
            alive.add(id);
            // Existing views are reused and only repositioned, which keeps widget state across
            // layout changes.
            AppWidgetHostView v = views.get(id);
            if (v == null) {
                AppWidgetProviderInfo info = mgr.getAppWidgetInfo(id);
                if (info == null) continue; // provider uninstalled, id kept until the person removes it
                v = host.createView(act, id, info);
                views.put(id, v);
                layer.addView(v);
            }
            // Stored dp values are converted to pixels: a w of 180 at density 2.5 gives 450 px; a
            // missing w and h fall back to 200 by 100.
            int wPx = Math.round((float) w.optDouble("w", 200) * density);
            int hPx = Math.round((float) w.optDouble("h", 100) * density);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(wPx, hPx);
            lp.leftMargin = Math.round((float) w.optDouble("x", 0) * density);
            lp.topMargin = Math.round((float) w.optDouble("y", 0) * density);
            v.setLayoutParams(lp);
            try {
                // Tells the provider its size in dp, using the same value as minimum and maximum.
                v.updateAppWidgetSize(null, (int) w.optDouble("w", 200), (int) w.optDouble("h", 100),
                    (int) w.optDouble("w", 200), (int) w.optDouble("h", 100));
            } catch (Exception ignored) {
            }
        }
        // drop views the shown account's placements no longer reference
        List<Integer> stale = new ArrayList<>();
        // Stale ids are collected first because removing from views while iterating its keySet
        // would fail.
        for (Integer id : views.keySet()) {
            if (!alive.contains(id)) stale.add(id);
        }
        for (Integer id : stale) {
            View v = views.remove(id);
            if (v != null) layer.removeView(v);
        }
    }

    private void hideNow() {
        // GONE keeps the views attached and in the map, so a later show reuses them.
        if (layer != null) layer.setVisibility(View.GONE);
        shownAccount = null;
        try {
            // Stops provider updates while nothing is on screen; renderAccount starts them again.
            if (host != null && listening) host.stopListening();
        } catch (Exception ignored) {
        }
        listening = false;
    }

    // the web layer passes {x,y,width,height}; the placement rect stores them as x,y,w,h
    private static JSONObject rectFrom(JSONObject data) {
        // All four keys are required; with any missing, the caller uses the default placement.
        if (data == null || !data.has("x") || !data.has("y") || !data.has("width") || !data.has("height")) {
            return null;
        }
        try {
            // A non-numeric value reads as NaN, which JSONObject.put rejects, so such input also
            // falls back to null and the default placement.
            return new JSONObject().put("x", data.optDouble("x")).put("y", data.optDouble("y"))
                .put("w", data.optDouble("width")).put("h", data.optDouble("height"));
        } catch (Exception e) {
            return null;
        }
    }
}
