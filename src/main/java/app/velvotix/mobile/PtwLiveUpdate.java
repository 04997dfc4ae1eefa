package app.velvotix.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Over-the-air delivery of the WEB LAYER (the packaged public/ directory).
 *
 * The manifest is signed with Ed25519 over a canonical payload (see
 * signedPayload). A verified bundle is downloaded, checked file by file,
 * staged and marked pending; on the next start it runs as a trial and is
 * reverted to the last good bundle (or the built-in one) if it does not
 * report healthy within a limited number of boots.
 */
final class PtwLiveUpdate {

    static final String PREFS = "ptw_live_update";
    static final String TAG = "PtwLiveUpdate";
    static final long CHECK_INTERVAL_MS = 30L * 60L * 1000L;
    static final long WATCHDOG_MS = 45_000L;
    static final int MAX_TRIAL_BOOTS = 2;
    /** Info file every bundle must contain. */
    static final String BUNDLE_INFO = "ptw-bundle.json";

    private static final String K_ACTIVE = "active";
    private static final String K_LAST_GOOD = "last_good";
    private static final String K_PENDING = "pending";
    private static final String K_TRIAL = "trial";
    private static final String K_TRIAL_BOOTS = "trial_boots";
    private static final String K_BAD = "bad";
    private static final String K_HIGHEST_SEEN = "highest_seen";
    private static final String K_RESET_VERSION = "reset_version";
    private static final String K_MIN_PREFIX = "min_";
    private static final String K_LABEL_PREFIX = "label_";
    private static final String K_NEEDS_NATIVE = "needs_native";
    private static final String K_LAST_CHECK = "last_check_ms";
    private static final String K_LAST_RESULT = "last_result";
    private static final String K_VERIFIED_SHA = "verified_manifest_sha";

    // Capacitor's own settings: the base path it serves from and the binary
    // version it compares against.
    private static final String CAP_PREFS = "CapWebViewSettings";
    private static final String CAP_SERVER_PATH = "serverBasePath";
    private static final String CAP_LAST_CODE = "lastBinaryVersionCode";
    private static final String CAP_LAST_NAME = "lastBinaryVersionName";

    private static final String PAYLOAD_MAGIC = "PTW-WEB-BUNDLE-V1";

    private static final long MAX_UNPACKED_BYTES = 160L * 1024 * 1024;
    private static final long MAX_ZIP_BYTES = 80L * 1024 * 1024;
    private static final int MAX_ENTRIES = 4000;
    private static final int MAX_MANIFEST_BYTES = 64 * 1024;

    // Bundle version this process is serving (0 = built-in); -1 = not yet
    // decided for this boot.
    private static volatile long serving = -1;

    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    interface Listener { void onResult(JSONObject result); }

    private PtwLiveUpdate() {}

    // ─────────────────────────────────────────────────────────────────────
    // Layout
    // ─────────────────────────────────────────────────────────────────────

    static boolean enabled() {
        // Armed once a public signing key and a manifest URL are configured.
        return BuildConfig.PTW_BUNDLE_PUBKEY.length() > 0
                && "https://updates.example/app-bundle/manifest.json".length() > 0;
    }

    static File root(Context context) {
        return new File(context.getNoBackupFilesDir(), "ptw-web");
    }

