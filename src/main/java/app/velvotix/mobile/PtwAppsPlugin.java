package app.velvotix.mobile;

import android.content.Context;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * Launcher bridge for the PTW Android app. Lists the device's launchable packages (label-sorted,
 * our own package excluded) with optional icons, launches apps, opens their info page, starts the
 * system uninstall dialog, and reports or leaves the default home launcher.
 */
@CapacitorPlugin(name = "PtwApps")
public class PtwAppsPlugin extends Plugin {

    /**
     * Caps how many packages one getIcons call renders. The icon cache holds eight calls' worth,
     * 320 entries.
     */
    static final int MAX_ICONS_PER_CALL = 40;
    /**
     * Requires at least two dot-separated segments, each starting with a letter: "com.example"
     * passes; "example", "com..x" and "1com.x" fail. It is checked before any package name reaches
     * an intent or a PackageManager lookup.
     */
    static final java.util.regex.Pattern PKG =
            java.util.regex.Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+$");
    static final String PREFS = "ptw_launcher";

    // Bounded icon cache: keyed by package + lastUpdateTime + size so an app update can't
    // serve a stale icon but re-fetches stay cheap.
    static final android.util.LruCache<String, String> ICONS =
            new android.util.LruCache<>(MAX_ICONS_PER_CALL * 8);
    /**
     * Null until load registers it, and null again after a failed registration or after
     * handleOnDestroy.
     */
    private android.content.BroadcastReceiver packageReceiver;

