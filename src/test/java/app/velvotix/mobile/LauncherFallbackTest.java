/*
 * Tests the launcher-fallback cover in MainActivity, hosted through AppHost. One test starts the
 * activity as a home-screen intent whose page never becomes ready, and advances the main looper
 * clock to find when the cover appears. The other builds a LauncherFallback directly with a retry
 * counter, taps each button and checks the intent each tap starts.
 */
package app.velvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class LauncherFallbackTest {

    @Test
    public void pageNeverReadyInLauncherContextGetsTheCover() {
        // The HOME category starts the activity in launcher context.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        try (ActivityController<MainActivity> c = AppHost.start(home)) {
            MainActivity a = c.get();
            // After 18 s of looper time the cover is still hidden; after 21 s it shows, so the
            // delay lies in between.
            ShadowLooper.idleMainLooper(18, TimeUnit.SECONDS);
            assertFalse(a.fallback().isShowing());
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertTrue(a.fallback().isShowing());
            assertTrue(find(a.findViewById(android.R.id.content), a.getString(R.string.fallback_title)) != null);
            a.fallback().hide();
            assertFalse(a.fallback().isShowing());
        }
    }

    @Test
    public void buttonsReachAppsLauncherSettingsAndRetry() {
        // One ordinary app and one stock home activity, for the apps list and the switch button.
        add(new ComponentName("com.beta.app", "com.beta.app.Main"), "Beta", Intent.CATEGORY_LAUNCHER);
        ComponentName stock = new ComponentName("com.android.launcher3", "com.android.launcher3.Home");
        add(stock, "Launcher", Intent.CATEGORY_HOME);
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            MainActivity a = c.get();
            // An array, so the lambda can change the count.
            int[] retries = {0};
            LauncherFallback f = new LauncherFallback(a, () -> retries[0]++);
            f.show("test");
            ShadowActivity sa = shadowOf(a);
            // Drops the intents started during setup, so each check reads the one its tap started.
            sa.clearNextStartedActivities();
            // The apps button opens a list in which Beta can be tapped.
            tap(a, R.string.fallback_apps);
            tap(a, "Beta");
            assertEquals("com.beta.app", sa.getNextStartedActivity().getComponent().getPackageName());
            tap(a, R.string.fallback_switch);
            assertEquals(stock, sa.getNextStartedActivity().getComponent());
            tap(a, R.string.fallback_home_settings);
            assertEquals("android.settings.HOME_SETTINGS", sa.getNextStartedActivity().getAction());
            tap(a, R.string.fallback_phone_settings);
            assertEquals(Settings.ACTION_SETTINGS, sa.getNextStartedActivity().getAction());
            tap(a, R.string.fallback_retry);
            // Runs whatever the retry tap posted before counting retries.
            ShadowLooper.idleMainLooper();
            assertEquals(1, retries[0]);
            assertFalse(f.isShowing());
        }
    }

    /** Registers an activity with a MAIN filter of the category, labelled. */
    static ActivityInfo add(ComponentName cn, String label, String category) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ActivityInfo info = pm.addActivityIfNotPresent(cn);
        info.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        // Implicit intents only resolve to activities whose filter includes CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(cn, filter);
        return info;
    }

    static void tap(Activity a, Object text) {
        // Takes a string resource id or a literal; if no view matches, find returns null and the
        // click throws, failing the test.
        find(a.findViewById(android.R.id.content), text instanceof Integer ? a.getString((Integer) text) : (String) text).performClick();
    }

    static TextView find(View v, String text) {
        // Exact-text match with no visibility check, unlike the substring search in
        // EssentialAppsTest.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }
}