    static File bundleDir(Context context, long version) {
        return new File(root(context), "v" + version);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * True if this launch was started by a wake or sunrise alarm, or an alarm
     * is currently ringing.
     */
    static boolean isAlarmLaunch(Intent intent) {
        String route = intent == null ? null : intent.getStringExtra("ptw_route");
        return "wake_alarm".equals(route)
                || "wake_sunrise".equals(route)
                || PtwWakeAlarmService.ringing;
    }

    // ─────────────────────────────────────────────────────────────────────
    // Startup selection
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Sets which asset directory Capacitor should serve, before the bridge
     * builds. Returns immediately; never blocks boot on the network.
     */
    static synchronized void prepareBoot(Context context, Intent intent) {
        if (!enabled()) {
            serving = 0;
            writeCapacitorPath(context, "");
            return;
        }
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor edit = prefs.edit();
        long builtIn = builtInVersion(context);

        long active = prefs.getLong(K_ACTIVE, 0);
        long trial = prefs.getLong(K_TRIAL, 0);
        long pending = prefs.getLong(K_PENDING, 0);
        boolean alarm = isAlarmLaunch(intent);

        if (trial != 0) {
            int boots = prefs.getInt(K_TRIAL_BOOTS, 0);
            if (!alarm && boots < MAX_TRIAL_BOOTS) {
                edit.putInt(K_TRIAL_BOOTS, boots + 1);
            } else {
                // Out of trial boots, or an alarm must not run on an untested
                // bundle: fall back to the last good one.
                if (!alarm) {
                    markBad(prefs, edit, trial, "no health ping after " + boots + " boots");
                }
                active = prefs.getLong(K_LAST_GOOD, 0);
                edit.putLong(K_TRIAL, 0).putInt(K_TRIAL_BOOTS, 0);
                if (alarm) {
                    // Keep the untested bundle pending so a normal start tries it again.
                    long disk = prefs.getLong(K_ACTIVE, 0);
                    if (disk != 0 && disk != active) {
                        pending = Math.max(pending, disk);
                        edit.putLong(K_PENDING, pending);
                    }
                }
                trial = 0;
            }
        }
        if (trial == 0 && pending != 0 && !alarm) {
            if (usable(context, prefs, pending, builtIn)) {
                edit.putLong(K_TRIAL, pending).putInt(K_TRIAL_BOOTS, 1);
                active = pending;
                trial = pending;
            }
            edit.putLong(K_PENDING, 0);
        }
        if (active != 0 && !usable(context, prefs, active, builtIn)) {
            if (trial == active) {
                trial = 0;
                edit.putLong(K_TRIAL, 0).putInt(K_TRIAL_BOOTS, 0);
            }
            long fallback = prefs.getLong(K_LAST_GOOD, 0);
            active = (fallback != active && fallback != 0
                    && usable(context, prefs, fallback, builtIn)) ? fallback : 0;
        }
        edit.putLong(K_ACTIVE, active).commit();
        serving = active;
        writeCapacitorPath(context, active == 0 ? "" : bundleDir(context, active).getAbsolutePath());
        cleanup(context, prefs);
        Log.i(TAG, "boot: serving " + (active == 0
                ? "built-in " + builtIn : "bundle " + active) + (trial != 0 ? " (trial)" : ""));
    }

    private static boolean usable(Context context, SharedPreferences prefs,
                                  long version, long builtIn) {
        if (version <= builtIn) return false; // built-in already as new
        if (isBad(prefs, version)) return false;
        if (version <= prefs.getLong(K_RESET_VERSION, 0)) return false;
        if (prefs.getLong(K_MIN_PREFIX + version, Long.MAX_VALUE) > BuildConfig.VERSION_CODE) return false;
        return new File(bundleDir(context, version), "index.html").isFile();
    }

    private static void writeCapacitorPath(Context context, String path) {
        context.getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE).edit()
                .putString(CAP_SERVER_PATH, path)
                .putString(CAP_LAST_CODE, Integer.toString(BuildConfig.VERSION_CODE))
                .putString(CAP_LAST_NAME, BuildConfig.VERSION_NAME)
                .commit();
    }

