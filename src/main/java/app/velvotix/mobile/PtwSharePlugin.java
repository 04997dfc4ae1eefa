package app.velvotix.mobile;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Receives text/URLs/images shared into the app from the Android share sheet and parks them in a
 * single pending slot for the WebView to pick up.
 *
 * It RELAYS; it never writes. The WebView peeks at or takes the parked payload and turns it into
 * a prefilled task the user confirms.
 */
@CapacitorPlugin(name = "PtwShare")
public class PtwSharePlugin extends Plugin {

    /**
     * The share-sheet entry is toggled through alias(), which builds its component name from its
     * own string rather than from this constant.
     */
    static final String ALIAS = ".ShareTarget";

    /** One parked share payload. */
    static final class Pending {
        final String kind;      // "text" | "image" | "empty"
        final String text;
        final String subject;
        final String mime;
        final Uri uri;          // image only; nullable
        final long at;
        Pending(String kind, String text, String subject, String mime, Uri uri, long at) {
            this.kind = kind; this.text = text; this.subject = subject;
            this.mime = mime; this.uri = uri; this.at = at;
        }
    }

    /**
     * Read and written only under LOCK. It is static, so a share delivered before load() runs is
     * still parked when the WebView asks.
     */
    private static Pending pending;             // single slot — a newer share replaces an unresolved one
    /**
     * Volatile so that deliver(), which does not take LOCK, sees the instance most recently set by
     * load() or cleared by handleOnDestroy().
     */
    private static volatile PtwSharePlugin live; // set while the app process holds the bridge
    private static final Object LOCK = new Object();

    static final int MAX_EDGE = 2048;           // longest edge after downscale
    static final long MAX_IMAGE_BYTES = 15L * 1024 * 1024; // guard before decode

    @Override
    public void load() {
        live = this;
    }

    @Override
    protected void handleOnDestroy() {
        // Clears the field only if it still holds this instance, so an older instance destroyed
        // after a newer load() cannot null out the newer one.
        if (live == this) live = null;
    }

    /**
     * Stashes the share and, if the WebView is alive, fires {@code shareReceived} so an
     * already-running app can show the modal immediately.
     * @return true if the intent was an ACTION_SEND.
     */
    static boolean deliver(Context ctx, Intent intent) {
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return false;

        Uri uri = safeStream(ctx, intent);
        CharSequence subject = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT);
        ShareIntentParser.Result r = ShareIntentParser.parse(
            intent.getAction(),
            intent.getType(),
            intent.getCharSequenceExtra(Intent.EXTRA_TEXT),
            subject,
            uri != null
        );

        // A share the parser rejects is still parked as kind "empty" so the WebView can tell
        // something arrived. A missing MIME type becomes "" rather than null.
        Pending p = r == null
            ? new Pending(KIND_EMPTY, "", "", intent.getType() == null ? "" : intent.getType(), null, System.currentTimeMillis())
            : new Pending(r.kind, r.text, r.subject, r.mime,
                ShareIntentParser.KIND_IMAGE.equals(r.kind) ? uri : null, System.currentTimeMillis());

        // Overwrites any payload that has not been taken yet.
        synchronized (LOCK) { pending = p; }

        // Scrub the incoming intent so a stale copy of it cannot deliver the same payload again;
        // neutralised, it can only reopen the app.
        intent.setAction(Intent.ACTION_MAIN);
        intent.removeExtra(Intent.EXTRA_TEXT);
        intent.removeExtra(Intent.EXTRA_SUBJECT);
        intent.removeExtra(Intent.EXTRA_STREAM);

