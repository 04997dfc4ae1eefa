package app.velvotix.mobile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * Live-update bridge. Exposes the live-update status, checks for new web bundles, applies a
 * pending bundle, and reverts a trial bundle whose boot is not confirmed healthy within the
 * watchdog.
 */
@CapacitorPlugin(name = "PtwLiveUpdate")
public class PtwLiveUpdatePlugin extends Plugin {

    private final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
    private final Runnable watchdog = this::onWatchdog;
    /**
     * Per plugin instance, so each new instance starts a new session.
     */
    private boolean firstResume = true;

    @Override
    public void load() {
        // A trial bundle must confirm a healthy boot via notifyReady before the watchdog fires.
        if (PtwLiveUpdate.isTrial(getContext())) startWatchdog();
    }

    @Override
    protected void handleOnResume() {
        // Checks on every resume and forwards the result to the web layer; only the first
        // resume of the session passes `true` (when live updates are enabled).
        boolean firstOfSession = firstResume;
        firstResume = false;
        // Forced only on the first resume and only when live updates are enabled. Later resumes
        // pass false.
        PtwLiveUpdate.checkAsync(getContext(), firstOfSession && PtwLiveUpdate.enabled(),
                this::emitResult);
    }

    private void emitResult(JSONObject status) {
        try {
            JSObject out = JSObject.fromJSONObject(status);
            notifyListeners("updateResult", out);
            // updateResult fires on every check. updateReady fires as well when a bundle is
            // pending.
            if (status.has("pending")) notifyListeners("updateReady", out);
        } catch (Exception ignored) {}
    }

    // (Re)arms the 45 s revert watchdog.
    private void startWatchdog() {
        // Removing first makes re-arming restart the 45 s window instead of queuing a second
        // revert.
        main.removeCallbacks(watchdog);
        main.postDelayed(watchdog, PtwLiveUpdate.WATCHDOG_MS);
    }

    private void onWatchdog() {
        // Never revert while the activity was launched for an alarm.
        if (getActivity() != null && PtwLiveUpdate.isAlarmLaunch(getActivity().getIntent())) return;
        String asset = PtwLiveUpdate.revertTrial(getContext(), "no health ping within 45s");
        // A null path means nothing was reverted, so the WebView is left alone.
        if (asset != null) serve(asset);
    }

    // Points the WebView at a bundle path, or back at the bundled `public` assets when the path
    // is empty. Must run on the main thread.
    private void serve(String asset) {
        com.getcapacitor.Bridge bridge = getBridge();
        if (bridge == null) return;
        // The empty string stands for the bundled "public" assets.
        if (asset.isEmpty()) {
            bridge.setServerAssetPath("public");
        } else {
            bridge.setServerBasePath(asset);
        }
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(toJSObject(PtwLiveUpdate.status(getContext())));
    }

    // The web layer confirms a healthy boot; the revert watchdog is cleared when a trial was
    // running.
    @PluginMethod
    public void notifyReady(PluginCall call) {
        // Read before confirmHealthy so the watchdog is cleared only if a trial was live when the
        // ping arrived.
        boolean pingedTrial = PtwLiveUpdate.isTrial(getContext());
        JSONObject status = PtwLiveUpdate.confirmHealthy(getContext());
        if (pingedTrial) main.removeCallbacks(watchdog);
        call.resolve(toJSObject(status));
    }

    // Explicit check: notifies listeners and resolves with the result.
    @PluginMethod
    public void checkNow(PluginCall call) {
        PtwLiveUpdate.checkAsync(getContext(), true, status -> {
            emitResult(status);
            call.resolve(toJSObject(status));
        });
    }

    // Promotes the pending bundle and reloads onto it. Rejects when nothing is pending.
    @PluginMethod
    public void applyPending(PluginCall call) {
        // Refused while the activity was launched for an alarm.
        if (getActivity() != null && PtwLiveUpdate.isAlarmLaunch(getActivity().getIntent())) {
            call.reject("alarm is up");
            return;
        }
        if (PtwLiveUpdate.shouldLeaveServingBundle(getContext())) {
            // Switch back to the bundled assets.
            call.resolve(toJSObject(PtwLiveUpdate.status(getContext())));
            // Posted, so the switch runs on the main thread after the call has resolved.
            main.post(() -> serve(""));
            return;
        }
        String asset = PtwLiveUpdate.promotePending(getContext());
        if (asset == null) {
            call.reject("nothing pending");
            return;
        }
        // Resolve BEFORE reloading so the caller gets the status before the page changes.
        call.resolve(toJSObject(PtwLiveUpdate.status(getContext())));
        // A fresh watchdog guards the trial load of the promoted bundle.
        main.post(() -> {
            // Armed before serving, so the promoted bundle's boot is covered from its very start.
            startWatchdog();
            serve(asset);
        });
    }

    private static JSObject toJSObject(JSONObject o) {
        try {
            return JSObject.fromJSONObject(o);
        } catch (Exception e) {
            // A status that fails to convert resolves as an empty object rather than failing the
            // call.
            return new JSObject();
        }
    }
}