    private static void cleanup(Context context, SharedPreferences prefs) {
        File[] dirs = root(context).listFiles();
        if (dirs == null) return;
        Set<String> keep = new HashSet<>();
        keep.add("v" + prefs.getLong(K_ACTIVE, 0));
        keep.add("v" + prefs.getLong(K_LAST_GOOD, 0));
        keep.add("v" + prefs.getLong(K_PENDING, 0));
        for (File dir : dirs) {
            if (!keep.contains(dir.getName())) deleteRecursive(dir);
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // Health feedback (called from the JS bridge)
    // ─────────────────────────────────────────────────────────────────────

    /** True if the bundle being served is still on trial. */
    static synchronized boolean isTrial(Context context) {
        long trial = prefs(context).getLong(K_TRIAL, 0);
        return trial != 0 && trial == serving;
    }

    static synchronized JSONObject confirmHealthy(Context context) {
        SharedPreferences prefs = prefs(context);
        long trial = prefs.getLong(K_TRIAL, 0);
        if (trial != 0 && trial == serving) {
            prefs.edit().putLong(K_LAST_GOOD, trial).putLong(K_TRIAL, 0)
                    .putInt(K_TRIAL_BOOTS, 0)
                    .putString(K_LAST_RESULT, "healthy: " + trial).commit();
            Log.i(TAG, "bundle " + trial + " reported healthy");
        }
        return status(context);
    }

    /**
     * Reverts an unhealthy trial bundle and returns the directory to relaunch
     * on, or null if there is nothing to revert.
     */
    static synchronized String revertTrial(Context context, String reason) {
        SharedPreferences prefs = prefs(context);
        long trial = prefs.getLong(K_TRIAL, 0);
        if (trial == 0 || trial != serving) return null;
        SharedPreferences.Editor edit = prefs.edit();
        markBad(prefs, edit, trial, reason);
        long lastGood = prefs.getLong(K_LAST_GOOD, 0);
        long builtIn = builtInVersion(context);
        if (lastGood != 0 && !usable(context, prefs, lastGood, builtIn)) {
            lastGood = 0;
        }
        edit.putLong(K_TRIAL, 0).putInt(K_TRIAL_BOOTS, 0)
                .putLong(K_ACTIVE, lastGood).commit();
        serving = lastGood;
        String path = lastGood == 0 ? "" : bundleDir(context, lastGood).getAbsolutePath();
        writeCapacitorPath(context, path);
        Log.w(TAG, "reverted bundle " + trial + " (" + reason + "), now "
                + (lastGood == 0 ? "built-in" : lastGood));
        return path;
    }

    /**
     * Promotes a downloaded pending bundle to trial and returns its directory,
     * or null if there is none to promote.
     */
    static synchronized String promotePending(Context context) {
        SharedPreferences prefs = prefs(context);
        long pending = prefs.getLong(K_PENDING, 0);
        if (pending == 0 || prefs.getLong(K_TRIAL, 0) != 0) return null;
        SharedPreferences.Editor edit = prefs.edit().putLong(K_PENDING, 0);
        if (!usable(context, prefs, pending, builtInVersion(context))) {
            edit.commit();
            return null;
        }
        edit.putLong(K_ACTIVE, pending).putLong(K_TRIAL, pending)
                .putInt(K_TRIAL_BOOTS, 1).commit();
        serving = pending;
        String path = bundleDir(context, pending).getAbsolutePath();
        writeCapacitorPath(context, path);
        return path;
    }

    /** Drops a served bundle that no longer passes runtime checks. */
    static synchronized boolean shouldLeaveServingBundle(Context context) {
        if (serving <= 0) return false;
        SharedPreferences prefs = prefs(context);
        if (usable(context, prefs, serving, builtInVersion(context))) {
            return false;
        }
        serving = 0;
        prefs.edit().putLong(K_ACTIVE, 0).commit();
        writeCapacitorPath(context, "");
        return true;
    }

    // ─────────────────────────────────────────────────────────────────────
    // Status
    // ─────────────────────────────────────────────────────────────────────

    static synchronized JSONObject status(Context context) {
        SharedPreferences prefs = prefs(context);
        JSONObject out = new JSONObject();
        try {
            long s = serving < 0 ? prefs.getLong(K_ACTIVE, 0) : serving;
            out.put("enabled", enabled());
            out.put("nativeVersionCode", BuildConfig.VERSION_CODE);
            out.put("builtInVersion", builtInVersion(context));
            out.put("serving", s);
            out.put("servingLabel", prefs.getString(K_LABEL_PREFIX + s, ""));
            out.put("active", prefs.getLong(K_ACTIVE, 0));
            out.put("lastGood", prefs.getLong(K_LAST_GOOD, 0));
            out.put("pending", prefs.getLong(K_PENDING, 0));
            out.put("trial", prefs.getLong(K_TRIAL, 0));
            out.put("bad", String.join(",", prefs.getStringSet(K_BAD, new HashSet<>())));
            // Nonzero = an update reached this device but needs a newer native build.
            out.put("needsNativeVersionCode", prefs.getLong(K_NEEDS_NATIVE, 0));
            out.put("lastCheck", prefs.getLong(K_LAST_CHECK, 0));
            out.put("lastResult", prefs.getString(K_LAST_RESULT, ""));
        } catch (Exception ignored) {}
        return out;
    }

    private static boolean isBad(SharedPreferences prefs, long version) {
        return prefs.getStringSet(K_BAD, new HashSet<>()).contains(Long.toString(version));
    }

    private static void markBad(SharedPreferences prefs, SharedPreferences.Editor edit,
                                long version, String reason) {
        Set<String> bad = new HashSet<>(prefs.getStringSet(K_BAD, new HashSet<>()));
        bad.add(Long.toString(version));
        edit.putStringSet(K_BAD, bad).putString(K_LAST_RESULT, "bad " + version + ": " + reason);
        Log.w(TAG, "bundle " + version + " marked bad: " + reason);
    }

    // ─────────────────────────────────────────────────────────────────────
    // This bundle's own version
    // ─────────────────────────────────────────────────────────────────────

    private static long cachedBuiltIn = -1;

    static synchronized long builtInVersion(Context context) {
        if (cachedBuiltIn >= 0) return cachedBuiltIn;
        long v = 0;
        try (InputStream in = context.getAssets().open("public/" + BUNDLE_INFO)) {
            v = new JSONObject(new String(readAll(in, 4 << 20), StandardCharsets.UTF_8))
                    .optLong("version", 0);
        } catch (Exception ignored) {}
        cachedBuiltIn = v;
        return v;
    }

    // ─────────────────────────────────────────────────────────────────────
    // Verified check + download
    // ─────────────────────────────────────────────────────────────────────

    static void checkAsync(Context context, boolean force, Listener listener) {
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            JSONObject result = check(app, force);
            if (listener != null) listener.onResult(result);
        });
    }

