/*
 * Keeps the brief's settings in SharedPreferences and its notification log in a SQLite table `n`
 * in the no-backup files directory. Settings hold the on/off flag with its consent version and
 * time, the retention hours, the per-app level choices as one JSON object, and the salt used for
 * conversation ids. Every database access goes through the single static connection under the
 * static LOCK. insert, rows and recentWithText all call prune, which removes rows older than the
 * retention window and then the oldest rows beyond MAX_ROWS. Changing an app's level with
 * setChosen also deletes or blanks that app's stored rows.
 */
package app.velvotix.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Settings, salt and the on-device row log. Rows live in an app-private,
 *  no-backup database and are pruned by retention time and a row cap. */
final class NotifyBriefStore {
  /**
   * Preference keys in this file are "enabled", "consentVersion", "consentAt", "retentionHours",
   * "apps" (a JSON object of package to level) and "salt".
   */
  static final String PREFS = "ptw_notify_brief";
  /**
   * Row cap enforced by prune after the retention cutoff is applied.
   */
  static final int MAX_ROWS = 5000;
  /**
   * enabled() reports false until a consent version of at least this value has been stored,
   * whatever the "enabled" flag says.
   */
  static final int CONSENT_VERSION_REQUIRED = 1;

  private final Context ctx;
  private final SharedPreferences sp;

