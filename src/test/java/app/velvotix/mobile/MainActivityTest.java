/*
 * Boots MainActivity under Robolectric through AppHost and checks its wiring end to end. It covers
 * plugin registration, and the routing of incoming links, share intents, reminder and rule routes
 * and forwarded nudge taps. It also covers back when another launcher is home, recovery from
 * render-process loss, and the screen overrides being dropped on stop. Each test opens its own
 * controller in try-with-resources, so the activity is torn down before the next check. Static
 * state such as RENDER_GUARD survives between tests and is reset where a test depends on it.
 */
package app.velvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.WindowManager;


import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds an ACTION_VIEW intent for a URL, the form in which an app link arrives.
     */
    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void startsWithAllEighteenPlugins() throws Exception {
        // The system creates the manifest's providers before the app starts; WorkManager starts there.
        org.robolectric.Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class,
                "app.velvotix.mobile.androidx-startup");
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            Bridge bridge = c.get().getBridge();
            assertNotNull(bridge);
            String[] names = {"PtwWidgetBridge", "PtwUsageStats", "PtwTaskNotification", "PtwNudge",
                    "PtwWakeAlarm", "PtwHealth", "PtwLiveUpdate", "PtwTaskReminder", "PtwDistribution",
                    "PtwApps", "PtwShare", "PtwMediaSave", "PtwSpeech", "PtwNotifyBrief",
                    "PtwUsageInsights", "PtwRuleNudge", "PtwWidgetHost", "PtwAmbient"};
            // Passing the name as the message makes a failure report which plugin did not
            // register.
            for (String n : names) assertNotNull(n, bridge.getPlugin(n));
            // Guards the list itself, so it stays in step with the eighteen that the test name
            // promises.
            assertEquals(18, names.length);
            // the widgets' periodic refresh is queued
            assertEquals(1, androidx.work.WorkManager.getInstance(app)
                    .getWorkInfosForUniqueWork(PtwWidgetWorker.NAME).get().size());
        }
    }

    @Test
    public void appLinksRouteTaskStartsInAppAndHandOthersToABrowser() {
        try (ActivityController<MainActivity> c =
                     AppHost.start(link("https://app.taskshell.example/t?taskstart=42"))) {
            // The task_start link is rewritten into ptw_route and ptw_task_id extras on the
            // activity's own intent, and the activity stays open.
            Intent i = c.get().getIntent();
            assertEquals("task_start", i.getStringExtra("ptw_route"));
            assertEquals("42", i.getStringExtra("ptw_task_id"));
            assertFalse(c.get().isFinishing());
        }
        // Registers a browser activity that answers https views, so a link outside the task routes
        // has a target.
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_BROWSABLE);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, https);
        try (ActivityController<MainActivity> c =
                     AppHost.start(link("https://app.taskshell.example/pricing"))) {
            // A link other than a task start is handed to that browser's package with its path
            // intact, and the activity finishes.
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals("org.example.browser", next.getPackage());
            assertEquals("/pricing", next.getData().getPath());
            assertTrue(c.get().isFinishing());
        }
    }

    @Test
    public void aShareIntentReachesPtwShare() throws Exception {
        // A text/plain SEND carrying EXTRA_TEXT; PtwShare.take then reports it as kind text with
        // the same text.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "buy oat milk");
        try (ActivityController<MainActivity> c = AppHost.start(share)) {
            JSObject taken = AppHost.call(c.get().getBridge(), "PtwShare", "take", null);
            assertEquals("text", taken.getString("kind"));
            assertEquals("buy oat milk", taken.getString("text"));
        }
    }

    @Test
    public void aReminderGoRouteStopsTheReminderAndARuleRouteReportsOpened() throws Exception {
        // Seeds one start reminder with generation g42 an hour ahead and schedules a rule with id
        // walk, so the later link has state to act on.
        PtwTaskReminderStore reminders = new PtwTaskReminderStore(app);
        java.util.List<JSONObject> entries = new java.util.ArrayList<>();
        entries.add(new JSONObject().put("id", "r1").put("taskId", 42).put("gen", "g42")
                .put("at", System.currentTimeMillis() + 3_600_000L).put("kind", "start").put("title", "Write"));
        reminders.setEntries(entries);
        JSONObject rule = new JSONObject().put("id", "walk").put("title", "Walk")
                .put("when", new JSONObject().put("atMs", System.currentTimeMillis() + 3_600_000L));
        assertNull(RuleNudgeController.schedule(app, rule));

        // go=1 turns the route into task_start_go; the ptw_rule_id extra names the rule whose
        // result should become opened.
        Intent go = link("https://app.taskshell.example/t?taskstart=42&go=1").putExtra("ptw_rule_id", "walk");
        try (ActivityController<MainActivity> c = AppHost.start(go)) {
            assertEquals("task_start_go", c.get().getIntent().getStringExtra("ptw_route"));
        }
        // Fresh store instances read back what the activity persisted: generation g42 is stopped
        // and its entry removed.
        assertTrue(new PtwTaskReminderStore(app).isStopped("g42"));
        assertTrue(new PtwTaskReminderStore(app).entries().isEmpty());
        assertTrue(new RuleNudgeStore(app).results().toString().contains("opened"));
    }

    @Test
    public void aNudgeTapForwardedToTheHomeInstanceIsRecordedOnce() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        try (ActivityController<MainActivity> h = AppHost.start(home)) {
            Intent forward;
            try (ActivityController<MainActivity> c = AppHost.start(
                    new Intent(app, MainActivity.class).putExtra("ptw_nudge_start", true))) {
                // The nudge launch finishes itself and leaves a started intent, which is then
                // delivered to the home instance by hand through newIntent.
                assertTrue(c.get().isFinishing());
                forward = shadowOf(c.get()).getNextStartedActivity();
            }
            h.newIntent(forward);
            // Only one acted nudge is counted across both instances, so the tap is not recorded
            // twice.
            assertEquals(1, new NudgeStore(app).actedTotal());
        }
    }

    @Test
    public void backWithNoPageAnswerShowsTheToastThenLeaves() {
        // Another launcher is the default home: there back may leave the app.
        android.content.pm.ResolveInfo stock = new android.content.pm.ResolveInfo();
        stock.activityInfo = new android.content.pm.ActivityInfo();
        stock.activityInfo.packageName = "com.android.launcher3";
        stock.activityInfo.name = "com.android.launcher3.Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), stock);
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            MainActivity a = c.get();
            a.getOnBackPressedDispatcher().onBackPressed();
            // The second press comes 900 ms of simulated time after the first and must still count
            // as the repeat that leaves.
            ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
            assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
            assertFalse(a.isFinishing());
            a.getOnBackPressedDispatcher().onBackPressed();
            ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
            // Leaving may show as finishing or as the task moved to back; either passes.
            assertTrue(a.isFinishing() || shadowOf(a).isTaskMovedToBack());
        }
    }

    @Test
    public void renderGoneRecreatesWithinTheBudgetThenShowsTheFallbackAndRetryRecreates() {
        // RENDER_GUARD is static, so recoveries from earlier tests are cleared first; otherwise
        // the fallback could come too soon.
        MainActivity.RENDER_GUARD.reset();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        try (ActivityController<MainActivity> c = AppHost.start(home)) {
            // Each recovery within the budget returns true, destroys the old instance and leaves
            // the controller holding a recreated one.
            for (int i = 0; i < RenderGoneGuard.MAX_IN_WINDOW; i++) {
                MainActivity before = c.get();
                assertTrue(before.recoverFromRenderGone(before.getBridge().getWebView(), true));
                ShadowLooper.idleMainLooper();
                assertTrue(before.isDestroyed());
                assertNotSame(before, c.get());
            }
            MainActivity last = c.get();
            // The next loss after MAX_IN_WINDOW recoveries shows the fallback on this same
            // instance instead of recreating it.
            last.recoverFromRenderGone(null, false);
            ShadowLooper.idleMainLooper();
            assertTrue(last.fallback().isShowing());
            assertFalse(last.isDestroyed());
            // Retry recreates the activity and leaves the guard's recent count at zero.
            last.retryFromFallback();
            ShadowLooper.idleMainLooper();
            assertTrue(last.isDestroyed());
            assertEquals(0, MainActivity.RENDER_GUARD.recentCount());
        }
    }

    @Test
    public void onStopDropsKeepOnAndBrightness() {
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            MainActivity a = c.get();
            // Sets keep-screen-on and full brightness by hand, so that pause then stop can be seen
            // clearing both.
            a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            WindowManager.LayoutParams attrs = a.getWindow().getAttributes();
            attrs.screenBrightness = 1f;
            a.getWindow().setAttributes(attrs);
            c.pause().stop();
            assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
                    a.getWindow().getAttributes().screenBrightness, 0f);
        }
    }
}
