/*
 * Exposes a Capacitor plugin that lets the web page dim the app's own window and keep the screen
 * on. The chosen level persists in its own SharedPreferences file, while the active flag lives
 * only in memory for this plugin instance. Every plugin method resolves with the same state
 * snapshot, and setLevel re-applies the window change only while active is set by enter and not
 * yet cleared by exit.
 */
package app.velvotix.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Ambient mode: dim the app's own window and hold keep-awake. This is not
 * lock-screen control; custom lock-screen widgets and always-on display content
 * are not available here.
 */
@CapacitorPlugin(name = "PtwAmbient")
public class PtwAmbientPlugin extends Plugin {

  static final String PREFS = "ptw_ambient";

  /**
   * Set by enter, cleared by exit and on destroy; setLevel checks it to decide whether the window
   * must change right away.
   */
  private boolean active = false;

  private SharedPreferences sp() {
    return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Falls back to DIM when no level is stored, and the stored string still passes through
   * cleanLevel before use.
   */
  private String level() {
    return AmbientPolicy.cleanLevel(sp().getString("level", AmbientPolicy.DIM));
  }

  /**
   * Scales the 0–255 system setting into 0..1, so a reading of 128 gives about 0.502; -1 signals
   * that the setting could not be read.
   */
  private float systemBrightness() {
    try {
      int v = Settings.System.getInt(getContext().getContentResolver(),
          Settings.System.SCREEN_BRIGHTNESS);
      return Math.max(0f, Math.min(1f, v / 255f));
    } catch (Exception e) {
      return -1f;
    }
  }

  private JSObject state() {
    JSObject ret = new JSObject();
    String lvl = level();
    ret.put("level", lvl);
    ret.put("active", active);
    ret.put("windowBrightness", AmbientPolicy.brightnessFor(lvl, systemBrightness()));
    ret.put("sdk", Build.VERSION.SDK_INT);
    JSObject platform = new JSObject();
    platform.put("lockScreenWidgets", false);
    platform.put("customAlwaysOnDisplayContent", false);
    platform.put("liveUpdateNotification", Build.VERSION.SDK_INT >= 36);
    platform.put("ongoingNotificationOnLockScreen", true);
    ret.put("platform", platform);
    return ret;
  }

  @PluginMethod
  public void getLevel(PluginCall call) {
    call.resolve(state());
  }

  @PluginMethod
  public void setLevel(PluginCall call) {
    String lvl = AmbientPolicy.cleanLevel(call.getString("level", AmbientPolicy.DIM));
    sp().edit().putString("level", lvl).apply();
    if (active) apply(true); // re-apply at the new level immediately
    call.resolve(state());
  }

  @PluginMethod
  public void enter(PluginCall call) {
    active = true;
    apply(true);
    call.resolve(state());
  }

  @PluginMethod
  public void exit(PluginCall call) {
    active = false;
    apply(false);
    call.resolve(state());
  }

  /** Set/clear the keep-screen-on flag and window brightness on the UI thread. */
  private void apply(boolean on) {
    final Activity act = getActivity();
    if (act == null) return;
    final float brightness = AmbientPolicy.brightnessFor(level(), systemBrightness());
    act.runOnUiThread(() -> {
      try {
        Window w = act.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        // A negative brightness means no usable value, so the window returns to the system
        // brightness and keep-awake is dropped, just as on exit.
        boolean dimWindow = on && brightness >= 0;
        lp.screenBrightness =
            dimWindow ? brightness : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        w.setAttributes(lp);
        if (dimWindow) {
          w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
          w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
      } catch (Exception ignored) {
      }
    });
  }

  @Override
  protected void handleOnDestroy() {
    // Only the flag is reset here; the window's brightness and keep-screen-on flag are left as
    // they were.
    active = false;
  }
}
