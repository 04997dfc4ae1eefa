package app.velvotix.mobile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Distribution-channel signal for the web layer. Returns who installed the app and whether that
 * is Google Play ("com.android.vending").
 */
@CapacitorPlugin(name = "PtwDistribution")
public class PtwDistributionPlugin extends Plugin {

    // Stamp the WebView user agent with the installer source once the bridge's WebView exists.
    @Override
    public void load() {
        try {
            // Catching Throwable means a WebView or bridge failure never stops the plugin from
            // loading.
            MainActivity.applyDistributionUserAgent(getContext(), getBridge().getWebView());
        } catch (Throwable ignored) {}
    }

    @PluginMethod
    public void get(PluginCall call) {
        JSObject ret = new JSObject();
        String installer = MainActivity.installerPackage(getContext());
        ret.put("installer", installer);
        // Comparing from the literal gives false, not an exception, when installer is null.
        ret.put("play", MainActivity.PLAY_INSTALLER.equals(installer));
        call.resolve(ret);
    }
}
