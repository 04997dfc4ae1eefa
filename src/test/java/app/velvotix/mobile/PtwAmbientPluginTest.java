/*
 * Drives the PtwAmbient plugin through a live MainActivity and reads the window's brightness and
 * keep-screen-on flag after each call. It then checks AmbientPolicy's level cleaning and
 * brightness clamping directly. The plugin keeps the chosen level apart from whether ambient mode
 * is active, and only an active level touches the window.
 */
package app.velvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.WindowManager.LayoutParams;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class PtwAmbientPluginTest {
    private Bridge bridge;
    private MainActivity activity;

    /** Calls the plugin, lets the window change land, and returns the reply. */
    private JSObject call(String method, String level) throws Exception {
        JSObject r = AppHost.call(bridge, "PtwAmbient", method, new JSObject().put("level", level));
        // The window change is applied on the main looper, so the looper is idled before the
        // window is read.
        ShadowLooper.idleMainLooper();
        return r;
    }

    /**
     * Brightness is compared within 1e-6 because the window stores it as a float.
     */
    private void assertWindow(float brightness, boolean keepOn) {
        LayoutParams lp = activity.getWindow().getAttributes();
        assertEquals(brightness, lp.screenBrightness, 1e-6f);
        assertEquals(keepOn, (lp.flags & LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void levelEnterAndExitDimAndRestoreTheWindow() throws Exception {
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            activity = c.get();
            bridge = activity.getBridge();
            // 128 of 255, about 0.5, is above the very_dim ceiling, so the ceiling 0.03 is
            // reported.
            Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);

            JSObject r = call("setLevel", "very_dim");
            assertEquals("very_dim", r.getString("level"));
            assertFalse(r.getBool("active"));
            assertEquals(0.03, r.getDouble("windowBrightness"), 1e-6);
            // not active: the level waits for enter
            assertWindow(LayoutParams.BRIGHTNESS_OVERRIDE_NONE, false);
            assertTrue(call("enter", null).getBool("active"));
            assertWindow(0.03f, true);
            // a new level while active applies at once; "off" restores the system's and drops keep-awake
            call("setLevel", "dim");
            assertWindow(0.12f, true);
            call("setLevel", "off");
            assertWindow(LayoutParams.BRIGHTNESS_OVERRIDE_NONE, false);

            // exit restores the window but keeps the stored level, which getLevel still reports as
            // dim.
            call("setLevel", "dim");
            assertFalse(call("exit", null).getBool("active"));
            assertWindow(LayoutParams.BRIGHTNESS_OVERRIDE_NONE, false);
            assertEquals("dim", call("getLevel", null).getString("level"));
        }
    }

    @Test
    public void policyCleansLevelsAndClampsBrightness() {
        // An unknown level is cleaned to dim, and off yields -1, the value of
        // BRIGHTNESS_OVERRIDE_NONE.
        assertEquals("dim", AmbientPolicy.cleanLevel("bright"));
        assertEquals(-1f, AmbientPolicy.brightnessFor("off", 0.5f), 0f);
        // below the ceiling the system's own brightness is kept, floored at 0.01
        assertEquals(0.05f, AmbientPolicy.brightnessFor("dim", 0.05f), 1e-6f);
        // 0.004 is below the floor, so 0.01 is returned.
        assertEquals(0.01f, AmbientPolicy.brightnessFor("dim", 0.004f), 1e-6f);
        // an unreadable system brightness uses the ceiling
        assertEquals(0.03f, AmbientPolicy.brightnessFor("very_dim", -1f), 1e-6f);
    }
}
