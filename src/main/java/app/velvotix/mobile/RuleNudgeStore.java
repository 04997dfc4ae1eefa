package app.velvotix.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Prefs persistence for the rule-nudge module. Every method uses the same
 * {@code SharedPreferences} file, and reads see the latest write in-process, so a read issued
 * immediately after a setter returns the written value even before an async {@code apply()} hits
 * disk.
 *
 * <p>Layout: {@code rules} (id -> rule JSON), {@code seq} (monotonic), {@code results}
 * (ring-capped mutation log), {@code sleepOn}/{@code sleepStart}/{@code sleepEnd} (minutes since
 * midnight), {@code enabled} (master switch). */
final class RuleNudgeStore {

    static final String PREFS = "ptw_rule_nudge";
    static final int MAX_RESULTS = 200;
    private final SharedPreferences prefs;

    RuleNudgeStore(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- rules ----

    JSONObject rules() {
        // A missing or unparsable value yields an empty object, so callers never get null here.
        try { return new JSONObject(prefs.getString("rules", "{}")); } catch (Exception e) { return new JSONObject(); }
    }

    void setRules(JSONObject all) {
        prefs.edit().putString("rules", all.toString()).apply();
    }

    JSONObject rule(String id) {
        return rules().optJSONObject(id);
    }

    /**
     * Read-modify-write of the whole map. A rule without a string id makes getString throw, so
     * nothing is written.
     */
    void putRule(JSONObject rule) {
        try {
            final JSONObject all = rules();
            all.put(rule.getString("id"), rule);
            setRules(all);
        } catch (Exception ignored) { /* malformed id - drop */ }
    }

    /**
     * Removing an absent id still rewrites the map, unchanged.
     */
    void removeRule(String id) {
        final JSONObject all = rules();
        all.remove(id);
        setRules(all);
    }

    /**
     * Order follows the JSON key iteration. Values that are not objects are skipped.
     */
    List<JSONObject> list() {
        final List<JSONObject> out = new ArrayList<>();
        final JSONObject all = rules();
        final Iterator<String> keys = all.keys();
        while (keys.hasNext()) {
            final JSONObject rule = all.optJSONObject(keys.next());
            if (rule != null) out.add(rule);
        }
        return out;
    }

    // ---- sleep window ----

    boolean sleepEnabled() { return prefs.getBoolean("sleepOn", false); }
    /**
     * Defaults are minutes since midnight: 1350 = 22*60+30 and 390 = 6*60+30. The default start is
     * later than the end, so the window crosses midnight.
     */
    int sleepStart() { return prefs.getInt("sleepStart", 1350); }
    int sleepEnd() { return prefs.getInt("sleepEnd", 390); }

    void setSleep(boolean on, int startMin, int endMin) {
        prefs.edit().putBoolean("sleepOn", on).putInt("sleepStart", startMin).putInt("sleepEnd", endMin).apply();
    }

    // ---- master switch ----

    boolean enabled() { return prefs.getBoolean("enabled", true); }
    void setEnabled(boolean on) { prefs.edit().putBoolean("enabled", on).apply(); }

    // ---- mutation log ----

    /** Appends one result with the next sequence number, keeping the newest {@link #MAX_RESULTS}. */
    synchronized void addResult(JSONObject result) {
        try {
            // The first call on empty prefs gives seq 1. seq is never reset, not even by drain, so
            // numbers stay increasing.
            final long seq = prefs.getLong("seq", 0) + 1;
            result.put("seq", seq);
            JSONArray arr;
            try { arr = new JSONArray(prefs.getString("results", "[]")); } catch (Exception e) { arr = new JSONArray(); }
            arr.put(result);
            // With 201 entries, copying starts at index 1, which drops only the oldest entry.
            if (arr.length() > MAX_RESULTS) {
                final JSONArray trimmed = new JSONArray();
                for (int i = arr.length() - MAX_RESULTS; i < arr.length(); i++) trimmed.put(arr.get(i));
                arr = trimmed;
            }
            // results and seq go in one edit, so the log and the counter are written together.
            prefs.edit().putString("results", arr.toString()).putLong("seq", seq).apply();
        } catch (Exception ignored) {}
    }

    synchronized JSONArray results() {
        try { return new JSONArray(prefs.getString("results", "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    /** Removes and returns entries with {@code seq <= upToSeq} (all entries when negative); newer
     * entries stay in storage. */
    synchronized JSONArray drain(long upToSeq) {
        final JSONArray all = results();
        final JSONArray matched = new JSONArray();
        final JSONArray keep = new JSONArray();
        try {
            for (int i = 0; i < all.length(); i++) {
                final JSONObject o = all.getJSONObject(i);
                // A negative upToSeq drains everything. An entry without seq reads as 0, so any
                // non-negative upToSeq drains it.
                if (upToSeq >= 0 && o.optLong("seq") > upToSeq) keep.put(o);
                else matched.put(o);
            }
        } catch (Exception ignored) { /* matched may be partial - fine */ }
        // Storage is replaced by the entries kept back; the drained ones are returned to the
        // caller.
        prefs.edit().putString("results", keep.toString()).apply();
        return matched;
    }
}
