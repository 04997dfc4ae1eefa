package app.velvotix.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Single-activity shell. Weak references in LIVE keep destroyed instances collectable, and every
 * access to LIVE holds the MainActivity.class lock.
 */
public class MainActivity extends BridgeActivity {
    // --- Instance + lifecycle bookkeeping -
    static final String APP_HOST = "app.taskshell.example";
    /** Marks an intent forwarded to the live home instance. */
    static final String EXTRA_FORWARDED = "ptw_forwarded_home";
    /** Two unhandled backs inside this window leave the app. */
    static final long BACK_EXIT_WINDOW_MS = 2000L;
    /** Asks the page to handle back, falling back to history. */
    static final String BACK_JS = "(function(){try{if(typeof window.ptwNativeBack==='function'){return window.ptwNativeBack()===true?'handled':'unhandled';}}catch(e){return 'error';}try{if(history.state!==null&&history.length>1){history.back();return 'history';}}catch(e){}return 'none';})()";
    /** Reports 'ready' once the page's screens are initialized. */
    static final String READY_JS = "(function(){try{return (typeof showScreen==='function'&&!!document.querySelector('.screen'))?'ready':'wait';}catch(e){return 'wait';}})()";
    /** Activities alive in this process (stale entries pruned on use). */
    static final List<WeakReference<MainActivity>> LIVE = new ArrayList<>();
    /** Play Store installer package. */
    static final String PLAY_INSTALLER = "com.android.vending";
    /** Log tag for renderer-death events. */
    static final String RENDER_TAG = "PtwRenderGone";

    /** home-vs-normal role computed in onCreate. */
    boolean homeInstance;

    /** Budget for reloads after the renderer dies. */
    static final RenderGoneGuard RENDER_GUARD = new RenderGoneGuard();

    /**
     * Zero means no exit is armed. Otherwise it holds the elapsedRealtime of the last unhandled
     * back.
     */
    private long lastUnhandledBackAt;

    /** @return the live home instance, or null. */
    static MainActivity liveHomeInstance() {
        // Same lock as keepOnlyThisInstance and onDestroy. This loop skips cleared references but
        // does not prune them.
        synchronized (MainActivity.class) {
            for (WeakReference<MainActivity> ref : LIVE) {
                MainActivity live = ref.get();
                if (live != null && live.homeInstance && !live.isFinishing() && !live.isDestroyed()) {
                    return live;
                }
            }
            return null;
        }
    }

    /** @return whether the intent was forwarded to the live home instance. */
    private boolean forwardToHomeIfAlive(Intent intent) {
        // This runs before keepOnlyThisInstance adds this activity to LIVE, so liveHomeInstance()
        // can never return this instance.
        try {
            String route = intent == null ? null : intent.getStringExtra("ptw_route");
            if (!LauncherRules.shouldForwardToHome(
                    homeInstance, PtwAppsPlugin.isDefaultHome(this), liveHomeInstance() != null,
                    intent == null ? null : intent.getAction(), route)) {
                return false;
            }
            // Copying the extras carries ptw_route and the other extras to the home instance.
            // EXTRA_FORWARDED marks the copy as forwarded.
            Intent forward = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .setPackage(getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.getExtras() != null) {
                forward.putExtras(intent.getExtras());
            }
            forward.putExtra(EXTRA_FORWARDED, true);
            startActivity(forward);
            // super.onCreate() still passes getIntent() to onNewIntent (BridgeActivity.load); an
            // empty intent keeps this finishing instance from acting on extras the home one gets.
            setIntent(new Intent());
            return true;
        } catch (Throwable th) {
            // Any failure returns false, so the intent is handled by this new instance instead.
            Log.w("PtwLauncher", "forward to the home instance failed; opening here", th);
            return false;
        }
    }

    /** Finish every other live instance running in another task. */
    private void keepOnlyThisInstance() {
        // Instances in this same task are kept. Only instances in other tasks are finished, and
        // this activity is registered after the sweep.
        synchronized (MainActivity.class) {
            Iterator<WeakReference<MainActivity>> it = LIVE.iterator();
            while (it.hasNext()) {
                MainActivity live = it.next().get();
                if (live == null || live.isDestroyed()) {
                    it.remove();
                } else if (live != this && !live.isFinishing() && live.getTaskId() != getTaskId()) {
                    try {
                        live.finishAndRemoveTask();
                    } catch (Throwable ignored) {
                    }
                }
            }
            LIVE.add(new WeakReference<>(this));
        }
    }

    /** A launcher context is the home role or the app being the default home. */
    boolean launcherContext() {
        return homeInstance || PtwAppsPlugin.isDefaultHome(this);
    }

