package app.velvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.WindowManager;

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

    @Test
    public void levelEnterAndExitDimAndRestoreTheWindow() throws Exception {
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            Bridge bridge = c.get().getBridge();
            WindowManager.LayoutParams lp = c.get().getWindow().getAttributes();
            Settings.System.putInt(c.get().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);

            JSObject r = AppHost.call(bridge, "PtwAmbient", "setLevel", new JSObject().put("level", "very_dim"));
            assertEquals("very_dim", r.getString("level"));
            assertFalse(r.getBool("active"));
            assertEquals(0.03, r.getDouble("windowBrightness"), 1e-6);
            assertFalse(r.getJSObject("platform").getBool("lockScreenWidgets"));
            ShadowLooper.idleMainLooper();
            // not active: the level waits for enter
            assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, lp.screenBrightness, 0f);

            assertTrue(AppHost.call(bridge, "PtwAmbient", "enter", null).getBool("active"));
            ShadowLooper.idleMainLooper();
            lp = c.get().getWindow().getAttributes();
            assertEquals(0.03f, lp.screenBrightness, 1e-6f);
            assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

            // a new level while active applies at once
            AppHost.call(bridge, "PtwAmbient", "setLevel", new JSObject().put("level", "dim"));
            ShadowLooper.idleMainLooper();
            assertEquals(0.12f, c.get().getWindow().getAttributes().screenBrightness, 1e-6f);

            // "off" restores the system brightness and drops keep-awake even while active
            AppHost.call(bridge, "PtwAmbient", "setLevel", new JSObject().put("level", "off"));
            ShadowLooper.idleMainLooper();
            lp = c.get().getWindow().getAttributes();
            assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, lp.screenBrightness, 0f);
            assertEquals(0, lp.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            AppHost.call(bridge, "PtwAmbient", "setLevel", new JSObject().put("level", "dim"));
            r = AppHost.call(bridge, "PtwAmbient", "exit", null);
            assertFalse(r.getBool("active"));
            ShadowLooper.idleMainLooper();
            lp = c.get().getWindow().getAttributes();
            assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, lp.screenBrightness, 0f);
            assertEquals(0, lp.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // the level is kept, the active state is not
            r = AppHost.call(bridge, "PtwAmbient", "getLevel", null);
            assertEquals("dim", r.getString("level"));
            assertFalse(r.getBool("active"));
        }
    }

    @Test
    public void policyCleansLevelsAndClampsBrightness() {
        assertEquals("dim", AmbientPolicy.cleanLevel("bright"));
        assertEquals("dim", AmbientPolicy.cleanLevel(null));
        assertEquals(-1f, AmbientPolicy.brightnessFor("off", 0.5f), 0f);
        // below the ceiling the system's own brightness is kept, floored at 0.01
        assertEquals(0.05f, AmbientPolicy.brightnessFor("dim", 0.05f), 1e-6f);
        assertEquals(0.01f, AmbientPolicy.brightnessFor("dim", 0.004f), 1e-6f);
        assertEquals(0.03f, AmbientPolicy.brightnessFor("very_dim", 0.5f), 1e-6f);
        // an unreadable system brightness uses the ceiling
        assertEquals(0.12f, AmbientPolicy.brightnessFor("junk", -1f), 1e-6f);
    }
}
