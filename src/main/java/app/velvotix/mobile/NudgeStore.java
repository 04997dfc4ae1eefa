package app.velvotix.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.telecom.TelecomManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;

/**
 * Persistence and policy helpers for the doomscroll nudge feature.
 *
 * All preferences live in one SharedPreferences file.
 *
 * The candidate computation (see {@link #candidates}) decides which launcher apps
 * are even offered for monitoring.
 */
final class NudgeStore {

  /**
   * Every key in this class lives in this one file, so renaming it drops all saved settings and
   * logs.
   */
  static final String PREFS_NAME = "ptw_nudge";

  // ── keys ──
  private static final String K_ENABLED = "enabled";
  private static final String K_THRESHOLD = "threshold_min";     // minutes of scrolling before the first nudge
  private static final String K_COOLDOWN = "cooldown_min";       // minutes between nudges
  private static final String K_MAX_PER_DAY = "max_per_day";     // cap on nudges per calendar day
  private static final String K_QUIET_START = "quiet_start_min"; // minute-of-day, -1 = none
  private static final String K_QUIET_END = "quiet_end_min";
  private static final String K_WATCHED = "watched_json";        // packages the user chose to monitor
  private static final String K_NEXT_NAME = "next_name";         // quest's next step pushed up from JS
  private static final String K_NEXT_MIN = "next_minutes";
  private static final String K_NEXT_ID = "next_task_id";
  private static final String K_NEXT_AT = "next_at";             // when the next step was last pushed
  // "a focus session is in flight" signal pushed from JS. Checked for age by
  // isTaskRunning(), like the next step.
  private static final String K_RUNNING = "task_running";
  private static final String K_RUNNING_AT = "task_running_at";
  private static final String K_SNOOZE_UNTIL = "snooze_until";
  private static final String K_LAST_NUDGE_AT = "last_nudge_at";
  private static final String K_SHOWN_LOG = "shown_log";        // JSONArray of epoch-ms
  private static final String K_ACTED_LOG = "acted_log";        // JSONArray of epoch-ms
  private static final String K_SHOWN_TOTAL = "shown_total";
  private static final String K_ACTED_TOTAL = "acted_total";

  // Cap log size so prefs never grow without bound.
  private static final int LOG_CAP = 300;

  static final int DEFAULT_THRESHOLD_MIN = 10;
  static final int DEFAULT_COOLDOWN_MIN = 45;
  static final int DEFAULT_MAX_PER_DAY = 4;

  // A "focus session is in flight" signal older than this is stale.
  static final long TASK_RUNNING_MAX_AGE_MS = 6L * 60L * 60L * 1000L;

  static final long SNOOZE_MS = 60L * 60L * 1000L; // "Remind me in 1 hour"

  // A pushed "next step" older than this is stale.
  static final long NEXT_TASK_MAX_AGE_MS = 4L * 60L * 60L * 1000L;

  /**
   * Known scrolling/video platforms. System apps are only offered when they're
   * listed here, and listed apps without a category tag are still checked by
   * default.
   */
  static final Set<String> FALLBACK_PACKAGES = new HashSet<>(Arrays.asList(
      "com.instagram.android",
      "com.instagram.barcelona",
      "com.zhiliaoapp.musically",   // TikTok
      "com.ss.android.ugc.trill",   // TikTok (intl)
      "com.google.android.youtube",
      "com.facebook.katana",
      "com.facebook.lite",
      "com.twitter.android",
      "com.snapchat.android",
      "com.reddit.frontpage",
      "com.pinterest",
      "com.tumblr",
      "tv.twitch.android.app",
      "com.netflix.mediaclient",
      "xyz.blueskyweb.app",
      "org.joinmastodon.android",
      "com.bereal.ft"
  ));