  NotifyBriefStore(Context c) {
    // Holds the application context, so the store can outlive the caller's context.
    ctx = c.getApplicationContext();
    sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  // ---- settings ----
  boolean enabled() { return sp.getBoolean("enabled", false) && consentVersion() >= CONSENT_VERSION_REQUIRED; }
  int consentVersion() { return sp.getInt("consentVersion", 0); }
  long consentAt() { return sp.getLong("consentAt", 0); }
  /**
   * Turning on stamps the given consent version and the current time; enabling with version 0
   * still leaves enabled() false. Turning off keeps the consent fields but deletes every logged
   * row.
   */
  void setEnabled(boolean on, int version) {
    SharedPreferences.Editor e = sp.edit().putBoolean("enabled", on);
    if (on) e.putInt("consentVersion", version).putLong("consentAt", System.currentTimeMillis());
    e.apply();
    if (!on) clear();
  }
  /**
   * Defaults to 24 and is clamped on read as well as on write, so any stored value ends up in
   * 1..168.
   */
  int retentionHours() { return NotifyPolicy.clampRetentionHours(sp.getInt("retentionHours", 24)); }
  void setRetentionHours(int h) { sp.edit().putInt("retentionHours", NotifyPolicy.clampRetentionHours(h)).apply(); }

  /**
   * Returns null when the app has no entry or the JSON cannot be parsed; callers then rely on
   * NotifyPolicy.effectiveLevel for the default.
   */
  String chosenLevel(String pkg) {
    try {
      JSONObject o = new JSONObject(sp.getString("apps", "{}"));
      return o.has(pkg) ? o.optString(pkg, null) : null;
    } catch (Exception e) { return null; }
  }
  /**
   * An unreadable "apps" value yields an empty map rather than an error.
   */
  Map<String, String> allChosen() {
    Map<String, String> out = new HashMap<>();
    try {
      JSONObject o = new JSONObject(sp.getString("apps", "{}"));
      Iterator<String> it = o.keys();
      while (it.hasNext()) { String k = it.next(); out.put(k, o.optString(k, "")); }
    } catch (Exception ignore) { }
    return out;
  }
  /** Merge per-app choices; drops rows of apps set to off and scrubs stored
   *  text of apps below the text level. */
  void setChosen(Map<String, String> levels) {
    try {
      // Merges into the existing object, so apps missing from `levels` keep their earlier choice.
      JSONObject o = new JSONObject(sp.getString("apps", "{}"));
      for (Map.Entry<String, String> en : levels.entrySet()) {
        // Hard-denied packages are never written, so their level always comes from the deny-list.
        if (NotifyPolicy.isHardDenied(en.getKey())) continue;
        if (NotifyPolicy.LEVEL_OFF.equals(en.getValue()) || NotifyPolicy.LEVEL_COUNTS.equals(en.getValue())
            || NotifyPolicy.LEVEL_TEXT.equals(en.getValue())) {
          o.put(en.getKey(), en.getValue());
        } else {
          // A value that is not one of the three levels removes the entry, which sends that app
          // back to its default level.
          o.remove(en.getKey());
        }
      }
      sp.edit().putString("apps", o.toString()).apply();
    } catch (Exception ignore) { }
    // Runs for every entry in `levels`, including hard-denied keys, and even when the preference
    // write threw.
    scrubTextFor(levels);
  }

  /**
   * Returns the stored 16-byte salt. If none is stored or it fails to decode, fresh random bytes
   * replace it, and conversation ids computed afterwards no longer match ids in existing rows.
   */
  byte[] salt() {
    String b64 = sp.getString("salt", null);
    if (b64 != null) {
      try { return Base64.decode(b64, Base64.NO_WRAP); } catch (Exception ignore) { }
    }
    byte[] s = new byte[16];
    new SecureRandom().nextBytes(s);
    sp.edit().putString("salt", Base64.encodeToString(s, Base64.NO_WRAP)).apply();
    return s;
  }

  // ---- the local row log ----
  private static SQLiteDatabase db;
  /**
   * Static like `db`, so every store instance shares one lock. Java monitors are reentrant, so
   * insert can call prune and db() while already holding it.
   */
  private static final Object LOCK = new Object();

  /**
   * Opens lazily and reopens if the connection was closed. `responded` stays 0 until a reply is
   * recorded. The indexes serve the `posted` range scans and the (k, posted) lookup in
   * markResponded.
   */
  private SQLiteDatabase db() {
    synchronized (LOCK) {
      if (db == null || !db.isOpen()) {
        File f = new File(ctx.getNoBackupFilesDir(), "ptw-notify-brief.db");
        db = SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS n (id INTEGER PRIMARY KEY AUTOINCREMENT, k TEXT," +
          " pkg TEXT NOT NULL, conv TEXT, posted INTEGER NOT NULL," +
          " tlen INTEGER, xlen INTEGER, title TEXT, text TEXT, responded INTEGER DEFAULT 0, how INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX IF NOT EXISTS n_posted ON n(posted)");
        db.execSQL("CREATE INDEX IF NOT EXISTS n_k ON n(k, posted)");
      }
      return db;
    }
  }

  /**
   * A null title or text leaves the column NULL; rows() and recentWithText read that as no stored
   * text. Each insert prunes, so the table never holds more than MAX_ROWS rows for long.
   */
  void insert(String k, String pkg, String conv, long posted, int tlen, int xlen, String title, String text) {
    synchronized (LOCK) {
      ContentValues cv = new ContentValues();
      cv.put("k", k); cv.put("pkg", pkg); cv.put("conv", conv); cv.put("posted", posted);
      cv.put("tlen", tlen); cv.put("xlen", xlen);
      if (title != null) cv.put("title", title);
      if (text != null) cv.put("text", text);
      db().insert("n", null, cv);
      prune();
    }
  }

  /**
   * The `responded = 0` condition means only the first response is kept. A later call for the same
   * key and post time, or a call with no matching row, changes nothing.
   */
  void markResponded(String k, long postedAt, long respondedAt, int how) {
    synchronized (LOCK) {
      ContentValues cv = new ContentValues();
      cv.put("responded", respondedAt); cv.put("how", how);
      // only the not-yet-responded row with this key and post time
      db().update("n", cv, "k = ? AND posted = ? AND responded = 0", new String[]{k, String.valueOf(postedAt)});
    }
  }

  void prune() {
    synchronized (LOCK) {
      SQLiteDatabase d = db();
      // With 24 retention hours the cutoff is now minus 86,400,000 ms.
      long cutoff = System.currentTimeMillis() - retentionHours() * 3600000L;
      d.delete("n", "posted < ?", new String[]{String.valueOf(cutoff)});
      try (Cursor cur = d.rawQuery("SELECT COUNT(*) FROM n", null)) {
        // Example: 5003 rows after the time cut gives over = 3, so the three rows with the
        // earliest `posted` are deleted.
        if (cur.moveToFirst() && cur.getLong(0) > MAX_ROWS) {
          long over = cur.getLong(0) - MAX_ROWS;
          d.execSQL("DELETE FROM n WHERE id IN (SELECT id FROM n ORDER BY posted ASC LIMIT " + over + ")");
        }
      }
    }
  }

  /**
   * Prunes first, so expired rows are never returned. Both bounds are inclusive. Ascending order
   * lets NotifyBriefSummary group conversations in first-seen order. A NULL `conv` becomes "".
   */
  List<NotifyBriefSummary.Row> rows(long sinceMs, long untilMs) {
    synchronized (LOCK) {
      prune();
      List<NotifyBriefSummary.Row> out = new ArrayList<>();
      try (Cursor c = db().rawQuery(
          "SELECT pkg, conv, posted, tlen, xlen, title, responded FROM n WHERE posted >= ? AND posted <= ? ORDER BY posted ASC",
          new String[]{String.valueOf(sinceMs), String.valueOf(untilMs)})) {
        while (c.moveToNext()) {
          NotifyBriefSummary.Row r = new NotifyBriefSummary.Row();
          r.pkg = c.getString(0); r.convId = c.getString(1) == null ? "" : c.getString(1);
          r.postedAt = c.getLong(2); r.titleLen = c.getInt(3); r.textLen = c.getInt(4);
          r.title = c.isNull(5) ? null : c.getString(5);
          r.respondedAt = c.getLong(6);
          out.add(r);
        }
      }
      return out;
    }
  }

  /** Rows with stored text since sinceMs, optionally for one app;
   *  newest first, limit clamped to 1..200. */
  List<String[]> recentWithText(long sinceMs, String pkg, int limit) {
    synchronized (LOCK) {
      prune();
      List<String[]> out = new ArrayList<>();
      // The limit is clamped before it is placed in the SQL text: 0 becomes 1 and 500 becomes 200.
      String sql = "SELECT pkg, conv, posted, title, text, responded FROM n WHERE posted >= ? AND text IS NOT NULL"
          + (pkg != null ? " AND pkg = ?" : "") + " ORDER BY posted DESC LIMIT " + Math.max(1, Math.min(200, limit));
      String[] args = pkg != null ? new String[]{String.valueOf(sinceMs), pkg} : new String[]{String.valueOf(sinceMs)};
      try (Cursor c = db().rawQuery(sql, args)) {
        while (c.moveToNext()) {
          // Each entry is {pkg, conv, posted, title or "", text, responded}, with the numbers as
          // decimal strings.
          out.add(new String[]{c.getString(0), c.getString(1), String.valueOf(c.getLong(2)),
            c.isNull(3) ? "" : c.getString(3), c.getString(4), String.valueOf(c.getLong(5))});
        }
      }
      return out;
    }
  }

  /**
   * Does not prune, so rows past retention are counted until the next insert or read prunes them.
   */
  Map<String, Integer> countsByApp() {
    synchronized (LOCK) {
      Map<String, Integer> out = new HashMap<>();
      try (Cursor c = db().rawQuery("SELECT pkg, COUNT(*) FROM n GROUP BY pkg", null)) {
        while (c.moveToNext()) out.put(c.getString(0), c.getInt(1));
      }
      return out;
    }
  }

  int rowCount() {
    synchronized (LOCK) {
      try (Cursor c = db().rawQuery("SELECT COUNT(*) FROM n", null)) {
        return c.moveToFirst() ? c.getInt(0) : 0;
      }
    }
  }

  /** Deletes every stored row. */
  void clear() {
    synchronized (LOCK) {
      try { db().delete("n", null, null); } catch (Exception ignore) { }
    }
  }

  /**
   * For an "off" level, deletes all rows of that package. For any other value except "text",
   * including "counts" and unknown values, it nulls title and text but keeps counts and timings.
   */
  private void scrubTextFor(Map<String, String> levels) {
    synchronized (LOCK) {
      try {
        for (Map.Entry<String, String> en : levels.entrySet()) {
          if (NotifyPolicy.LEVEL_OFF.equals(en.getValue())) {
            db().delete("n", "pkg = ?", new String[]{en.getKey()});
          } else if (!NotifyPolicy.LEVEL_TEXT.equals(en.getValue())) {
            ContentValues cv = new ContentValues();
            cv.putNull("title"); cv.putNull("text");
            db().update("n", cv, "pkg = ?", new String[]{en.getKey()});
          }
        }
      } catch (Exception ignore) { }
    }
  }
}