        // The volatile field is read once, so the null check and the notify use the same instance.
        PtwSharePlugin plugin = live;
        if (plugin != null) {
            JSObject data = new JSObject();
            data.put("kind", p.kind);
            // Only the kind is pushed. Content is handed out only through take().
            plugin.notifyListeners("shareReceived", data, true /* retain until a listener attaches */);
        }
        return true;
    }

    // Before API 33 Intent.getParcelableExtra has no Class overload, hence the deprecated call.
    @SuppressWarnings("deprecation")
    private static Uri safeStream(Context ctx, Intent intent) {
        Uri uri = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            } else {
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
        } catch (Exception ignored) {}
        // ClipData fallback — some senders deliver the image here rather than EXTRA_STREAM.
        if (uri == null && intent.getClipData() != null && intent.getClipData().getItemCount() > 0) {
            // Only the first ClipData item is used. Any further items are ignored.
            uri = intent.getClipData().getItemAt(0).getUri();
        }
        // Only trust a content:// stream from another app's provider, never one of our own
        // authorities and never a stream without an authority.
        if (uri == null || !"content".equals(uri.getScheme())) return null;
        String authority = uri.getAuthority();
        // Rejects any authority that begins with this app's package name, e.g.
        // "<package>.fileprovider".
        if (authority == null || authority.startsWith(ctx.getPackageName())) return null;
        return uri;
    }

    // ------------------------------------------------------------------------------------------
    // JS methods
    // ------------------------------------------------------------------------------------------

    private static JSObject describe(Pending p) {
        JSObject o = new JSObject();
        o.put("pending", true);
        o.put("kind", p.kind);
        o.put("at", p.at);
        return o;
    }

    /** Does a share payload exist right now? Lightweight; never touches the stream. */
    @PluginMethod
    public void peek(PluginCall call) {
        Pending p;
        // The slot is copied under the lock and used outside it. peek() leaves the slot in place.
        synchronized (LOCK) { p = pending; }
        if (p == null) {
            JSObject o = new JSObject();
            o.put("pending", false);
            call.resolve(o);
            return;
        }
        call.resolve(describe(p));
    }

    /** Drop the pending share without reading its content. */
    @PluginMethod
    public void clear(PluginCall call) {
        synchronized (LOCK) { pending = null; }
        call.resolve();
    }

    /**
     * Detach and return the pending share. For text/URL the payload is returned inline; for an
     * image the decode + downscale + JPEG/base64 runs on a background thread, and a failure is
     * reported as an {@code error} field instead of a rejection. Resolves {@code {pending:false}}
     * if nothing is parked.
     */
    @PluginMethod
    public void take(PluginCall call) {
        Pending p;
        // Reading and emptying the slot under one lock means two concurrent take() calls can never
        // both receive the same payload.
        synchronized (LOCK) {
            p = pending;
            pending = null;
        }
        if (p == null) {
            JSObject o = new JSObject();
            o.put("pending", false);
            call.resolve(o);
            return;
        }

        // The text fields are filled in before the thread starts. The worker only adds "image" or
        // "error".
        JSObject result = describe(p);
        result.put("text", p.text);
        result.put("subject", p.subject);
        result.put("mime", p.mime);

        if (!ShareIntentParser.KIND_IMAGE.equals(p.kind)) {
            call.resolve(result);
            return;
        }

        Context ctx = getContext();
        // Decoding runs off the calling thread. Every path through the worker reaches
        // call.resolve, so the call never hangs.
        new Thread(() -> {
            try {
                result.put("image", readImage(ctx, p.uri));
            } catch (TooBig e) {
                result.put("error", "size");
            } catch (Throwable t) {
                // Throwable also catches OutOfMemoryError from a large decode, so the call still
                // resolves with an error field.
                result.put("error", "read");
            }
            call.resolve(result);
        }, "ptw-share-read").start();
    }

    /** Expose or hide the share-sheet entry. */
    @PluginMethod
    public void setEnabled(PluginCall call) {
        // A missing or non-boolean "on" is treated as false, which disables the entry.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        try {
            getContext().getPackageManager().setComponentEnabledSetting(
                alias(getContext()),
                on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            );
            if (!on) {
                // Disabling the entry also drops any parked payload.
                synchronized (LOCK) { pending = null; }
            }
            JSObject o = new JSObject();
            o.put("on", on);
            call.resolve(o);
        } catch (Exception e) {
            call.reject("Could not change the share sheet entry");
        }
    }

    @PluginMethod
    public void isEnabled(PluginCall call) {
        JSObject o = new JSObject();
        try {
            int state = getContext().getPackageManager().getComponentEnabledSetting(alias(getContext()));
            o.put("on", state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        } catch (Exception e) {
            // Any lookup failure is reported as disabled rather than as a rejection.
            o.put("on", false);
        }
        call.resolve(o);
    }

    static ComponentName alias(Context ctx) {
        // The class name is fixed, while the package comes from the running app.
        return new ComponentName(ctx.getPackageName(), "app.velvotix.mobile.ShareTarget");
    }

    // ------------------------------------------------------------------------------------------
    // Image read: guard -> decode bounds -> downscale -> re-encode
    // ------------------------------------------------------------------------------------------

    static final String KIND_EMPTY = "empty";

    static final class TooBig extends Exception {}

    static JSObject readImage(Context ctx, Uri uri) throws Exception {
        ContentResolver cr = ctx.getContentResolver();

        // 1. Size guard before decoding (hostile/huge input).
        long size = -1;
        // size stays -1 when the provider reports no size or the query fails. Because -1 passes
        // the guard, an unknown size is not rejected.
        try (Cursor c = cr.query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) size = c.getLong(0);
        } catch (Exception ignored) {}
        // The limit is 15 * 1024 * 1024 = 15,728,640 bytes.
        if (size > MAX_IMAGE_BYTES) throw new TooBig();

        // 2. Decode bounds only — no pixel allocation yet.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = cr.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        // A stream that is not a decodable image leaves the bounds at zero or below, and that is
        // reported as a read error.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IllegalStateException("not an image");
        }

        // 3. Power-of-two sample that brings the longest edge to at most twice MAX_EDGE.
        int sample = 1;
        // For a 12000 px longest edge, 12000 > 4096 and 6000 > 4096, but 3000 <= 4096, so sample =
        // 4. The exact downscale below finishes the job.
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        while (longest / sample > MAX_EDGE * 2) sample *= 2;

        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        Bitmap bitmap;
        // The stream is opened again because the bounds pass consumed the first one.
        try (InputStream in = cr.openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, decode);
        }
        if (bitmap == null) throw new IllegalStateException("decode failed");

        // 4. Exact downscale to MAX_EDGE on the longest side.
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int longestSide = Math.max(w, h);
        if (longestSide > MAX_EDGE) {
            // For a 3000x2250 decode, scale = 2048/3000 ≈ 0.6827, which gives 2048x1536.
            // Math.max(1, ...) keeps very thin images at least 1 px wide.
            float scale = MAX_EDGE / (float) longestSide;
            int nw = Math.max(1, Math.round(w * scale));
            int nh = Math.max(1, Math.round(h * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, nw, nh, true);
            // createScaledBitmap can return the same instance. It is recycled only when a new
            // bitmap was made, so the one still in use is never freed.
            if (scaled != bitmap) bitmap.recycle();
            bitmap = scaled;
        }

        // 5. Re-encode to JPEG — this STRIPS all EXIF, including GPS.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 88, out);

        JSObject result = new JSObject();
        result.put("dataUrl", "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        result.put("mime", "image/jpeg");
        // This is the JPEG length before base64. The data URL string is about 4/3 of this plus its
        // prefix.
        result.put("bytes", out.size());
        result.put("width", bitmap.getWidth());
        result.put("height", bitmap.getHeight());
        bitmap.recycle();
        return result;
    }
}