    static JSONObject check(Context context, boolean force) {
        JSONObject out = new JSONObject();
        SharedPreferences prefs = prefs(context);
        String result;
        try {
            if (!enabled()) {
                return put(out, "result", "disabled");
            }
            long now = System.currentTimeMillis();
            if (!force && now - prefs.getLong(K_LAST_CHECK, 0) < CHECK_INTERVAL_MS) {
                return put(out, "result", "throttled");
            }
            prefs.edit().putLong(K_LAST_CHECK, now).apply();
            result = checkInner(context, prefs, out);
        } catch (Exception e) {
            result = "error: " + e.getClass().getSimpleName() + ": " + e.getMessage();
            Log.w(TAG, "check failed", e);
        }
        prefs.edit().putString(K_LAST_RESULT, result).apply();
        put(out, "result", result);
        Log.i(TAG, "check: " + result);
        return out;
    }

    private static String checkInner(Context context, SharedPreferences prefs,
                                     JSONObject out) throws Exception {
        byte[] manifestBytes = httpGet("https://updates.example/app-bundle/manifest.json",
                MAX_MANIFEST_BYTES);
        JSONObject manifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
        byte[] signature = new byte[0];
        try {
            signature = Base64.decode(manifest.optString("signature", ""), Base64.DEFAULT);
        } catch (IllegalArgumentException ignored) {
            // A garbled signature fails verification below.
        }

        // Cache the manifest hash after its signature verifies: a byte-identical
        // manifest then skips the re-verify on later checks.
        String manifestSha = hex(MessageDigest.getInstance("SHA-256").digest(manifestBytes));
        if (!manifestSha.equals(prefs.getString(K_VERIFIED_SHA, ""))) {
            boolean sigOk = verifySignature(
                    Base64.decode(BuildConfig.PTW_BUNDLE_PUBKEY, Base64.DEFAULT),
                    signedPayload(manifest).getBytes(StandardCharsets.UTF_8), signature);
            if (!sigOk) return "rejected: bad signature";
            prefs.edit().putString(K_VERIFIED_SHA, manifestSha).apply();
        }
        if (manifest.optInt("schema", 0) != 1) return "rejected: unknown schema";
        if (!BuildConfig.PTW_BUNDLE_CHANNEL.equals(manifest.optString("channel"))) {
            return "ignored: other channel";
        }
        long manifestVersion = manifest.optLong("version", 0);
        if (manifestVersion <= 0) return "rejected: no version";

        // Anti-rollback: an older (even validly signed) manifest is never applied.
        long highestSeen = prefs.getLong(K_HIGHEST_SEEN, 0);
        if (manifestVersion < highestSeen) {
            return "ignored: older than " + highestSeen + " (replay)";
        }
        prefs.edit().putLong(K_HIGHEST_SEEN, manifestVersion).apply();
        put(out, "version", manifestVersion);

        String action = manifest.optString("action", "update");
        if ("reset".equals(action)) {
            // Drop every downloaded bundle and serve the built-in web layer again.
            if (manifestVersion <= prefs.getLong(K_RESET_VERSION, 0)) {
                return "up to date (reset " + manifestVersion + ")";
            }
            synchronized (PtwLiveUpdate.class) {
                prefs.edit()
                        .putLong(K_RESET_VERSION, manifestVersion)
                        .putLong(K_PENDING, 0).putLong(K_TRIAL, 0)
                        .putLong(K_ACTIVE, 0).putLong(K_LAST_GOOD, 0).commit();
                writeCapacitorPath(context, "");
            }
            return "reset: built-in web layer from the next start";
        }
        if (!"update".equals(action)) return "rejected: unknown action";

        long requiredNative = manifest.optLong("minNativeVersionCode", Long.MAX_VALUE);
        if (requiredNative > BuildConfig.VERSION_CODE) {
            // The bundle needs a newer native build; remembered for status().
            prefs.edit().putLong(K_NEEDS_NATIVE, requiredNative).apply();
            return "skipped: bundle " + manifestVersion + " needs native "
                    + requiredNative + " (have " + BuildConfig.VERSION_CODE + ")";
        }

        // Nothing to do if this version is already built in, active or pending.
        long alreadyDue = Math.max(builtInVersion(context),
                Math.max(prefs.getLong(K_ACTIVE, 0), prefs.getLong(K_PENDING, 0)));
        if (manifestVersion <= alreadyDue) return "up to date (" + alreadyDue + ")";
        if (manifestVersion <= prefs.getLong(K_RESET_VERSION, 0)) {
            return "ignored: revoked by reset";
        }
        if (isBad(prefs, manifestVersion)) {
            return "ignored: bundle " + manifestVersion + " is marked bad";
        }
        File staging = new File(root(context), "staging");
        long tInstall = System.currentTimeMillis();
        String downloadError = install(context, manifest, "bundle", staging,
                manifestVersion, requiredNative);
        if (downloadError != null && downloadError.startsWith("missing")
                && manifest.optJSONObject("full") != null) {
            // The slim zip relies on files this device lacks: fetch the full zip.
            Log.i(TAG, "slim zip can't be completed locally (" + downloadError
                    + "), fetching the full zip");
            downloadError = install(context, manifest, "full", staging,
                    manifestVersion, requiredNative);
        }
        Log.i(TAG, "install " + manifestVersion + ": "
                + (downloadError == null ? "ok" : downloadError)
                + " in " + (System.currentTimeMillis() - tInstall) + " ms");
        if (downloadError != null) {
            deleteRecursive(staging);
            return "failed: " + downloadError;
        }

        // The complete staged directory is moved into place in one rename.
        File target = bundleDir(context, manifestVersion);
        deleteRecursive(target);
        if (!staging.renameTo(target)) {
            deleteRecursive(staging);
            return "failed: rename";
        }
        // The pending marker commits together with the metadata usable() reads for it.
        synchronized (PtwLiveUpdate.class) {
            prefs.edit()
                    .putLong(K_MIN_PREFIX + manifestVersion, requiredNative)
                    .putString(K_LABEL_PREFIX + manifestVersion, manifest.optString("label", ""))
                    .putLong(K_PENDING, manifestVersion)
                    .putLong(K_NEEDS_NATIVE, 0)
                    .commit();
        }
        put(out, "pending", manifestVersion);
        return "downloaded: bundle " + manifestVersion + " ready for the next start";
    }