  // Hard exclusions — always "never watched".
  private static final Set<String> NEVER_EXACT = new HashSet<>(Arrays.asList(
      "app.velvotix.mobile",
      "android",
      "com.android.systemui",
      "com.android.settings",
      "com.android.launcher",
      "com.android.launcher3",
      "com.google.android.apps.nexuslauncher",
      "com.sec.android.app.launcher",
      "com.miui.home",
      // phone / calls / emergency / navigation / security
      "com.android.dialer",
      "com.google.android.dialer",
      "com.samsung.android.dialer",
      "com.android.incallui",
      "com.android.server.telecom",
      "com.google.android.apps.maps",
      "com.google.android.apps.mapslite",
      "com.waze",
      "com.here.app.maps",
      "com.android.emergency",
      "com.google.android.permissioncontroller",
      "com.android.permissioncontroller",
      "com.google.android.packageinstaller",
      "com.android.packageinstaller"
  ));

  private static final Set<String> BANKING_TOKENS = new HashSet<>(Arrays.asList(
      "paypal", "venmo", "zelle", "revolut", "monzo", "chime", "wellsfargo",
      "capitalone", "chase", "citi", "citibank", "hsbc", "barclays",
      "santander", "schwab", "fidelity", "coinbase", "americanexpress",
      "amex", "n26", "nubank", "cashapp", "wise", "starling", "monese",
      "lloyds", "natwest", "usbank", "pnc", "truist"
  ));

  private final SharedPreferences sp;
  private final Context ctx;

