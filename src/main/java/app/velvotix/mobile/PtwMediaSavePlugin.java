/*
 * Copies a video from the app's cache directory into the shared Movies/Plan To Win collection for
 * a Capacitor call. saveVideo checks everything on the calling thread: it confines the path with
 * fileInside, caps the size, allows only the MIME types videoMime accepts and cleans the display
 * name with safeName. A new thread then inserts a pending MediaStore row, streams the bytes into
 * it and clears IS_PENDING. If any of those steps throws, it deletes the row and rejects the call.
 */
package app.velvotix.mobile;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Writes a finished reel into the shared Movies library.
 *
 * On Android 10+ the video is registered through MediaStore
 * ("Movies/Plan To Win"). On older Android versions nothing is written and
 * the call resolves with the reason "old_android".
 */
@CapacitorPlugin(name = "PtwMediaSave")
public class PtwMediaSavePlugin extends Plugin {

    static final String TAG = "PtwMediaSave";
    static final String FOLDER = "Plan To Win";

    /** The plugin works only with a file in its own cache — it cannot be told to read someone else's. */
    static File fileInside(File root, String uri) {
        if (root == null || uri == null) return null;
        try {
            // A file: URI is parsed through java.net.URI and an absolute path is used as given;
            // any other scheme, such as content:, yields null and so a rejection.
            File file = uri.startsWith("file:") ? new File(new URI(uri)) : uri.startsWith("/") ? new File(uri) : null;
            if (file == null) return null;
            // Canonical paths resolve ".." segments and symlinks before the prefix check, so a
            // path that only looks inside the cache fails.
            file = file.getCanonicalFile();
            // The trailing separator stops a sibling such as "cache2" from matching "cache" and
            // excludes the root directory itself.
            String base = root.getCanonicalFile().getPath() + File.separator;
            return file.getPath().startsWith(base) ? file : null;
        } catch (IOException | URISyntaxException | RuntimeException ignored) {
            return null;
        }
    }

    static String videoMime(String raw) {
        if (raw == null) return null;
        // Parameters and case are dropped, so "Video/MP4; codecs=avc1" becomes "video/mp4".
        String type = raw.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        return "video/mp4".equals(type) || "video/webm".equals(type) ? type : null;
    }

    static String safeName(String base, String mime) {
        String extension = "video/webm".equals(mime) ? ".webm" : ".mp4";
        // The extension always comes from the MIME type, never the name. For example, "My
        // Reel!!.mp4" loses ".mp4", becomes "My-Reel--" and then collapses to "My-Reel-"; leading
        // dots and dashes are removed.
        String name = (base == null ? "" : base).replaceAll("\\.(mp4|webm)$", "")
            .replaceAll("[^A-Za-z0-9._-]", "-").replaceAll("-{2,}", "-").replaceAll("^[.-]+", "");
        // Only the stem is cut at 80 characters, so a full name is at most 85 with ".webm".
        if (name.length() > 80) name = name.substring(0, 80);
        // An empty result, including from a null name, falls back to "velvotix-reel".
        return (name.isEmpty() ? "velvotix-reel" : name) + extension;
    }

    /**
     * 500 MiB, that is 524,288,000 bytes.
     */
    static final long MAX_BYTES = 500L * 1024 * 1024;

    @PluginMethod
    public void saveVideo(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            JSObject result = new JSObject();
            result.put("saved", false);
            result.put("reason", "old_android");
            call.resolve(result);
            return;
        }
        // A missing "uri" gives null, which fileInside turns into the rejection below.
        File file = fileInside(getContext().getCacheDir(), call.getString("uri"));
        if (file == null || !file.isFile()) { call.reject("Only a file in the app's cache can be saved"); return; }
        if (file.length() <= 0 || file.length() > MAX_BYTES) { call.reject("The file is empty or too big"); return; }

        // Without a mimeType the call is treated as MP4.
        String type = videoMime(call.getString("mimeType", "video/mp4"));
        if (type == null) { call.reject("Only an MP4 or WebM video can be saved"); return; }
        String name = safeName(call.getString("name"), type);

        // The copy may take long for files up to MAX_BYTES, so it runs off the plugin thread and
        // resolves the call from there.
        new Thread(() -> {
            ContentResolver resolver = getContext().getContentResolver();
            Uri pending = null;
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
                values.put(MediaStore.Video.Media.MIME_TYPE, type);
                values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/" + FOLDER);
                // The entry stays pending until the update after the copy.
                values.put(MediaStore.Video.Media.IS_PENDING, 1);
                pending = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                if (pending == null) throw new IOException("MediaStore refused the new video");
                try (InputStream input = new FileInputStream(file); OutputStream output = resolver.openOutputStream(pending)) {
                    if (output == null) throw new IOException("no output stream");
                    byte[] buffer = new byte[65536];
                    for (int read; (read = input.read(buffer)) > 0; ) output.write(buffer, 0, read);
                }
                values = new ContentValues();
                values.put(MediaStore.Video.Media.IS_PENDING, 0);
                resolver.update(pending, values, null, null);
                JSObject result = new JSObject();
                result.put("saved", true);
                result.put("uri", pending.toString());
                result.put("name", name);
                call.resolve(result);
            } catch (Exception exception) {
                Log.w(TAG, "saveVideo failed", exception);
                // Removing the pending row drops a partial file; a failed delete is ignored so the
                // call is still rejected.
                if (pending != null) try { resolver.delete(pending, null, null); } catch (Exception ignored) {}
                call.reject("Could not save the video");
            }
        }, "PtwMediaSave").start();
    }

}
