/*
 * Starts MainActivity under Robolectric with an intent built from a system property. It then
 * replays JSON plugin calls through the activity's Bridge using an AppHost.Page subclass, which
 * prints each reply and queues it in its results. settle drains that queue while pumping the main
 * looper, so every call waits for its reply before the next call is sent. Last, the decor view is
 * measured, laid out and drawn into a 1080×2160 bitmap saved as PNG, all inside the controller's
 * try block while the activity is alive.
 */
package app.velvotix.mobile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start, as Android starts it, with Robolectric as the host (see README): MainActivity gets the
 * launcher intent or the one -Dptw.intent names, each line of -Dptw.calls (JSON: plugin, method,
 * data) goes through its Bridge as the page would send it, every reply and plugin event is printed,
 * and the window is written to -Dptw.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    /** "home", "route:NAME", "share:TEXT", or a URI opened as a VIEW link; empty for the launcher. */
    static Intent intent(String spec) {
        // The launcher intent is built first, so it serves both the null or empty case and the
        // "route:" case, which adds an extra to it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (spec == null || spec.isEmpty()) return launcher;
        if (spec.equals("home")) return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // substring(6) drops the six-character prefix, so "route:today" puts "today" in ptw_route;
        // "share:" below is cut the same way.
        if (spec.startsWith("route:")) return launcher.putExtra("ptw_route", spec.substring(6));
        if (spec.startsWith("share:")) {
            return new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, spec.substring(6));
        }
        // Any other spec, including an unknown word, is parsed as a URI.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(spec));
    }

    @Test
    public void start() throws Exception {
        Intent intent = intent(System.getProperty("ptw.intent", ""));
        System.out.println("start: " + intent);
        try (ActivityController<MainActivity> c = AppHost.start(intent)) {
            MainActivity activity = c.get();
            System.out.println("started: finishing=" + activity.isFinishing());
            Bridge bridge = activity.getBridge();
            // With no bridge, page stays null: the call file is skipped, and settle only pumps the
            // looper for its full time.
            AppHost.Page page = bridge == null ? null : new AppHost.Page(bridge) {
                @Override
                public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
                    // When both results are null, an empty PluginResult is queued anyway, so
                    // settle still sees a reply and can end its wait early.
                    PluginResult r = ok != null ? ok : error != null ? error : new PluginResult();
                    System.out.println("reply " + call.getPluginId() + "." + call.getMethodName() + ": " + r);
                    results.add(r);
                }
            };
            String calls = System.getProperty("ptw.calls", "");
            if (page != null && !calls.isEmpty()) {
                int n = 0;
                for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
                    if (line.trim().isEmpty()) continue;
                    JSObject m = new JSObject(line);
                    // A line without "data" passes an empty object rather than null to the plugin.
                    JSObject data = m.has("data") ? JSObject.fromJSONObject(m.getJSONObject("data")) : new JSObject();
                    String plugin = m.getString("plugin");
                    String method = m.getString("method");
                    System.out.println("call " + plugin + "." + method + " " + data);
                    // Callback ids run "cb-1", "cb-2", … and count only non-blank lines.
                    bridge.callPluginMethod(plugin, method, new PluginCall(page, plugin, "cb-" + (++n), method, data));
                    // Each call gets up to 5 s to answer before the next line is sent, so replies
                    // stay in call order.
                    settle(page, 5000);
                }
            }
            // A final short pass lets pending main-thread work run before the window is drawn.
            settle(page, 500);
            View root = activity.getWindow().getDecorView();
            // The measure specs are exact and match the bitmap size, so the laid-out tree covers
            // the whole image.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2160, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 2160);
            Bitmap bitmap = Bitmap.createBitmap(1080, 2160, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String png = System.getProperty("ptw.png", "target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("window: " + png);
        }
    }

    /** Runs the main looper until a reply arrives (or the time is up), then drains what follows. */
    private static void settle(AppHost.Page page, long waitMs) throws InterruptedException {
        // The deadline can only shrink. When a reply is polled, it becomes at most 300 ms from
        // that moment. For example, with waitMs 5000 and a reply at 1200 ms, the loop ends near
        // 1500 ms. Each turn idles the looper, then blocks up to 20 ms on the queue.
        long until = System.currentTimeMillis() + waitMs;
        while (System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper();
            // poll removes the reply, so a later settle does not count it again.
            if (page != null && page.results.poll(20, TimeUnit.MILLISECONDS) != null) {
                until = Math.min(until, System.currentTimeMillis() + 300);
            }
        }
    }
}