    /** Evaluate JS in the WebView without caring about the outcome. */
    private void evalQuietly(String js) {
        try {
            WebView wv = getBridge() == null ? null : getBridge().getWebView();
            if (wv != null) {
                wv.evaluateJavascript(js, null);
            }
        } catch (Throwable ignored) {
        }
    }

    /** True once a poll observed the page fully initialized. */
    private boolean pageReady;

    /** When the current readiness watch started. */
    private long readySince;

    private LauncherFallback fallback;

    /** Retry triggered from the fallback button. */
    void retryFromFallback() {
        // Resetting the budget first gives the recreated instance a full set of render-gone
        // reloads.
        RENDER_GUARD.reset();
        recreate();
    }

    /** @return the lazily-built recovery surface. */
    LauncherFallback fallback() {
        // Built once and reused, so the isShowing checks in pollReady always refer to the same
        // surface.
        if (fallback == null) {
            fallback = new LauncherFallback(this, this::retryFromFallback);
        }
        return fallback;
    }

    private final Handler readyHandler =
            new Handler(Looper.getMainLooper());

    /** Start polling for page readiness; call once the WebView exists. */
    private void startReadyWatch() {
        // Restarts the watch. Readiness and elapsed time are measured from this call.
        readySince = SystemClock.elapsedRealtime();
        pageReady = false;
        WebView wv = getBridge() == null ? null : getBridge().getWebView();
        if (wv == null) {
            fallback().show("no WebView");
            return;
        }
        // The first poll runs 1.5 s after setup.
        readyHandler.postDelayed(this::pollReady, 1500);
    }