    /**
     * Fetches one zip ("bundle" or "full"), checks it against the signed
     * manifest and its per-file hash table, and leaves a complete bundle
     * directory at {@code staging}. Files the zip does not carry are filled
     * from the active bundle or the built-in assets, only if their hash
     * matches. Returns null on success, else an error.
     */
    private static String install(Context context, JSONObject manifest, String kind,
                                  File staging, long manifestVersion,
                                  long requiredNative) throws Exception {
        JSONObject part = manifest.optJSONObject(kind);
        if (part == null) return "no " + kind;
        String wantSha = part.optString("sha256", "").toLowerCase(Locale.ROOT);
        long wantSize = part.optLong("size", -1);
        if (wantSha.length() != 64 || wantSize <= 0 || wantSize > MAX_ZIP_BYTES) {
            return kind + ": bad size/hash fields";
        }
        String url = new URL(new URL("https://updates.example/app-bundle/manifest.json"),
                part.optString("url")).toString();

        File cache = root(context);
        cache.mkdirs();
        File zip = new File(cache, "download.zip");
        long t0 = System.currentTimeMillis();
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try (OutputStream out = new FileOutputStream(zip)) {
            httpGetTo(url, wantSize, out, sha);
        }
        if (zip.length() != wantSize) { zip.delete(); return kind + ": size mismatch"; }
        if (!hex(sha.digest()).equals(wantSha)) { zip.delete(); return kind + ": sha256 mismatch"; }
        long t1 = System.currentTimeMillis();

        deleteRecursive(staging);
        staging.mkdirs();
        try {
            unzip(zip, staging);
        } finally {
            zip.delete();
        }
        long t2 = System.currentTimeMillis();

        // The bundle's own info file has to agree with the signed manifest.
        File infoFile = new File(staging, BUNDLE_INFO);
        if (!infoFile.isFile()) return kind + ": no " + BUNDLE_INFO;
        JSONObject info;
        try (InputStream in = new FileInputStream(infoFile)) {
            info = new JSONObject(new String(readAll(in, 4 << 20), StandardCharsets.UTF_8));
        }
        if (info.optLong("version") != manifestVersion
                || info.optLong("minNativeVersionCode", -1) != requiredNative) {
            return kind + ": " + BUNDLE_INFO + " does not match the manifest";
        }

        JSONObject files = info.optJSONObject("files");
        if (files == null || !files.has("index.html")) return kind + ": no file list";
        AssetManager assets = context.getAssets();
        // Fill sources for files the zip does not carry: the device's own active
        // bundle first, then the built-in assets (both hash-verified).
        long activeVersion = prefs(context).getLong(K_ACTIVE, 0);
        File fillDir = activeVersion > 0 ? bundleDir(context, activeVersion) : null;
        Iterator<String> keys = files.keys();
        while (keys.hasNext()) {
            String rel = keys.next();
            if (!safeRelPath(rel)) return kind + ": bad path " + rel;
            String hash = files.getString(rel).toLowerCase(Locale.ROOT);
            File file = new File(staging, rel);
            if (file.isFile()) {
                if (!hash.equals(sha256(new FileInputStream(file)))) {
                    return kind + ": hash mismatch for " + rel;
                }
                continue;
            }
            file.getParentFile().mkdirs();
            boolean ok = false;
            if (fillDir != null) {
                File local = new File(fillDir, rel);
                if (local.isFile()) ok = copyIfHash(new FileInputStream(local), file, hash);
            }
            try {
                if (!ok) ok = copyIfHash(assets.open("public/" + rel), file, hash);
            } catch (IOException ignored) {}
            if (!ok) return "missing " + rel; // the caller may retry with the full zip
        }
        long t3 = System.currentTimeMillis();
        copyAssetExtras(assets, "public", staging, files);
        long t4 = System.currentTimeMillis();
        Log.i(TAG, kind + " zip " + wantSize + " B: download " + (t1 - t0)
                + " ms, unzip " + (t2 - t1) + " ms, verify+fill " + (t3 - t2)
                + " ms, extras " + (t4 - t3) + " ms");
        return null;
    }

