package app.velvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class MainActivityTest {

    @Test
    public void startsWithAllEighteenPlugins() throws Exception {
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            Bridge bridge = c.get().getBridge();
            assertNotNull(bridge);
            String[] names = {"PtwWidgetBridge", "PtwUsageStats", "PtwTaskNotification", "PtwNudge",
                    "PtwWakeAlarm", "PtwHealth", "PtwLiveUpdate", "PtwTaskReminder", "PtwDistribution",
                    "PtwApps", "PtwShare", "PtwMediaSave", "PtwSpeech", "PtwNotifyBrief",
                    "PtwUsageInsights", "PtwRuleNudge", "PtwWidgetHost", "PtwAmbient"};
            for (String n : names) assertNotNull(n, bridge.getPlugin(n));
            assertEquals(18, names.length);
        }
    }
}
