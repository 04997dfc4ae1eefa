/*
 * Checks that the PtwDistribution plugin reports the app's installing package and a play flag, and
 * that loading stamps the WebView user agent. The installer is faked through the shadow package
 * manager before MainActivity starts through AppHost. The test then switches the installer and
 * calls get again to see the new value.
 */
package app.velvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class PtwDistributionPluginTest {

    @Test
    public void reportsTheInstallerAndTagsPlayInstalls() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The installing package is set to the Play Store's package name, so get should answer
        // play as true.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, "com.android.vending");
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            Bridge bridge = c.get().getBridge();
            JSObject r = AppHost.call(bridge, "PtwDistribution", "get", null);
            assertEquals("com.android.vending", r.getString("installer"));
            assertTrue(r.getBool("play"));
            // load() stamped the WebView's user agent once
            String ua = bridge.getWebView().getSettings().getUserAgentString();
            // The suffix names the channel, here " PTWDist/play", which load() appended when the
            // page host started.
            assertTrue(ua, ua.endsWith(" PTWDist/play"));
            // Applying the user agent a second time must leave the string as it was, so the suffix
            // is never appended twice.
            MainActivity.applyDistributionUserAgent(c.get(), bridge.getWebView());
            assertEquals(ua, bridge.getWebView().getSettings().getUserAgentString());

            // The installer changes while the activity is running, and the next get reports it, so
            // the value is read on each call and not kept from start-up.
            shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, "com.example.store");
            r = AppHost.call(bridge, "PtwDistribution", "get", null);
            assertEquals("com.example.store", r.getString("installer"));
            assertFalse(r.getBool("play"));
        }
    }
}