    /**
     * Copies built-in asset files that the signed file list does not name into
     * the staged bundle, unless the bundle already has them.
     */
    private static void copyAssetExtras(AssetManager assets, String dir, File out,
                                        JSONObject signed) throws IOException {
        String[] entries = assets.list(dir);
        if (entries == null) return;
        for (String entry : entries) {
            String path = dir + "/" + entry;
            String rel = path.substring("public/".length());
            String[] children = assets.list(path);
            if (children != null && children.length > 0) { copyAssetExtras(assets, path, out, signed); continue; }
            if (signed.has(rel) || BUNDLE_INFO.equals(rel)) continue;
            File dest = new File(out, rel);
            if (dest.exists()) continue;
            try (InputStream in = assets.open(path)) { dest.getParentFile().mkdirs(); copy(in, dest); }
            catch (IOException ignored) { /* unreadable asset: skipped */ }
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // Crypto + plumbing
    // ─────────────────────────────────────────────────────────────────────

    // The Ed25519 X.509/SPKI prefix; the 32-byte raw public key is appended.
    private static final byte[] ED25519_SPKI_PREFIX = {0x30, 0x2a, 0x30, 0x05, 0x06,
            0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00};

    /**
     * Verifies an Ed25519 signature with the platform provider; if the platform
     * path throws, the portable {@link Ed25519Verify} decides instead.
     */
    static boolean verifySignature(byte[] publicKey, byte[] payload, byte[] signature) {
        long tSig = System.nanoTime();
        Boolean nativeVerdict = null;
        try {
            byte[] spki = new byte[ED25519_SPKI_PREFIX.length + 32];
            System.arraycopy(ED25519_SPKI_PREFIX, 0, spki, 0, ED25519_SPKI_PREFIX.length);
            if (publicKey.length != 32) return false;
            System.arraycopy(publicKey, 0, spki, ED25519_SPKI_PREFIX.length, 32);
            PublicKey pub = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(spki));
            Signature sig = Signature.getInstance("Ed25519");
            sig.initVerify(pub);
            sig.update(payload);
            nativeVerdict = (signature.length == 64) && sig.verify(signature);
        } catch (Exception ignored) {
            // Platform path unavailable/failed: fall through to the portable verifier.
        }
        boolean valid = nativeVerdict != null ? nativeVerdict : Ed25519Verify.verify(publicKey, payload, signature);
        long tSig2 = System.nanoTime();
        Log.i(TAG, "verify: " + (nativeVerdict != null ? "platform" : "portable")
                + " " + valid + " in " + ((tSig2 - tSig) / 1_000_000) + " ms");
        return valid;
    }

    /**
     * Canonical bytes that the publisher signs. Binds every delivery-relevant
     * manifest field so the update server cannot substitute a zip, raise the
     * native requirement, change the version, or rewrite the label.
     */
    static String signedPayload(JSONObject manifest) {
        JSONObject bundle = manifest.optJSONObject("bundle");
        JSONObject full = manifest.optJSONObject("full");
        return new StringBuilder(PAYLOAD_MAGIC)
                .append("\nschema=").append(manifest.optLong("schema", 0))
                .append("\nchannel=").append(manifest.optString("channel", ""))
                .append("\naction=").append(manifest.optString("action", "update"))
                .append("\nversion=").append(manifest.optLong("version", 0))
                .append("\nminNativeVersionCode=").append(manifest.optLong("minNativeVersionCode", 0))
                .append("\nlabel=").append(manifest.optString("label", "").replace('\r', ' ').replace('\n', ' '))
                .append("\nbundle.sha256=").append(bundle == null ? "" : bundle.optString("sha256", ""))
                .append("\nbundle.size=").append(bundle == null ? 0 : bundle.optLong("size", 0))
                .append("\nfull.sha256=").append(full == null ? "" : full.optString("sha256", ""))
                .append("\nfull.size=").append(full == null ? 0 : full.optLong("size", 0))
                .toString();
    }

    /** Only https URLs are allowed. */
    private static void checkUrlAllowed(URL url) throws IOException {
        if ("https".equals(url.getProtocol())) return;
        throw new IOException("only https is allowed: " + url);
    }

    private static HttpURLConnection open(String url) throws IOException {
        URL parsed = new URL(url);
        checkUrlAllowed(parsed);
        HttpURLConnection conn = (HttpURLConnection) parsed.openConnection();
        conn.setInstanceFollowRedirects(false); // a redirect is not 200 and fails below
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(30_000);
        conn.setUseCaches(false);
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("User-Agent",
                "WebShell/" + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ") live-update");
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return conn;
    }

    private static byte[] httpGet(String url, int maxBytes) throws IOException {
        HttpURLConnection conn = open(url);
        try (InputStream in = conn.getInputStream()) {
            return readAll(in, maxBytes);
        } finally {
            conn.disconnect();
        }
    }

    private static void httpGetTo(String url, long maxBytes, OutputStream out,
                                  MessageDigest sha) throws IOException {
        HttpURLConnection conn = open(url);
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[64 * 1024];
            long total = 0;
            int r;
            while ((r = in.read(buf)) > 0) {
                total += r;
                if (total > maxBytes) throw new IOException("download larger than announced");
                sha.update(buf, 0, r);
                out.write(buf, 0, r);
            }
        } finally {
            conn.disconnect();
        }
    }