    private void pollReady() {
        // A poll that finds the page ready ends the loop without scheduling another.
        if (isFinishing() || isDestroyed() || pageReady) {
            return;
        }
        WebView wv = getBridge() == null ? null : getBridge().getWebView();
        if (wv == null) {
            fallback().show("WebView gone");
            return;
        }
        try {
            // The callback runs later on the main thread. So the pageReady check below sees the
            // previous poll's result, never this one's.
            wv.evaluateJavascript(READY_JS, value -> {
                // The value arrives JSON-quoted. "\"ready\"" matches, while "\"wait\"" does not.
                if (value != null && value.contains("ready")) {
                    pageReady = true;
                    // A late-loading page hides a surface a previous tick
                    // showed; resolve the race in favor of real content.
                    if (fallback != null && fallback.isShowing()) {
                        fallback.hide();
                    }
                }
            });
        } catch (Throwable ignored) {
        }
        long elapsed = SystemClock.elapsedRealtime() - readySince;
        // Only the launcher context gets the cover.
        if (LauncherRules.showFallback(false, pageReady, elapsed) && launcherContext()
                && (fallback == null || !fallback.isShowing())) {
            fallback().show("page not ready after " + elapsed + " ms");
        }
        // Keep polling at a relaxed cadence: a page that was shown late must
        // still hide the fallback if it recovers.
        readyHandler.postDelayed(this::pollReady, elapsed >= LauncherRules.READY_TIMEOUT_MS ? 3000 : 1500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate(), which initializes the bridge.
        registerPlugin(PtwWidgetBridgePlugin.class);
        registerPlugin(PtwUsageStatsPlugin.class);
        registerPlugin(PtwTaskNotificationPlugin.class);
        registerPlugin(PtwNudgePlugin.class);
        registerPlugin(PtwWakeAlarmPlugin.class);
        registerPlugin(PtwHealthPlugin.class);
        registerPlugin(PtwLiveUpdatePlugin.class);
        registerPlugin(PtwTaskReminderPlugin.class);
        registerPlugin(PtwDistributionPlugin.class);
        registerPlugin(PtwAppsPlugin.class);
        registerPlugin(PtwSharePlugin.class);
        registerPlugin(PtwMediaSavePlugin.class);
        registerPlugin(PtwSpeechPlugin.class);
        registerPlugin(PtwNotifyBriefPlugin.class);
        registerPlugin(PtwUsageInsightsPlugin.class);
        registerPlugin(PtwRuleNudgePlugin.class);
        registerPlugin(PtwWidgetHostPlugin.class);
        registerPlugin(PtwAmbientPlugin.class);
        // Before super.onCreate(): if boot preparation fails, clear the
        // server path so the bridge boots the built-in assets.
        try {
            PtwLiveUpdate.prepareBoot(this, getIntent());
        } catch (Throwable blocked) {
            Log.e("PtwLiveUpdate", "prepareBoot failed, using built-in", blocked);
            // commit(), not apply(), writes the empty path synchronously, before super.onCreate()
            // reads it.
            getSharedPreferences("CapWebViewSettings", MODE_PRIVATE)
                    .edit().putString("serverBasePath", "").commit();
        }
        // This may rewrite the intent. It adds ptw_route/ptw_task_id for task links, or resets
        // action and data after a browser handoff. The home check below therefore sees the
        // rewritten intent.
        boolean deepLink = handleAppLink(getIntent());
        // A cold start may carry an external ACTION_SEND; consume it before
        // super.onCreate() like the App Links VIEW above.
        PtwSharePlugin.deliver(this, getIntent());
        // Must be set before forwardToHomeIfAlive, which reads homeInstance.
        homeInstance = isHomeIntent(getIntent());
        boolean forwarded = !deepLink
                && forwardToHomeIfAlive(getIntent());
        super.onCreate(savedInstanceState);
        if (deepLink) {
            // The link was handed to a browser.
            finish();
            return;
        }
        if (forwarded) {
            // The live home instance takes over; skip the setup below.
            finishAndRemoveTask();
            return;
        }
        // Keep a single live instance across tasks.
        keepOnlyThisInstance();
        installChromeClient();
        watchRenderProcess();
        setupBackHandling();
        startReadyWatch();
        PtwWidgetWorker.ensureScheduled(this);
        handleNudgeStartIntent(getIntent());
        handleTaskReminderIntent(getIntent());
        handleRuleNudgeIntent(getIntent());
        applyWakeAlarmLockScreenMode(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        boolean deepLink = handleAppLink(intent);
        PtwSharePlugin.deliver(this, intent);
        super.onNewIntent(intent);
        // After a browser handoff, getIntent() keeps the previous intent.
        if (!deepLink) {
            setIntent(intent);
            handleNudgeStartIntent(intent);
            handleTaskReminderIntent(intent);
            handleRuleNudgeIntent(intent);
            applyWakeAlarmLockScreenMode(intent);
            // A HOME press while the shell is already running lets the page
            // reset to its home screen.
            if (LauncherRules.homePressResetsPage(isHomeIntent(intent),
                    intent.getStringExtra("ptw_route"))) {
                // Clears any armed back-to-exit window.
                lastUnhandledBackAt = 0;
                evalQuietly("(function(){try{return typeof window.ptwNativeHome==='function'?String(window.ptwNativeHome()):'none';}catch(e){return 'error';}})()");
            }
        }
    }

    /** Role check delegated to LauncherRules. */
    static boolean isHomeIntent(Intent intent) {
        if (intent == null) return false;
        return LauncherRules.isHomeIntent(intent.getAction(),
                intent.getCategories(),
                intent.getData() != null || intent.getType() != null);
    }

    @Override
    public void onDestroy() {
        // Stops the readiness poll, which would otherwise keep re-posting itself after destroy.
        readyHandler.removeCallbacksAndMessages(null);
        synchronized (MainActivity.class) {
            Iterator<WeakReference<MainActivity>> it = LIVE.iterator();
            while (it.hasNext()) {
                MainActivity live = it.next().get();
                // Also prunes references whose activity was already collected.
                if (live == null || live == this) {
                    it.remove();
                }
            }
        }
        super.onDestroy();
    }

    /** Route renderer-death events to {@link #recoverFromRenderGone}. */
    private void watchRenderProcess() {
        try {
            if (getBridge() == null) {
                return;
            }
            getBridge().addWebViewListener(new WebViewListener() {
                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    return recoverFromRenderGone(view, detail != null && detail.didCrash());
                }
            });
        } catch (Throwable th) {
            Log.w(RENDER_TAG, "could not watch the renderer", th);
        }
    }

    /** Install the app's chrome client; keep Capacitor's if that fails. */
    private void installChromeClient() {
        try {
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().setWebChromeClient(new PtwWebChromeClient(getBridge()));
            }
        } catch (Throwable th) {
            Log.w("PtwSpeech", "kept Capacitor's chrome client", th);
        }
    }

