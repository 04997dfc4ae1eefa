package app.velvotix.mobile;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test host for MainActivity under Robolectric, which has no WebView provider: the two shims
 * Capacitor's Bridge needs, and the page's part (PluginCalls through the Bridge, replies captured).
 * Tests using it carry {@code @Config(shadows = AppHost.ShadowServiceWorkerController.class)}.
 */
public final class AppHost {
    private AppHost() {}

    /** Bridge.loadWebView asks for the ServiceWorkerController, which Robolectric lacks. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Bridge.isMinimumWebViewInstalled() reads the current WebView package. */
    public static void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** MainActivity started with the intent (the launcher's when null), created, started, resumed. */
    public static ActivityController<MainActivity> start(Intent intent) {
        installWebView();
        ActivityController<MainActivity> c = intent == null
                ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent);
        return c.setup();
    }

    /** Captures what the Bridge would post back to the page. */
    public static class Page extends MessageHandler {
        public final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        public Page(Bridge bridge) {
            super(bridge, bridge.getWebView(), null);
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
            // resolve() with no data sends neither result
            results.add(ok != null ? ok : error != null ? error : new PluginResult());
        }
    }

    /**
     * Sends one call the way the page does and waits for its reply, running the main looper while
     * it waits (plugins post to it). Returns the reply's JSON: data under "data" on success,
     * {"error":…} style object on rejection (see PluginResult).
     */
    public static JSObject call(Bridge bridge, String plugin, String method, JSObject data) throws Exception {
        Page page = new Page(bridge);
        PluginCall call = new PluginCall(page, plugin, "cb-" + System.nanoTime(), method,
                data == null ? new JSObject() : data);
        bridge.callPluginMethod(plugin, method, call);
        long until = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper();
            PluginResult r = page.results.poll(20, TimeUnit.MILLISECONDS);
            if (r != null) return new JSObject(r.toString());
        }
        throw new AssertionError("no reply from " + plugin + "." + method);
    }
}