    @Override
    public void load() {
        // Push "apps changed" to the web layer on install/uninstall/update and drop the cached
        // icons of that package. Not exported: package events are broadcast by the system.
        // Removed in handleOnDestroy.
        packageReceiver = new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, android.content.Intent intent) {
                PtwAppsPlugin.this.onPackageBroadcast(intent);
            }
        };
        // If registration fails, the plugin keeps working but sends no appsChanged events.
        try {
            android.content.IntentFilter pkgFilter = new android.content.IntentFilter();
            pkgFilter.addAction(android.content.Intent.ACTION_PACKAGE_ADDED);
            pkgFilter.addAction(android.content.Intent.ACTION_PACKAGE_REMOVED);
            pkgFilter.addAction(android.content.Intent.ACTION_PACKAGE_CHANGED);
            pkgFilter.addAction(android.content.Intent.ACTION_PACKAGE_REPLACED);
            // Package broadcasts carry a "package:" data URI. Without this scheme the filter
            // matches none of them.
            pkgFilter.addDataScheme("package");
            androidx.core.content.ContextCompat.registerReceiver(getContext(), packageReceiver, pkgFilter,
                    androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception ignored) {
            packageReceiver = null; // notification is best-effort; never break plugin load
        }
    }

    @Override
    protected void handleOnDestroy() {
        if (packageReceiver != null) {
            try {
                // Failures are ignored so teardown continues even if the receiver is already
                // unregistered.
                getContext().unregisterReceiver(packageReceiver);
            } catch (Exception ignored) {}
            packageReceiver = null;
        }
    }

    // An in-place update also sends REMOVED and ADDED with EXTRA_REPLACING; those are skipped
    // so the web layer gets a single "changed".
    void onPackageBroadcast(android.content.Intent intent) {
        if (intent == null) return;
        android.net.Uri data = intent.getData();
        // For "package:com.example.app" the scheme-specific part is "com.example.app".
        String pkg = data == null ? null : data.getSchemeSpecificPart();
        // Events about PTW itself are never forwarded and leave the icon cache untouched.
        if (pkg == null || pkg.equals(getContext().getPackageName())) return;
        String action = intent.getAction();
        boolean replacing = intent.getBooleanExtra(android.content.Intent.EXTRA_REPLACING, false);
        String kind;
        if (android.content.Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            if (replacing) return;
            kind = "added";
        } else if (android.content.Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            if (replacing) return;
            kind = "removed";
        } else {
            // REPLACED and CHANGED both map to "changed".
            kind = "changed";
        }
        // Icons are dropped for every kind of event, so the next list call renders fresh ones.
        dropIcons(pkg);
        JSObject out = new JSObject();
        out.put("package", pkg);
        out.put("action", kind);
        notifyListeners("appsChanged", out);
    }

    // An updated app must never serve its old icon even if the lastUpdateTime key matches.
    static void dropIcons(String pkg) {
        // Iterates a snapshot copy, so removing entries does not disturb the loop. The "|" suffix
        // stops "com.a" from also dropping the icons of "com.ab".
        for (String key : ICONS.snapshot().keySet()) {
            if (key.startsWith(pkg + "|")) ICONS.remove(key);
        }
    }

    // Whether PTW currently holds the HOME role.
    static boolean isDefaultHome(Context context) {
        // False when no home resolves, because homePackage then returns null.
        return context.getPackageName().equals(homePackage(context));
    }

    static String homePackage(Context context) {
        try {
            android.content.Intent home = new android.content.Intent(android.content.Intent.ACTION_MAIN)
                    .addCategory(android.content.Intent.CATEGORY_HOME);
            // MATCH_DEFAULT_ONLY yields the current default. With no default chosen this can be
            // the system chooser, which otherHome filters out.
            android.content.pm.ResolveInfo resolved = context.getPackageManager()
                    .resolveActivity(home, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
            if (resolved != null && resolved.activityInfo != null) return resolved.activityInfo.packageName;
        } catch (Exception ignored) {}
        // Null when nothing resolves or the lookup throws.
        return null;
    }

    // Plugin calls address APPS (launch/info/uninstall), never PTW: read the target package
    // from `package`, accepting `packageName` as an alias.
    private String pkgArg(PluginCall call) {
        // `package` wins when both keys are given. With neither, the empty string fails validation
        // downstream.
        String p = call.getString("package", null);
        return p != null ? p : call.getString("packageName", "");
    }

    // Well-formed package name that is not PTW itself.
    private boolean validOther(String pkg) {
        // Null, malformed, or PTW's own name all yield false.
        return pkg != null && PKG.matcher(pkg).matches() && !pkg.equals(getContext().getPackageName());
    }

    static String cachedIcon(android.content.pm.PackageManager pm, String pkg, int size) {
        // Stays 0 when the package info lookup fails, so the icon is still cached, under a zero
        // timestamp.
        long updated = 0;
        try {
            updated = pm.getPackageInfo(pkg, 0).lastUpdateTime;
        } catch (Exception ignored) {}
        // The key includes size, so one package requested at two sizes takes two cache entries.
        String key = LauncherRules.iconKey(pkg, updated, size);
        String cached = ICONS.get(key);
        if (cached != null) return cached;
        try {
            String url = toPngDataUrl(pm.getApplicationIcon(pkg), size);
            // Failed renders are not cached, so they are retried on the next call.
            if (url != null) ICONS.put(key, url);
            return url;
        } catch (Exception ignored) {
            return null;
        }
    }

    // getInstalledApps: the launcher's list read path in one call, icons included unless
    // `withIcons` is false. `category` is the app's declared category; `system` marks packages
    // with FLAG_SYSTEM. `isDefault` rides along so no separate isDefaultLauncher call is needed.
    @PluginMethod
    public void getInstalledApps(PluginCall call) {
        Context ctx = getContext();
        android.content.pm.PackageManager pm = ctx.getPackageManager();
        String selfPkg = ctx.getPackageName();
        // Guards against a null Boolean. An absent key defaults to true.
        boolean includeIcons = Boolean.TRUE.equals(call.getBoolean("withIcons", true));
        int size = LauncherRules.iconSize(call.getInt("iconSize"));
        // A package with several launcher activities is listed once. The first activity's label,
        // category and icon win.
        java.util.Set<String> seen = new java.util.HashSet<>();
        List<JSObject> apps = new ArrayList<>();
        for (android.content.pm.ResolveInfo ri : launchable(pm)) {
            if (ri.activityInfo == null) continue;
            String pkg = ri.activityInfo.packageName;
            // PTW never appears in its own list.
            if (pkg == null || pkg.equals(selfPkg) || !seen.add(pkg)) continue;
            String label;
            try {
                CharSequence l = ri.loadLabel(pm);
                // Falls back to the package name when the label is null or fails to load.
                label = l != null ? l.toString() : pkg;
            } catch (Exception e) {
                label = pkg;
            }
            android.content.pm.ApplicationInfo appInfo = ri.activityInfo.applicationInfo;
            JSObject o = new JSObject();
            o.put("package", pkg);
            o.put("label", label);
            // -1 is passed when the activity carries no application info.
            o.put("category", LauncherRules.categoryName(appInfo == null ? -1 : appInfo.category));
            o.put("system", appInfo != null && (appInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0);
            if (includeIcons) {
                String icon = cachedIcon(pm, pkg, size);
                if (icon != null) o.put("iconBase64", icon);
            }
            apps.add(o);
        }
        // Sorts by label, case-insensitive. Collections.sort is stable, so equal labels keep query
        // order.
        Collections.sort(apps,
                (a, b) -> a.getString("label", "").compareToIgnoreCase(b.getString("label", "")));
        JSArray arr = new JSArray();
        for (JSObject o : apps) arr.put(o);
        JSObject ret = new JSObject();
        ret.put("apps", arr);
        // Also records the current home when it is another launcher, so openPhoneHome can return
        // to it later.
        String home = homePackage(ctx);
        rememberOtherHome(ctx, home);
        ret.put("isDefault", selfPkg.equals(home));
        call.resolve(ret);
    }

    // "Open" on an app card: starts the package's launch intent.
    @PluginMethod
    public void launchApp(PluginCall call) {
        launchPkg(call, pkgArg(call));
    }

    // "Manage" on an app card: per-app info page.
    @PluginMethod
    public void openAppInfo(PluginCall call) {
        String pkg = pkgArg(call);
        JSObject ret = new JSObject();
        // Rejected input resolves with opened false rather than rejecting the call.
        if (!validOther(pkg)) {
            ret.put("opened", false);
            call.resolve(ret);
            return;
        }
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because the plugin context may not be an activity.
            android.content.Intent i = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    android.net.Uri.parse("package:" + pkg)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            ret.put("opened", true);
        } catch (Exception e) {
            ret.put("opened", false);
        }
        call.resolve(ret);
    }

    // "Remove" on an app card: ACTION_DELETE starts the system dialog - the user confirms,
    // Android removes, and the resulting PACKAGE_REMOVED broadcast pushes appsChanged.
    @PluginMethod
    public void uninstallApp(PluginCall call) {
        String pkg = pkgArg(call);
        JSObject ret = new JSObject();
        if (!validOther(pkg)) {
            ret.put("started", false);
            call.resolve(ret);
            return;
        }
        try {
            android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_DELETE,
                    android.net.Uri.parse("package:" + pkg)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            // Start it on the running activity when there is one, else on the plugin context.
            if (getActivity() != null) {
                getActivity().startActivity(i);
            } else {
                getContext().startActivity(i);
            }
            // True only means the dialog was launched. If the user cancels, no appsChanged
            // follows.
            ret.put("started", true);
        } catch (Exception e) {
            ret.put("started", false);
        }
        call.resolve(ret);
    }

    // Remember the user's last NON-PTW default launcher the instant PTW observes it, so
    // open-phone-home can return to the same launcher even after PTW has become default and
    // resolveActivity will only ever see PTW.
    static boolean otherHome(String home, String ownPackage) {
        // Null and empty values fail. The chooser and its settings fallback are not launchers to
        // return to.
        return home != null && !home.isEmpty() && !home.equals(ownPackage)
                // "android" = the ResolverActivity chooser; com.android.settings = its fallback.
                && !"android".equals(home) && !"com.android.settings".equals(home);
    }

    static void rememberOtherHome(Context ctx, String home) {
        if (otherHome(home, ctx.getPackageName())) {
            try {
                // Overwrites any earlier value, so the most recently observed other launcher is
                // the one remembered.
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit().putString("prev_home", home).apply();
            } catch (Exception ignored) {}
        }
    }

    // Known stock launcher packages, tried after the remembered previous home.
    static final String[] STOCK_HOMES = {
        "com.sec.android.app.launcher",          // Samsung One UI
        "com.google.android.apps.nexuslauncher", // Pixel
        "com.android.launcher3",                 // AOSP / most generics
        "com.miui.home",                         // Xiaomi / MIUI / HyperOS
        "com.oneplus.launcher",                  // OnePlus
        "com.motorola.launcher3",                // Motorola
        "com.huawei.android.launcher",           // Huawei / EMUI
    };
    @PluginMethod
    public void openPhoneHome(PluginCall call) {
        JSObject ret = new JSObject();
        String home = startOtherHome(getContext());
        ret.put("opened", home != null); // false: no other home could be started
        if (home != null) ret.put("package", home);
        call.resolve(ret);
    }

    /** Starts another home launcher (also LauncherFallback's switch); its package, or null. */
    static String startOtherHome(Context ctx) {
        android.content.pm.PackageManager pm = ctx.getPackageManager();
        String selfPkg = ctx.getPackageName();
        List<String> candidates = new ArrayList<>();
        // 1. The user's own pre-PTW choice, recorded whenever PTW saw it as the default home.
        try {
            // Adds null when nothing is stored; otherHome skips it in the loop below.
            candidates.add(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("prev_home", null));
        } catch (Exception ignored) {}
        // 2. Known stock homes by package.
        Collections.addAll(candidates, STOCK_HOMES);
        // 3. Every installed home activity. Queried once; candidates are only started when
        // they appear in this list.
        List<android.content.pm.ResolveInfo> others;
        try {
            others = pm.queryIntentActivities(new android.content.Intent(android.content.Intent.ACTION_MAIN)
                    .addCategory(android.content.Intent.CATEGORY_HOME), 0);
        } catch (Exception e) {
            // A failed query leaves nothing startable, so the call resolves with opened false.
            others = new ArrayList<>();
        }
        for (android.content.pm.ResolveInfo ri : others) {
            if (ri.activityInfo != null) candidates.add(ri.activityInfo.packageName);
        }
        java.util.Set<String> tried = new java.util.HashSet<>();
        for (String home : candidates) {
            // The tried set skips repeats, since the remembered and stock homes usually reappear
            // in the queried list.
            if (!otherHome(home, selfPkg) || !tried.add(home)) continue;
            for (android.content.pm.ResolveInfo ri : others) {
                // For a package with several home activities, each one is tried in turn until one
                // starts.
                if (ri.activityInfo != null && home.equals(ri.activityInfo.packageName)) {
                    try {
                        // The explicit class name targets that exact activity, bypassing the
                        // chooser and the current default.
                        ctx.startActivity(new android.content.Intent(android.content.Intent.ACTION_MAIN)
                                .addCategory(android.content.Intent.CATEGORY_HOME)
                                .setClassName(home, ri.activityInfo.name)
                                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
                        return home;
                    } catch (Exception ignored) {}
                }
            }
        }
        return null;
    }

    // Whether PTW is currently the default home launcher, plus the resolved home package
    // ("" when none resolves).
    @PluginMethod
    public void isDefaultLauncher(PluginCall call) {
        JSObject ret = new JSObject();
        String home = homePackage(getContext());
        rememberOtherHome(getContext(), home);
        ret.put("isDefault", getContext().getPackageName().equals(home));
        // homePackage is never null in the result.
        ret.put("homePackage", home == null ? "" : home);
        call.resolve(ret);
    }

    // Opens the system home-launcher picker, falling back to the default-apps list and then
    // Settings; reports which one opened in `via`.
    @PluginMethod
    public void openHomeSettings(PluginCall call) {
        JSObject ret = new JSObject();
        String via = openHomeSettingsFrom(getContext());
        ret.put("opened", via != null);
        if (via != null) ret.put("via", via);
        call.resolve(ret);
    }

    // Opens the system Settings app.
    @PluginMethod
    public void openPhoneSettings(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("opened", startSettings(getContext(), android.provider.Settings.ACTION_SETTINGS));
        call.resolve(ret);
    }

    // Tries each settings page in order; returns which one opened, or null.
    static String openHomeSettingsFrom(Context ctx) {
        // Order matters: the home picker first, then default apps, then general Settings. The
        // first to start decides `via`.
        if (startSettings(ctx, "android.settings.HOME_SETTINGS")) return "home";
        if (startSettings(ctx, "android.settings.MANAGE_DEFAULT_APPS_SETTINGS")) return "default_apps";
        if (startSettings(ctx, android.provider.Settings.ACTION_SETTINGS)) return "settings";
        return null;
    }

    static boolean startSettings(Context ctx, String action) {
        try {
            // A start failure such as a missing handler returns false, which is what moves the
            // caller on to the next fallback.
            ctx.startActivity(new android.content.Intent(action).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    static List<android.content.pm.ResolveInfo> launchable(android.content.pm.PackageManager pm) {
        android.content.Intent q = new android.content.Intent(android.content.Intent.ACTION_MAIN)
                .addCategory(android.content.Intent.CATEGORY_LAUNCHER);
        try {
            return pm.queryIntentActivities(q, 0);
        } catch (Exception e) {
            return new ArrayList<>(); // a failed query is an empty app list, never a broken shell
        }
    }

    /**
     * Same filtering, dedupe and ordering as getInstalledApps, but with packageName/appName keys,
     * no icons and no isDefault.
     */
    @PluginMethod
    public void listApps(PluginCall call) {
        Context ctx = getContext();
        android.content.pm.PackageManager pm = ctx.getPackageManager();
        String selfPkg = ctx.getPackageName();
        java.util.Set<String> seen = new java.util.HashSet<>();
        List<JSObject> apps = new ArrayList<>();
        for (android.content.pm.ResolveInfo ri : launchable(pm)) {
            if (ri.activityInfo == null) continue;
            String pkg = ri.activityInfo.packageName;
            if (pkg == null || pkg.equals(selfPkg) || !seen.add(pkg)) continue;
            String name;
            try {
                CharSequence label = ri.loadLabel(pm);
                name = label != null ? label.toString() : pkg;
            } catch (Exception e) {
                name = pkg;
            }
            JSObject o = new JSObject();
            o.put("packageName", pkg);
            o.put("appName", name);
            apps.add(o);
        }
        Collections.sort(apps, (a, b) -> a.getString("appName", "").compareToIgnoreCase(b.getString("appName", "")));
        JSArray arr = new JSArray();
        for (JSObject o : apps) arr.put(o);
        JSObject ret = new JSObject();
        ret.put("apps", arr);
        call.resolve(ret);
    }

    @PluginMethod
    public void getIcons(PluginCall call) {
        JSONArray packages = call.getArray("packages");
        // Clamped to 24..192 px: 10 becomes 24, 500 becomes 192.
        int size = LauncherRules.iconSize(call.getInt("size"));
        JSObject icons = new JSObject();
        if (packages != null) {
            android.content.pm.PackageManager pm = getContext().getPackageManager();
            // Entries past the first 40 are silently ignored, not reported as an error.
            int n = Math.min(packages.length(), MAX_ICONS_PER_CALL);
            for (int i = 0; i < n; i++) {
                // A duplicate package simply overwrites the same key in the result.
                String pkg = packages.optString(i, null);
                // Only packages with a launch intent get icons, so this discloses nothing
                // beyond the launchable list.
                if (pkg == null || !PKG.matcher(pkg).matches()
                        || pm.getLaunchIntentForPackage(pkg) == null) continue;
                String url = cachedIcon(pm, pkg, size);
                if (url != null) icons.put(pkg, url);
            }
        }
        JSObject ret = new JSObject();
        ret.put("icons", icons);
        call.resolve(ret);
    }

    @PluginMethod
    public void launch(PluginCall call) {
        launchPkg(call, call.getString("packageName", ""));
    }

    /**
     * `reason` tells invalid input, no launch intent (not_found) and a failed start (error) apart.
     */
    private void launchPkg(PluginCall call, String pkg) {
        JSObject ret = new JSObject();
        if (pkg == null || !PKG.matcher(pkg).matches() || pkg.equals(getContext().getPackageName())) {
            ret.put("launched", false);
            ret.put("reason", "invalid");
            call.resolve(ret);
            return;
        }
        try {
            android.content.pm.PackageManager pm = getContext().getPackageManager();
            android.content.Intent intent = pm.getLaunchIntentForPackage(pkg);
            if (intent == null) {
                ret.put("launched", false);
                ret.put("reason", "not_found");
                call.resolve(ret);
                return;
            }
            // RESET_TASK_IF_NEEDED opens the app's existing task in its launch state, as a
            // launcher tap would.
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                    | android.content.Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            if (getActivity() != null) {
                getActivity().startActivity(intent);
            } else {
                getContext().startActivity(intent);
            }
            ret.put("launched", true);
        } catch (Exception e) {
            ret.put("launched", false);
            ret.put("reason", "error");
        }
        call.resolve(ret);
    }

    // Any raster/adaptive drawable to a small PNG data URL for the home grid. PNG keeps icon
    // transparency. Returns null on failure: the caller degrades to no icon.
    static String toPngDataUrl(android.graphics.drawable.Drawable drawable, int size) {
        if (drawable == null) return null;
        // ARGB_8888 keeps the alpha channel that the PNG then preserves.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(size, size,
                android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        // The bounds scale the drawable to fill size x size whatever its intrinsic size.
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        if (!bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)) return null;
        bitmap.recycle();
        // NO_WRAP keeps the base64 text on one line so the data URL stays valid.
        return "data:image/png;base64," + android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP);
    }
}