    /**
     * Tear the dead WebView down, then recreate the activity while the
     * {@link RenderGoneGuard} budget allows; otherwise show the fallback in a
     * launcher context or finish.
     *
     * @return true on every path, so the process isn't killed.
     */
    boolean recoverFromRenderGone(WebView view, boolean crashed) {
        Log.w(RENDER_TAG, crashed ? "WebView renderer crashed" : "WebView renderer was killed (memory)");
        try {
            // Detach the dead WebView from its parent before destroy().
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            if (view != null) {
                view.destroy();
            }
        } catch (Throwable ignored) {
        }
        // The budget is charged on the calling thread, once per renderer death, before the UI work
        // is posted.
        boolean allowReload = RENDER_GUARD.allowReload(SystemClock.elapsedRealtime());
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            if (allowReload) {
                recreate();
                return;
            }
            if (launcherContext()) {
                fallback().show("renderer died 3 times in a minute");
                return;
            }
            finish();
        });
        return true;
    }

    /**
     * Refresh widgets and drop the lock-screen, keep-screen-on and brightness
     * overrides when the user leaves.
     */
    @Override
    public void onStop() {
        // The window flags and brightness override are always dropped here. This includes the
        // flags that wake routes set on older releases.
        super.onStop();
        try {
            WidgetStore.refreshAll(this);
        } catch (Throwable ignored) {
        }
        setLockScreenMode(false);
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            getWindow().setAttributes(attrs);
        } catch (Exception ignored) {
        }
    }

    /**
     * Show-when-locked / turn-screen-on only for a firing wake alarm or
     * sunrise route; cleared otherwise.
     */
    private void applyWakeAlarmLockScreenMode(Intent intent) {
        String route = intent == null ? null : intent.getStringExtra("ptw_route");
        boolean wake = "wake_alarm".equals(route) || "wake_sunrise".equals(route);
        // Below O_MR1, a non-wake intent leaves the window flags as they are. They are cleared in
        // onStop.
        if (!wake && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) return;
        setLockScreenMode(wake);
    }

    private void setLockScreenMode(boolean on) {
        // From O_MR1 the activity methods are used; earlier releases use window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(on);
            setTurnScreenOn(on);
            return;
        }
        int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        if (on) {
            getWindow().addFlags(flags);
        } else {
            getWindow().clearFlags(flags);
        }
    }

    /** A tap on a nudge start notification records the nudge as acted on. */
    private void handleNudgeStartIntent(Intent intent) {
        if (intent == null || !intent.getBooleanExtra("ptw_nudge_start", false)) return;
        // Removed so a later pass over this same Intent object does not record the nudge again.
        intent.removeExtra("ptw_nudge_start");
        new NudgeStore(this).recordActed(System.currentTimeMillis());
    }

    /** App Links to the app host: task-start links route in-app, others open in a browser. */
    private boolean handleAppLink(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return false;
        Uri uri = intent.getData();
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())
                || !APP_HOST.equalsIgnoreCase(uri.getHost())) return false;
        String taskStart = null;
        try { taskStart = uri.getQueryParameter("taskstart"); } catch (Exception ignored) { }
        // taskstart=ID links open in-app; the route carries only validated
        // bounded digits.
        if (taskStart != null && taskStart.matches("[0-9]{1,12}")) {
            // go=1 selects task_start_go, which also stops the task reminder.
            intent.putExtra("ptw_route", "1".equals(uri.getQueryParameter("go"))
                    ? "task_start_go" : "task_start");
            intent.putExtra("ptw_task_id", taskStart);
            // False lets the activity continue and open the task in-app.
            return false;
        }
        // Other routes open in an external browser.
        String browser = browserPackage();
        // With no browser available, the link falls through and opens in this app.
        if (browser == null) return false;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .setPackage(browser));
            // Action and data are reset to a plain MAIN, so later handlers do not treat the intent
            // as a VIEW link.
            intent.setAction(Intent.ACTION_MAIN);
            intent.setData(null);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Prefer an actual browser over a selector before opening a route. */
    private String browserPackage() {
        try {
            PackageManager pm = getPackageManager();
            // The probe URL only asks which app handles https links; it is never opened.
            Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            ResolveInfo preferred = pm.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);
            // Ignore Android's disambiguation target; it is not a browser handoff.
            String resolver = preferred != null && preferred.activityInfo != null
                    ? preferred.activityInfo.packageName : null;
            // "android" is the system chooser, and this app's own package would loop the link back
            // here.
            if (resolver != null && !"android".equals(resolver)
                    && !getPackageName().equals(resolver)) {
                return resolver;
            }
            // Without a usable default, take the first other handler found.
            for (ResolveInfo info : pm.queryIntentActivities(probe, 0)) {
                String candidate = info.activityInfo == null ? null
                        : info.activityInfo.packageName;
                if (candidate != null && !getPackageName().equals(candidate)) {
                    return candidate;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** Widget configure and bind results go to the widget host plugin. */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The widget host plugin claims its request codes first. Other results go to the bridge.
        if (PtwWidgetHostPlugin.onConfigureResult(requestCode, resultCode)) return;
        if (PtwWidgetHostPlugin.onPickerBindResult(requestCode, resultCode)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void handleRuleNudgeIntent(Intent intent) {
        if (intent == null) return;
        String ruleId = intent.getStringExtra("ptw_rule_id");
        if (ruleId == null || ruleId.isEmpty()) return;
        intent.removeExtra("ptw_rule_id");
        // Extra removed first, so the rule is reported as opened at most once per Intent object.
        try { RuleNudgeController.onAction(this, ruleId, "opened"); } catch (Exception ignored) { }
    }

    /** The task-reminder Go action stops the task reminder. */
    private void handleTaskReminderIntent(Intent intent) {
        if (intent == null || !"task_start_go".equals(intent.getStringExtra("ptw_route"))) return;
        try {
            PtwTaskReminderController.stopTask(this,
                    Long.parseLong(intent.getStringExtra("ptw_task_id")));
        } catch (Exception ignored) { }
    }

    /** Back goes to the page first, then to the native fallback. */
    private void setupBackHandling() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                onPtwBack();
            }
        });
    }

    private boolean backPending;
    private final Handler backHandler =
            new Handler(Looper.getMainLooper());

    /** Back cascade: page route first, then unhandled back after a reply or an 800 ms stall. */
    void onPtwBack() {
        // One resolution at a time.
        if (backPending) return;
        WebView wv = getBridge() == null ? null : getBridge().getWebView();
        if (wv == null) {
            unhandledBack();
            return;
        }
        backPending = true;
        // Whichever of the JS reply and the 800 ms failsafe comes first wins. The shared flag
        // makes the other a no-op.
        final boolean[] settled = {false};
        Runnable failsafe = () -> {
            if (settled[0]) return;
            settled[0] = true;
            backPending = false;
            unhandledBack();
        };
        backHandler.postDelayed(failsafe, 800);
        try {
            wv.evaluateJavascript(BACK_JS, result -> {
                if (settled[0]) return;
                settled[0] = true;
                backHandler.removeCallbacks(failsafe);
                backPending = false;
                // The result is JSON-encoded, so the quotes are stripped before comparing.
                // 'unhandled', 'error', 'none' and null all count as unhandled.
                String r = result == null ? "" : result.replace("\"", "");
                if ("handled".equals(r) || "history".equals(r)) {
                    // The page consumed this back, so any armed exit is cancelled.
                    lastUnhandledBackAt = 0;
                    return;
                }
                unhandledBack();
            });
        } catch (Throwable th) {
            // If evaluateJavascript throws, settle the back right away
            // instead of waiting for the failsafe.
            settled[0] = true;
            backHandler.removeCallbacks(failsafe);
            backPending = false;
            unhandledBack();
        }
    }

    /** Page didn't handle back: a default home ignores it; otherwise a second back within the window moves the task to the back. */
    private void unhandledBack() {
        if (LauncherRules.backDoesNothing(PtwAppsPlugin.isDefaultHome(this))) {
            lastUnhandledBackAt = 0;
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Example: a back at 10000 ms shows the toast, and one at 11500 ms exits. One at 12500 ms
        // shows the toast again and restarts the window.
        boolean armed = lastUnhandledBackAt > 0
                && now - lastUnhandledBackAt < BACK_EXIT_WINDOW_MS;
        lastUnhandledBackAt = now;
        if (!armed) {
            Toast.makeText(this,
                    "Press back again to exit", Toast.LENGTH_SHORT).show();
            return;
        }
        lastUnhandledBackAt = 0;
        // If the task cannot be moved back, finish instead.
        if (!moveTaskToBack(true)) finish();
    }

    /** @return installer package, or null. */
    static String installerPackage(Context context) {
        try {
            // getInstallSourceInfo exists from API 30 (R). Older releases use
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return context.getPackageManager()
                        .getInstallSourceInfo(context.getPackageName())
                        .getInstallingPackageName();
            }
            return context.getPackageManager()
                    .getInstallerPackageName(context.getPackageName());
        } catch (Throwable th) {
            // Failures report no installer, so the agent stays untagged.
            return null;
        }
    }

    /** Tag the user agent of Play Store installs. */
    static void applyDistributionUserAgent(Context context, WebView webView) {
        if (webView == null) return;
        if (!PLAY_INSTALLER.equals(installerPackage(context))) return;
        WebSettings s = webView.getSettings();
        String ua = s.getUserAgentString();
        // The contains check keeps repeated calls from appending the tag twice.
        if (ua != null && !ua.contains("PTWDist/play")) {
            s.setUserAgentString(ua + " PTWDist/play");
        }
    }
}