    /** Rejects paths that could escape the bundle directory at install time. */
    static boolean safeRelPath(String rel) {
        if (rel == null || rel.isEmpty() || rel.startsWith("/") || rel.contains("\\")
                || rel.contains(":") || rel.contains("\u0000")) return false;
        for (String part : rel.split("/")) if (part.equals("..") || part.equals(".")) return false;
        return true;
    }

    private static void unzip(File zip, File out) throws IOException {
        String canonicalOut = out.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            long total = 0;
            int entries = 0;
            byte[] buf = new byte[64 * 1024];
            while ((entry = in.getNextEntry()) != null) {
                if (++entries > MAX_ENTRIES) throw new IOException("too many entries");
                String name = entry.getName();
                if (entry.isDirectory()) continue;
                if (!safeRelPath(name)) throw new IOException("unsafe entry " + name);
                File dest = new File(out, name);
                if (!dest.getCanonicalPath().startsWith(canonicalOut)) {
                    throw new IOException("entry escapes " + name);
                }
                dest.getParentFile().mkdirs();
                try (OutputStream fos = new FileOutputStream(dest)) {
                    int r;
                    while ((r = in.read(buf)) > 0) {
                        total += r;
                        if (total > MAX_UNPACKED_BYTES) throw new IOException("bundle too large unpacked");
                        fos.write(buf, 0, r);
                    }
                }
            }
        }
    }

    static byte[] readAll(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int r;
        while ((r = in.read(buf)) > 0) {
            if (bos.size() + r > limit) throw new IOException("response too large");
            bos.write(buf, 0, r);
        }
        return bos.toByteArray();
    }

    private static String sha256(InputStream in) throws Exception {
        try (InputStream in2 = in) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[64 * 1024];
            int r;
            while ((r = in2.read(buf)) > 0) md.update(buf, 0, r);
            return hex(md.digest());
        }
    }

    /** Copies the stream to dest; keeps the copy only if its SHA-256 matches. */
    private static boolean copyIfHash(InputStream in, File dest, String wantSha) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream src = in; OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[64 * 1024];
            int r;
            while ((r = src.read(buf)) > 0) {
                md.update(buf, 0, r);
                out.write(buf, 0, r);
            }
        }
        if (hex(md.digest()).equals(wantSha)) return true;
        dest.delete();
        return false;
    }

    private static void copy(InputStream in, File dest) throws IOException {
        try (InputStream src = in; OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[64 * 1024];
            int r;
            while ((r = src.read(buf)) > 0) out.write(buf, 0, r);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }

    private static void deleteRecursive(File file) {
        if (file == null || !file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursive(child);
        }
        file.delete();
    }

    private static JSONObject put(JSONObject obj, String key, Object value) {
        try {
            obj.put(key, value);
        } catch (Exception ignored) {}
        return obj;
    }
}
