package app.velvotix.mobile;

import android.app.Activity;

/** SKELETON: filled by the launcher issue. */
class LauncherFallback {
    LauncherFallback(Activity activity, Runnable retry) {}
    void show(String reason) {}
    void hide() {}
    boolean isShowing() { return false; }
}
