package app.velvotix.mobile;

import java.util.Set;

/**
 * Pure launcher-shell rules: which instance handles an intent, when the native fallback covers the
 * page, what HOME and back do, and the icon cache key, size and category names of the app list.
 */
final class LauncherRules {

    /** A page that is not ready this long after the watch started gets the fallback (20 s). */
    static final long READY_TIMEOUT_MS = 20_000L;
    /** Icon size when the page asks for none, and its bounds, in px. */
    static final int ICON_DEFAULT = 96;
    static final int ICON_MIN = 24;
    static final int ICON_MAX = 192;

    private LauncherRules() {}

    /**
     * A new non-home instance hands its intent to the live home instance while PTW is the default
     * home. A route travels in the extras; a VIEW link without one stays here, since its data
     * would be lost on the way.
     */
    static boolean shouldForwardToHome(boolean homeInstance, boolean defaultHome, boolean liveHome,
            String action, String route) {
        if (homeInstance || !defaultHome || !liveHome) return false;
        return route != null || !"android.intent.action.VIEW".equals(action);
    }

    /** A dead renderer always shows it; otherwise a page still not ready after the timeout. */
    static boolean showFallback(boolean rendererDead, boolean pageReady, long elapsedMs) {
        if (rendererDead) return true;
        return !pageReady && elapsedMs >= READY_TIMEOUT_MS;
    }

    /** Only a plain HOME press resets the page; a forwarded route must not be overridden. */
    static boolean homePressResetsPage(boolean homeIntent, String route) {
        return homeIntent && (route == null || route.isEmpty());
    }

    /** MAIN with the HOME category and no data or type. */
    static boolean isHomeIntent(String action, Set<String> categories, boolean hasDataOrType) {
        return "android.intent.action.MAIN".equals(action)
                && categories != null && categories.contains("android.intent.category.HOME")
                && !hasDataOrType;
    }

    /** The default home has nothing to go back to, so an unhandled back is ignored. */
    static boolean backDoesNothing(boolean defaultHome) {
        return defaultHome;
    }

    /** "pkg|lastUpdateTime|size": starts with pkg + "|" so dropIcons finds every size. */
    static String iconKey(String pkg, long updated, int size) {
        return pkg + "|" + updated + "|" + size;
    }

    /** Clamped to 24..192 px like getIcons; 96 when absent. */
    static int iconSize(Integer requested) {
        if (requested == null) return ICON_DEFAULT;
        return Math.max(ICON_MIN, Math.min(ICON_MAX, requested));
    }

    /** ApplicationInfo.CATEGORY_* value to a name; undefined and unknown values are "other". */
    static String categoryName(int category) {
        switch (category) {
            case 0: return "game";
            case 1: return "audio";
            case 2: return "video";
            case 3: return "image";
            case 4: return "social";
            case 5: return "news";
            case 6: return "maps";
            case 7: return "productivity";
            case 8: return "accessibility";
            default: return "other";
        }
    }
}
