/*
 * Keeps reminder state in one private SharedPreferences file: the entry list with the time it was
 * last written, a list of armed ids, a config object, per-instance snooze counts and stop markers.
 * Each value is a JSON string that is parsed on read and rebuilt in full on write, so every getter
 * returns a fresh copy and every change is read, modify, then write back. Snoozes and stops share
 * the private obj/putObj helpers, and putObj prunes old records.
 */
package app.velvotix.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Out-of-app reminder state: entries, armed ids, config, snoozes and stops,
 * all in SharedPreferences. Stops and snoozes drop out after 48h so the maps
 * stay small.
 */
class PtwTaskReminderStore {
    private static final String PREFS = "ptw_task_reminders";
    private static final String K_ENTRIES = "entries";       // JSONArray of entry objects
    private static final String K_SCHEDULED_AT = "scheduled_at";
    private static final String K_SNOOZES = "snoozes";       // { instanceId: {n, at} }
    private static final String K_STOPPED = "stopped";       // { key: at }
    private static final String K_ARMED = "armed";           // JSONArray of ids
    private static final String K_CFG = "cfg";               // JSONObject
    /**
     * 48 × 60 × 60 × 1000 = 172,800,000 ms.
     */
    static final long KEEP_MS = 48L * 60 * 60 * 1000;

    private final SharedPreferences prefs;

    PtwTaskReminderStore(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Unreadable stored JSON gives an empty list rather than an error, and array elements that are
     * not objects are skipped.
     */
    List<JSONObject> entries() {
        List<JSONObject> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs.getString(K_ENTRIES, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) out.add(o);
            }
        } catch (Exception ignored) {}
        return out;
    }

    void setEntries(List<JSONObject> list) {
        JSONArray arr = new JSONArray();
        for (JSONObject o : list) arr.put(o);
        // Every entry write also stamps scheduled_at with the current time, so scheduledAt()
        // tracks the last entry rewrite.
        prefs.edit().putString(K_ENTRIES, arr.toString()).putLong(K_SCHEDULED_AT, System.currentTimeMillis()).apply();
    }

    /**
     * Returns the first entry whose id matches, as a parsed copy; edits to it persist only if
     * passed back through setEntries.
     */
    JSONObject entry(String id) {
        for (JSONObject o : entries()) if (id.equals(o.optString("id"))) return o;
        return null;
    }

    /**
     * Drops every entry with this id and always rewrites the list, so scheduled_at is refreshed
     * even when nothing matched.
     */
    void removeEntry(String id) {
        List<JSONObject> next = entries();
        for (Iterator<JSONObject> it = next.iterator(); it.hasNext(); ) {
            if (id.equals(it.next().optString("id"))) it.remove();
        }
        setEntries(next);
    }

    /**
     * 0 means entries have never been written.
     */
    long scheduledAt() { return prefs.getLong(K_SCHEDULED_AT, 0L); }

    List<String> armed() {
        List<String> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs.getString(K_ARMED, "[]"));
            for (int i = 0; i < arr.length(); i++) out.add(arr.optString(i));
        } catch (Exception ignored) {}
        return out;
    }

    void setArmed(List<String> ids) {
        JSONArray arr = new JSONArray();
        for (String id : ids) arr.put(id);
        prefs.edit().putString(K_ARMED, arr.toString()).apply();
    }

    JSONObject cfg() {
        try { return new JSONObject(prefs.getString(K_CFG, "{}")); } catch (Exception ignored) {}
        return new JSONObject();
    }

    void setCfg(JSONObject cfg) { prefs.edit().putString(K_CFG, cfg.toString()).apply(); }

    private JSONObject obj(String key) {
        try { return new JSONObject(prefs.getString(key, "{}")); } catch (Exception ignored) {}
        return new JSONObject();
    }

    /**
     * Values are either objects carrying an "at" field (snoozes) or a bare timestamp (stops); a
     * value without a readable time counts as 0 and is dropped.
     */
    private void putObj(String key, JSONObject o) {
        // Prune anything older than KEEP_MS while we're rewriting.
        long cutoff = System.currentTimeMillis() - KEEP_MS;
        JSONObject out = new JSONObject();
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            JSONObject v = o.optJSONObject(k);
            long at = v != null ? v.optLong("at", 0) : o.optLong(k, 0);
            // Example: at now − 49h lies before the cutoff of now − 48h, so it is dropped; at now
            // − 47h is kept.
            if (at >= cutoff) {
                try { out.put(k, o.get(k)); } catch (Exception ignored) {}
            }
        }
        prefs.edit().putString(key, out.toString()).apply();
    }

    /**
     * Reads without pruning, so a stop older than 48h still counts until the next stop() rewrites
     * the map.
     */
    boolean isStopped(String key) { return key != null && obj(K_STOPPED).has(key); }

    void stop(String key) {
        if (key == null || key.isEmpty()) return;
        JSONObject s = obj(K_STOPPED);
        try { s.put(key, System.currentTimeMillis()); } catch (Exception ignored) {}
        putObj(K_STOPPED, s);
    }

    int snoozeCount(String instanceId) {
        JSONObject o = obj(K_SNOOZES).optJSONObject(instanceId == null ? "" : instanceId);
        return o == null ? 0 : o.optInt("n", 0);
    }

    /**
     * Stores count + 1 and refreshes "at". Once an instance goes 48h without a snooze, a later
     * write prunes it and its count starts again from 0.
     */
    void addSnooze(String instanceId) {
        if (instanceId == null) return;
        JSONObject s = obj(K_SNOOZES);
        try { s.put(instanceId, new JSONObject().put("n", snoozeCount(instanceId) + 1).put("at", System.currentTimeMillis())); }
        catch (Exception ignored) {}
        putObj(K_SNOOZES, s);
    }

    /**
     * Only entries, armed ids and config are removed; snoozes, stops and scheduled_at remain.
     */
    void clearAll() {
        prefs.edit().remove(K_ENTRIES).remove(K_ARMED).remove(K_CFG).apply();
    }
}
