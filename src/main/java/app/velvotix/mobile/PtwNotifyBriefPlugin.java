package app.velvotix.mobile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Notification Brief: the page's side of the on-device notification log that
 * PtwNotificationListener fills. Consent, per-app levels, retention, the
 * summary and the recent stored texts; everything stays in NotifyBriefStore.
 *
 *   - Consent: the brief is OFF until setEnabled is called with a consent
 *     version ≥ NotifyBriefStore.CONSENT_VERSION_REQUIRED; turning it off
 *     deletes every stored row.
 *   - Capture also needs the system's Notification Access for the listener.
 */
@CapacitorPlugin(name = "PtwNotifyBrief")
public class PtwNotifyBriefPlugin extends Plugin {

    private NotifyBriefStore store() { return new NotifyBriefStore(getContext()); }

    static boolean accessGranted(Context ctx) {
        return NotificationManagerCompat.getEnabledListenerPackages(ctx).contains(ctx.getPackageName());
    }

    private JSObject statusJson() {
        NotifyBriefStore store = store();
        boolean granted = accessGranted(getContext());
        JSObject o = new JSObject();
        o.put("enabled", store.enabled());
        o.put("consentVersion", store.consentVersion());
        o.put("consentVersionRequired", NotifyBriefStore.CONSENT_VERSION_REQUIRED);
        o.put("consentAt", store.consentAt());
        o.put("accessGranted", granted);
        o.put("listenerConnected", PtwNotificationListener.connected);
        // Capturing only when the local gate is on and the system has granted access.
        o.put("active", store.enabled() && granted);
        o.put("retentionHours", store.retentionHours());
        o.put("rowCount", store.rowCount());
        return o;
    }

    @PluginMethod
    public void getStatus(PluginCall call) { call.resolve(statusJson()); }

    /** Turning ON requires the consent version (≥ required); turning OFF always
     *  succeeds and deletes every stored row. */
    @PluginMethod
    public void setEnabled(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        if (on) {
            Integer version = call.getInt("consentVersion");
            if (version == null || version < NotifyBriefStore.CONSENT_VERSION_REQUIRED) {
                call.reject("consent required: pass the consentVersion of the consent screen the person agreed to");
                return;
            }
            store().setEnabled(true, version);
        } else {
            store().setEnabled(false, 0);
        }
        call.resolve(statusJson());
    }

    /** Deletes every stored row and keeps the settings. */
    @PluginMethod
    public void clear(PluginCall call) {
        store().clear();
        call.resolve(statusJson());
    }

