package app.velvotix.mobile;

import java.util.Set;

/** SKELETON: filled by the launcher issue. */
final class LauncherRules {
    private LauncherRules() {}
    static boolean shouldForwardToHome(boolean homeInstance, boolean defaultHome, boolean liveHome, String action, String route) { return false; }
    static boolean showFallback(boolean rendererDead, boolean pageReady, long elapsedMs) { return false; }
    static boolean homePressResetsPage(boolean homeIntent, String route) { return false; }
    static boolean isHomeIntent(String action, Set<String> categories, boolean hasDataOrType) { return false; }
    static boolean backDoesNothing(boolean defaultHome) { return false; }
    static String iconKey(String pkg, long updated, int size) { return pkg + "|"; }
    static int iconSize(Integer requested) { return 96; }
    static String categoryName(int category) { return "other"; }
}
