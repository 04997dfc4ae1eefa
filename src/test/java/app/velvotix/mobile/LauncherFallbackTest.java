package app.velvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class LauncherFallbackTest {

    @Test
    public void pageNeverReadyInLauncherContextGetsTheCover() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        try (ActivityController<MainActivity> c = AppHost.start(home)) {
            MainActivity a = c.get();
            ShadowLooper.idleMainLooper(18, TimeUnit.SECONDS);
            assertFalse(a.fallback().isShowing());
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertTrue(a.fallback().isShowing());
            assertTrue(find(a.findViewById(android.R.id.content), a.getString(R.string.fallback_title)) != null);
            a.fallback().hide();
            assertFalse(a.fallback().isShowing());
            assertTrue(find(a.findViewById(android.R.id.content), a.getString(R.string.fallback_title)) == null);
        }
    }

    @Test
    public void buttonsReachAppsLauncherSettingsAndRetry() {
        add(new ComponentName("com.beta.app", "com.beta.app.Main"), "Beta", Intent.CATEGORY_LAUNCHER);
        ComponentName stock = new ComponentName("com.android.launcher3", "com.android.launcher3.Home");
        add(stock, "Launcher", Intent.CATEGORY_HOME);
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            MainActivity a = c.get();
            int[] retries = {0};
            LauncherFallback f = new LauncherFallback(a, () -> retries[0]++);
            f.show("test");
            assertTrue(f.isShowing());
            ViewGroup content = a.findViewById(android.R.id.content);
            ShadowActivity sa = shadowOf(a);
            sa.clearNextStartedActivities();
            find(content, a.getString(R.string.fallback_apps)).performClick();
            find(content, "Beta").performClick();
            assertEquals("com.beta.app", sa.getNextStartedActivity().getComponent().getPackageName());
            find(content, a.getString(R.string.fallback_switch)).performClick();
            assertEquals(stock, sa.getNextStartedActivity().getComponent());
            find(content, a.getString(R.string.fallback_home_settings)).performClick();
            assertEquals("android.settings.HOME_SETTINGS", sa.getNextStartedActivity().getAction());
            find(content, a.getString(R.string.fallback_phone_settings)).performClick();
            assertEquals(Settings.ACTION_SETTINGS, sa.getNextStartedActivity().getAction());
            find(content, a.getString(R.string.fallback_retry)).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(1, retries[0]);
            assertFalse(f.isShowing());
        }
    }

    /** Registers an activity with a MAIN filter of the category, labelled. */
    static void add(ComponentName cn, String label, String category) {
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(cn).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(cn, filter);
    }

    static TextView find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }
}