    /** Open the system Notification Access settings and resolve the status
     *  plus whether the settings screen could be opened. */
    @PluginMethod
    public void requestAccess(PluginCall call) {
        if (!store().enabled()) {
            call.reject("turn the notification brief on first (setEnabled with the person's consent)");
            return;
        }
        Context ctx = getContext();
        boolean opened = true;
        try {
            // The listener's own page first; the plain Notification Access list if that fails.
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS);
            intent.putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                    new ComponentName(ctx, PtwNotificationListener.class).flattenToString());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception ignored) {
            try {
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            } catch (Exception e) {
                opened = false;
            }
        }
        JSObject o = statusJson();
        o.put("opened", opened);
        call.resolve(o);
    }

    /**
     * Launchable apps, plus those with a choice or stored rows, each with its
     * category and effective level. Hard-denied apps are never listed.
     * Out: status + apps[ { package, pkgHash, label, category, level, chosen, rows } ].
     */
    @PluginMethod
    public void getApps(PluginCall call) {
        Context ctx = getContext();
        NotifyBriefStore store = store();
        PackageManager pm = ctx.getPackageManager();
        Map<String, String> chosen = store.allChosen();
        Map<String, Integer> counts = store.countsByApp();
        Map<String, String> labels = new HashMap<>();
        TreeSet<String> pkgs = new TreeSet<>();
        try {
            List<ResolveInfo> launchable = pm.queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
            for (ResolveInfo ri : launchable) {
                String pkg = ri.activityInfo.packageName;
                pkgs.add(pkg);
                labels.put(pkg, String.valueOf(ri.loadLabel(pm)));
            }
        } catch (Exception ignored) {}
        pkgs.addAll(chosen.keySet());
        pkgs.addAll(counts.keySet());
        JSArray apps = new JSArray();
        for (String pkg : pkgs) {
            if (pkg.equals(ctx.getPackageName()) || NotifyPolicy.isHardDenied(pkg)) continue;
            String level = chosen.get(pkg);
            JSObject o = new JSObject();
            o.put("package", pkg);
            o.put("pkgHash", NotifyPolicy.sha1Hex(pkg));
            o.put("label", labels.containsKey(pkg) ? labels.get(pkg) : pkg);
            o.put("category", NotifyPolicy.categoryByName(pkg));
            // No stored choice: the default for the app's category.
            o.put("level", level != null ? level : NotifyPolicy.defaultLevel(pkg, false));
            o.put("chosen", level != null);
            o.put("rows", counts.containsKey(pkg) ? counts.get(pkg) : 0);
            apps.put(o);
        }
        JSObject out = statusJson();
        out.put("apps", apps);
        call.resolve(out);
    }

    /** { levels: { package: "off" | "counts" | "text" | anything else for the default } } */
    @PluginMethod
    public void setAppLevels(PluginCall call) {
        JSObject levels = call.getObject("levels", new JSObject());
        Map<String, String> map = new HashMap<>();
        Iterator<String> it = levels.keys();
        while (it.hasNext()) {
            String pkg = it.next();
            map.put(pkg, levels.optString(pkg, ""));
        }
        store().setChosen(map);
        call.resolve(statusJson());
    }

    /** { hours }, clamped by the store to 1..168 (0 or less gives 24). */
    @PluginMethod
    public void setRetention(PluginCall call) {
        store().setRetentionHours(call.getInt("hours", 24));
        call.resolve(statusJson());
    }

    /**
     * Resolves rather than rejects while the brief is off, with the empty
     * lists beside the status. Returns false so the caller stops.
     */
    private boolean gate(PluginCall call, String... lists) {
        if (store().enabled()) return true;
        JSObject o = statusJson();
        for (String name : lists) o.put(name, new JSArray());
        call.resolve(o);
        return false;
    }

    /**
     * The summary for a window.
     * In:  sinceMs? (default: the retention window before untilMs), untilMs? (default now),
     *      maxConversations? (per app, default 5, 1..50), maxPeople? (default 10, 1..50)
     * Out: status + sinceMs, untilMs, total, conversations,
     *      apps[ { package, pkgHash, category, count, responded,
     *              conversations[ { convId, label, index, count, responded, lastAt,
     *                               avgTextLen, medianResponseMs } ] } ],
     *      people[ { rank, package, convId, label, index, count, responded, medianResponseMs } ].
     */
    @PluginMethod
    public void getSummary(PluginCall call) {
        if (!gate(call, "apps", "people")) return;
        NotifyBriefStore store = store();
        long until = call.getLong("untilMs", System.currentTimeMillis());
        long since = call.getLong("sinceMs", until - store.retentionHours() * 3600000L);
        int maxConv = Math.max(1, Math.min(50, call.getInt("maxConversations", 5)));
        int maxPeople = Math.max(1, Math.min(50, call.getInt("maxPeople", 10)));
        NotifyBriefSummary.Summary s = NotifyBriefSummary.build(
                store.rows(since, until), since, until, maxConv, maxPeople);
        JSArray apps = new JSArray();
        for (NotifyBriefSummary.AppSum a : s.apps) {
            JSObject o = new JSObject();
            o.put("package", a.pkg);
            o.put("pkgHash", NotifyPolicy.sha1Hex(a.pkg));
            o.put("category", NotifyPolicy.categoryByName(a.pkg));
            o.put("count", a.count);
            o.put("responded", a.responded);
            JSArray convs = new JSArray();
            for (NotifyBriefSummary.Conv c : a.conversations) {
                JSObject co = new JSObject();
                co.put("convId", c.convId);
                // The label is null when no row of the conversation kept text.
                if (c.label != null) co.put("label", c.label);
                co.put("index", c.index);
                co.put("count", c.count);
                co.put("responded", c.responded);
                co.put("lastAt", c.lastAt);
                co.put("avgTextLen", c.avgTextLen);
                co.put("medianResponseMs", c.medianResponseMs);
                convs.put(co);
            }
            o.put("conversations", convs);
            apps.put(o);
        }
        JSArray people = new JSArray();
        for (NotifyBriefSummary.Person p : s.people) {
            JSObject o = new JSObject();
            o.put("rank", p.rank);
            o.put("package", p.pkg);
            o.put("convId", p.convId);
            if (p.label != null) o.put("label", p.label);
            o.put("index", p.index);
            o.put("count", p.count);
            o.put("responded", p.responded);
            o.put("medianResponseMs", p.medianResponseMs);
            people.put(o);
        }
        JSObject out = statusJson();
        out.put("sinceMs", s.sinceMs);
        out.put("untilMs", s.untilMs);
        out.put("total", s.total);
        out.put("conversations", s.conversations);
        out.put("apps", apps);
        out.put("people", people);
        call.resolve(out);
    }

    /**
     * The stored texts, newest first (only apps at the text level keep any).
     * In:  sinceMs? (default: the retention window), package?, limit? (default 50, 1..200)
     * Out: status + items[ { package, convId, postedAt, title, text, respondedAt } ].
     */
    @PluginMethod
    public void getRecent(PluginCall call) {
        if (!gate(call, "items")) return;
        NotifyBriefStore store = store();
        long since = call.getLong("sinceMs", System.currentTimeMillis() - store.retentionHours() * 3600000L);
        JSArray items = new JSArray();
        for (String[] r : store.recentWithText(since, call.getString("package"), call.getInt("limit", 50))) {
            JSObject o = new JSObject();
            o.put("package", r[0]);
            o.put("convId", r[1]);
            o.put("postedAt", Long.parseLong(r[2]));
            o.put("title", r[3]);
            o.put("text", r[4]);
            o.put("respondedAt", Long.parseLong(r[5]));
            items.put(o);
        }
        JSObject out = statusJson();
        out.put("items", items);
        call.resolve(out);
    }
}