  NudgeStore(Context ctx) {
    this.ctx = ctx.getApplicationContext();
    this.sp = this.ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  // ── master switch ──

  boolean isEnabled() {
    return sp.getBoolean(K_ENABLED, false);
  }

  void setEnabled(boolean enabled) {
    sp.edit().putBoolean(K_ENABLED, enabled).apply();
  }

  // ── thresholds ──

  int thresholdMinutes() {
    return sp.getInt(K_THRESHOLD, DEFAULT_THRESHOLD_MIN);
  }

  int cooldownMinutes() {
    return sp.getInt(K_COOLDOWN, DEFAULT_COOLDOWN_MIN);
  }

  int maxPerDay() {
    return sp.getInt(K_MAX_PER_DAY, DEFAULT_MAX_PER_DAY);
  }

  /**
   * Only the setters clamp, e.g. 0 is stored as 1 and 500 as 240; the getters return whatever is
   * stored or the default.
   */
  void setThresholdMinutes(int v) {
    sp.edit().putInt(K_THRESHOLD, clamp(v, 1, 240)).apply();
  }

  void setCooldownMinutes(int v) {
    sp.edit().putInt(K_COOLDOWN, clamp(v, 1, 1440)).apply();
  }

  void setMaxPerDay(int v) {
    sp.edit().putInt(K_MAX_PER_DAY, clamp(v, 1, 50)).apply();
  }

  // ── quiet hours (minute-of-day, -1 means "not set") ──

  int quietStartMinute() {
    return sp.getInt(K_QUIET_START, -1);
  }

  int quietEndMinute() {
    return sp.getInt(K_QUIET_END, -1);
  }

  /**
   * Stored as given, unlike the clamped setters; isQuietNow treats any negative value as unset.
   */
  void setQuiet(int startMinute, int endMinute) {
    sp.edit().putInt(K_QUIET_START, startMinute).putInt(K_QUIET_END, endMinute).apply();
  }

  // ── watched packages ──

  /**
   * True once a watch list has been saved, which tells "never configured"
   * apart from a deliberately emptied list.
   */
  boolean hasCustomWatched() {
    // An empty list saved as "[]" still counts as custom, so watchedPackages returns it empty
    // instead of falling back to defaults.
    return sp.contains(K_WATCHED);
  }

  Set<String> watchedPackages() {
    String raw = sp.getString(K_WATCHED, null);
    if (raw == null) {
      // No custom list yet — default to the checked candidates.
      Set<String> defaults = new LinkedHashSet<>();
      // Defaults are recomputed from installed apps on every call until a list is saved, so
      // installs and uninstalls change the result.
      for (Candidate c : candidates(ctx)) {
        if (c.defaultChecked) defaults.add(c.packageName);
      }
      return defaults;
    }
    Set<String> set = new LinkedHashSet<>();
    try {
      // Malformed JSON keeps whatever entries parsed before the error, possibly none.
      JSONArray arr = new JSONArray(raw);
      for (int i = 0; i < arr.length(); i++) {
        set.add(arr.getString(i));
      }
    } catch (Exception ignored) {
    }
    return set;
  }

  /**
   * Duplicates are stored but collapse on read into the LinkedHashSet, which keeps first-seen
   * order.
   */
  void setWatchedPackages(List<String> packages) {
    JSONArray arr = new JSONArray();
    for (String pkg : packages) arr.put(pkg);
    sp.edit().putString(K_WATCHED, arr.toString()).apply();
  }

  // ── next step (written by the page bridge) ──

  void setNextTask(String name, int minutes, String taskId) {
    // Null name or id is stored as "", which freshNextTaskName reports as null.
    sp.edit()
        .putString(K_NEXT_NAME, name == null ? "" : name)
        .putInt(K_NEXT_MIN, minutes)
        .putString(K_NEXT_ID, taskId == null ? "" : taskId)
        .putLong(K_NEXT_AT, System.currentTimeMillis())
        .apply();
  }

  /**
   * The last pushed step name, trimmed, or null if it is empty or older than
   * NEXT_TASK_MAX_AGE_MS.
   */
  String freshNextTaskName(long nowMs) {
    String name = sp.getString(K_NEXT_NAME, "");
    if (name == null || name.trim().isEmpty()) return null;
    // Boundary is inclusive. Pushed at 10:00, the name is still fresh at exactly 14:00 and null
    // one millisecond later. A missing timestamp reads as 0, which is always stale.
    return nowMs - sp.getLong(K_NEXT_AT, 0L) > NEXT_TASK_MAX_AGE_MS ? null : name.trim();
  }

  /**
   * Minutes and id are not age-checked; pair them with a non-null freshNextTaskName.
   */
  int nextTaskMinutes() {
    return sp.getInt(K_NEXT_MIN, 0);
  }

  String nextTaskId() {
    return sp.getString(K_NEXT_ID, "");
  }

  // ── whether a focus session is in flight (written by the page bridge) ──

  /** Record that a session started or stopped, as pushed by the web runtime. */
  void setTaskRunning(boolean running) {
    sp.edit()
        .putBoolean(K_RUNNING, running)
        .putLong(K_RUNNING_AT, System.currentTimeMillis())
        .apply();
  }

  /**
   * True only if a session was pushed as running within TASK_RUNNING_MAX_AGE_MS;
   * an older push counts as "not running".
   */
  boolean isTaskRunning(long nowMs) {
    if (!sp.getBoolean(K_RUNNING, false)) return false;
    // Exactly TASK_RUNNING_MAX_AGE_MS old still counts as running; a missing timestamp reads as 0
    // and counts as stale.
    return nowMs - sp.getLong(K_RUNNING_AT, 0L) <= TASK_RUNNING_MAX_AGE_MS;
  }

  // ── snooze / cooldown bookkeeping ──

  long snoozeUntil() {
    return sp.getLong(K_SNOOZE_UNTIL, 0L);
  }

  void snoozeForOneHour() {
    // Replaces any earlier snooze, so a second tap restarts the hour from now. The default of 0
    // means not snoozed.
    sp.edit().putLong(K_SNOOZE_UNTIL, System.currentTimeMillis() + SNOOZE_MS).apply();
  }

  long lastNudgeAt() {
    return sp.getLong(K_LAST_NUDGE_AT, 0L);
  }

  // ── delivery accounting (measured locally) ──

  void recordShown(long atMs) {
    JSONArray log = appendCapped(readLog(K_SHOWN_LOG), atMs);
    // Also stamps the last-nudge time read by lastNudgeAt. The total keeps counting after the log
    // drops old entries.
    sp.edit()
        .putString(K_SHOWN_LOG, log.toString())
        .putLong(K_LAST_NUDGE_AT, atMs)
        .putInt(K_SHOWN_TOTAL, sp.getInt(K_SHOWN_TOTAL, 0) + 1)
        .apply();
  }

  void recordActed(long atMs) {
    JSONArray log = appendCapped(readLog(K_ACTED_LOG), atMs);
    sp.edit()
        .putString(K_ACTED_LOG, log.toString())
        .putInt(K_ACTED_TOTAL, sp.getInt(K_ACTED_TOTAL, 0) + 1)
        .apply();
  }

  int shownSince(long sinceMs) {
    return countSince(readLog(K_SHOWN_LOG), sinceMs);
  }

  int actedSince(long sinceMs) {
    return countSince(readLog(K_ACTED_LOG), sinceMs);
  }

  int shownTotal() {
    return sp.getInt(K_SHOWN_TOTAL, 0);
  }

  int actedTotal() {
    return sp.getInt(K_ACTED_TOTAL, 0);
  }

  /** Epoch-ms of local midnight today. */
  static long startOfTodayMs(long nowMs) {
    // Uses the device's default time zone, so "today" follows local time.
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(nowMs);
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }

  // ── quiet-hours check ──

  boolean isQuietNow(long nowMs) {
    int start = quietStartMinute();
    int end = quietEndMinute();
    // Equal start and end mean no quiet hours, not all day.
    if (start < 0 || end < 0 || start == end) return false;
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(nowMs);
    // For example, 22:30 gives 1350.
    int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    if (start < end) {
      // Start is inclusive and end exclusive. 09:00 to 17:00 is quiet from 540 through 1019.
      return now >= start && now < end;
    }
    // Range wraps midnight, e.g. 22:00 -> 07:00.
    return now >= start || now < end;
  }

  // ── log helpers ──

  private JSONArray readLog(String key) {
    try {
      // A corrupt log reads as empty, so its counts restart from zero.
      return new JSONArray(sp.getString(key, "[]"));
    } catch (Exception e) {
      return new JSONArray();
    }
  }

  private JSONArray appendCapped(JSONArray log, long value) {
    JSONArray out = new JSONArray();
    // Keep only the most recent LOG_CAP entries.
    int start = Math.max(0, log.length() - (LOG_CAP - 1));
    for (int i = start; i < log.length(); i++) {
      // optLong turns a non-numeric entry into 0, which never counts toward a positive sinceMs.
      out.put(log.optLong(i));
    }
    out.put(value);
    return out;
  }

  private int countSince(JSONArray log, long sinceMs) {
    int n = 0;
    for (int i = 0; i < log.length(); i++) {
      if (log.optLong(i) >= sinceMs) n++;
    }
    return n;
  }

  private static int clamp(int v, int lo, int hi) {
    return Math.max(lo, Math.min(hi, v));
  }

  // ── quiet-hours / time parsing ──

  /**
   * Parse a daily time into minute-of-day. Accepts "HH:mm" strings or raw
   * minute numbers (as Number or string).
   *
   * Returns -1 ("not set") when nothing parses.
   */
  static int parseMinuteOfDay(Object value) {
    if (value == null) return -1;
    if (value instanceof Number) {
      int n = ((Number) value).intValue();
      // intValue truncates, e.g. 90.7 becomes 90. Values of 1440 and above are rejected.
      return (n >= 0 && n < 24 * 60) ? n : -1;
    }
    String s = value.toString().trim();
    if (s.isEmpty()) return -1;
    try {
      if (s.contains(":")) {
        // "7:5" gives 425. "07:30:15" ignores the seconds and gives 450. "12:" splits to a single
        // part, so parts[1] throws and the result is -1.
        String[] parts = s.split(":");
        int h = Integer.parseInt(parts[0]);
        int m = Integer.parseInt(parts[1]);
        if (h < 0 || h > 23 || m < 0 || m > 59) return -1;
        return h * 60 + m;
      }
      int n = Integer.parseInt(s);
      return (n >= 0 && n < 24 * 60) ? n : -1;
    } catch (Exception e) {
      // A malformed value counts as "not set".
      return -1;
    }
  }

  /** Minute-of-day -> "HH:mm", or null when unset (<0). */
  static String formatMinuteOfDay(int minuteOfDay) {
    if (minuteOfDay < 0) return null;
    // Locale.US keeps ASCII digits; 425 formats as "07:05".
    return String.format(Locale.US, "%02d:%02d", minuteOfDay / 60, minuteOfDay % 60);
  }

  // ── never-watched ──

  static boolean looksLikeBanking(String pkg, String appName) {
    String p = pkg.toLowerCase(Locale.US);
    if (p.contains("bank") || p.contains("banking")) return true;
    // Match whole dot-segments, not substrings.
    for (String seg : p.split("\\.")) {
      if (BANKING_TOKENS.contains(seg)) return true;
    }
    // Prefix match covers every package under this name.
    if (p.startsWith("com.squareup.cash")) return true;
    if (appName != null) {
      String n = appName.toLowerCase(Locale.US);
      if (n.contains("bank") || n.contains("banking")) return true;
    }
    return false;
  }

  static boolean isNeverWatched(Context ctx, String pkg, String appName, int category) {
    if (pkg == null) return true;
    if (NEVER_EXACT.contains(pkg)) return true;
    // Any app in the maps category is excluded, whatever its package.
    if (category == ApplicationInfo.CATEGORY_MAPS) return true;
    if (looksLikeBanking(pkg, appName)) return true;

    PackageManager pm = ctx.getPackageManager();
    // If either lookup throws, the package is treated as watchable.
    try {
      // Default launcher / home screen.
      Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
      ResolveInfo resolve = pm.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
      if (resolve != null && resolve.activityInfo != null
          && pkg.equals(resolve.activityInfo.packageName)) {
        return true;
      }
      // Default dialer.
      TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
      if (tm != null && pkg.equals(tm.getDefaultDialerPackage())) return true;
    } catch (Exception ignored) {
    }
    return false;
  }

  /**
   * For a package that is not installed, name stays null and category undefined, so only the
   * package-name checks can exclude it.
   */
  static boolean isNeverWatched(Context ctx, String pkg) {
    int category = ApplicationInfo.CATEGORY_UNDEFINED;
    String name = null;
    try {
      ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(pkg, 0);
      name = ctx.getPackageManager().getApplicationLabel(ai).toString();
      category = ai.category;
    } catch (Exception ignored) {
    }
    return isNeverWatched(ctx, pkg, name, category);
  }

  // ── candidates ──

  static final class Candidate {
    String packageName;
    String appName;
    /** one of: video, social, game, other */
    String category;
    boolean defaultChecked;
  }

  /**
   * Launchable, non-excluded apps, with a section hint and a default-checked
   * flag.
   */
  static List<Candidate> candidates(Context ctx) {
    PackageManager pm = ctx.getPackageManager();
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    List<ResolveInfo> launchables;
    try {
      launchables = pm.queryIntentActivities(main, 0);
    } catch (Exception e) {
      return new ArrayList<>();
    }

    Set<String> seen = new HashSet<>();
    List<Candidate> out = new ArrayList<>();

    for (ResolveInfo ri : launchables) {
      if (ri.activityInfo == null) continue;
      String pkg = ri.activityInfo.packageName;
      // An app with several launcher activities is listed once; its first activity wins.
      if (pkg == null || !seen.add(pkg)) continue;
      ApplicationInfo ai = ri.activityInfo.applicationInfo;
      if (ai == null) continue;

      String name = pm.getApplicationLabel(ai).toString();
      if (isNeverWatched(ctx, pkg, name, ai.category)) continue;

      // Updated system apps count as user apps and skip the fallback-only rule below.
      boolean isSystem = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0
          && (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;
      boolean inFallback = FALLBACK_PACKAGES.contains(pkg);

      // System apps are only offered when they're a known fallback.
      if (isSystem && !inFallback) continue;

      String category;
      switch (ai.category) {
        case ApplicationInfo.CATEGORY_VIDEO:
          category = "video";
          break;
        case ApplicationInfo.CATEGORY_SOCIAL:
          category = "social";
          break;
        case ApplicationInfo.CATEGORY_GAME:
          category = "game";
          break;
        default:
          // Other categories: "game" if the legacy game flag is set, else "other".
          category = (ai.flags & ApplicationInfo.FLAG_IS_GAME) != 0 ? "game" : "other";
      }

      Candidate c = new Candidate();
      c.packageName = pkg;
      c.appName = name;
      c.category = category;
      // Default-on: everything except "other" apps outside the fallback list.
      c.defaultChecked = !category.equals("other") || inFallback;
      out.add(c);
    }

    // Checked apps come first, then names compare case-insensitively.
    Collections.sort(out, (a, b) -> {
      if (a.defaultChecked != b.defaultChecked) return a.defaultChecked ? -1 : 1;
      return a.appName.compareToIgnoreCase(b.appName);
    });
    return out;
  }
}
