package app.velvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class PtwSharePluginTest {

    private static Intent send(String type) {
        return new Intent(Intent.ACTION_SEND).setType(type);
    }

    @Test
    public void sharedTextAndImageAreParkedTakenOnceAndCleared() throws Exception {
        Intent text = send("text/plain").putExtra(Intent.EXTRA_TEXT, "Buy milk\r\n\tnow ")
                .putExtra(Intent.EXTRA_SUBJECT, "Shop\nlist");
        try (ActivityController<MainActivity> c = AppHost.start(text)) {
            Bridge bridge = c.get().getBridge();
            // the cold-start share is parked and its intent scrubbed
            assertEquals(Intent.ACTION_MAIN, c.get().getIntent().getAction());
            assertFalse(c.get().getIntent().hasExtra(Intent.EXTRA_TEXT));
            JSObject r = AppHost.call(bridge, "PtwShare", "peek", null);
            assertTrue(r.getBool("pending"));
            assertEquals("text", r.getString("kind"));
            r = AppHost.call(bridge, "PtwShare", "take", null);
            assertEquals("Buy milk\n now", r.getString("text"));
            assertEquals("Shop list", r.getString("subject"));
            assertEquals("text/plain", r.getString("mime"));
            assertFalse(AppHost.call(bridge, "PtwShare", "take", null).getBool("pending"));

            // an image from another app's provider, shared while the app runs
            Uri photo = Uri.parse("content://com.example.gallery/photos/1");
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(3000, 1500, BufferedImage.TYPE_INT_RGB), "png", png);
            shadowOf(c.get().getContentResolver()).registerInputStreamSupplier(photo,
                    () -> new ByteArrayInputStream(png.toByteArray()));
            c.newIntent(send("image/png").putExtra(Intent.EXTRA_STREAM, photo));
            r = AppHost.call(bridge, "PtwShare", "addListener", new JSObject().put("eventName", "shareReceived"));
            assertEquals("image", r.getString("kind"));
            assertFalse(r.has("text"));
            JSObject image = AppHost.call(bridge, "PtwShare", "take", null).getJSObject("image");
            assertTrue(image.getString("dataUrl").startsWith("data:image/jpeg;base64,"));
            assertEquals(2048, (int) image.getInteger("width"));
            assertEquals(1024, (int) image.getInteger("height"));

            assertTrue(PtwSharePlugin.deliver(c.get(), send("text/plain").putExtra(Intent.EXTRA_TEXT, "x")));
            AppHost.call(bridge, "PtwShare", "clear", null);
            assertFalse(AppHost.call(bridge, "PtwShare", "peek", null).getBool("pending"));
        }
    }

    @Test
    public void setEnabledTogglesTheShareTargetAndOffDropsTheShare() throws Exception {
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            Bridge bridge = c.get().getBridge();
            PackageManager pm = c.get().getPackageManager();
            ComponentName alias = new ComponentName(c.get(), "app.velvotix.mobile.ShareTarget");
            assertTrue(AppHost.call(bridge, "PtwShare", "setEnabled", new JSObject().put("on", true)).getBool("on"));
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));
            assertTrue(AppHost.call(bridge, "PtwShare", "isEnabled", null).getBool("on"));

            PtwSharePlugin.deliver(c.get(), send("text/plain").putExtra(Intent.EXTRA_TEXT, "x"));
            assertFalse(AppHost.call(bridge, "PtwShare", "setEnabled", null).getBool("on"));
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));
            assertFalse(AppHost.call(bridge, "PtwShare", "isEnabled", null).getBool("on"));
            assertFalse(AppHost.call(bridge, "PtwShare", "peek", null).getBool("pending"));
        }
    }

    @Test
    public void untrustedStreamsParkAsEmptyAndAnOversizedImageReportsAnError() throws Exception {
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            Bridge bridge = c.get().getBridge();
            assertFalse(PtwSharePlugin.deliver(c.get(), new Intent(Intent.ACTION_VIEW)));
            // neither this app's own provider nor a file: URI is trusted
            for (String u : new String[] {"content://app.velvotix.mobile.fileprovider/a.png", "file:///sdcard/a.png"}) {
                PtwSharePlugin.deliver(c.get(), send("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse(u)));
                JSObject r = AppHost.call(bridge, "PtwShare", "take", null);
                assertEquals(u, "empty", r.getString("kind"));
                assertEquals("image/png", r.getString("mime"));
            }
            // ClipData carries the stream when EXTRA_STREAM is missing; one over 15 MiB is not read
            Uri big = Uri.parse("content://com.example.files/big");
            shadowOf(c.get().getContentResolver()).setCursor(big, new BaseCursor() {
                @Override public boolean moveToFirst() { return true; }
                @Override public boolean isNull(int column) { return false; }
                @Override public long getLong(int column) { return PtwSharePlugin.MAX_IMAGE_BYTES + 1; }
                @Override public void close() {}
            });
            Intent clip = send("image/jpeg");
            clip.setClipData(ClipData.newRawUri("", big));
            PtwSharePlugin.deliver(c.get(), clip);
            JSObject r = AppHost.call(bridge, "PtwShare", "take", null);
            assertEquals("image", r.getString("kind"));
            assertEquals("size", r.getString("error"));
        }
    }

    @Test
    public void parserTakesOnlyUsableSendsAndCleansTheirText() {
        String send = ShareIntentParser.ACTION_SEND;
        assertNull(ShareIntentParser.parse("android.intent.action.VIEW", "text/plain", "x", null, false));
        assertNull(ShareIntentParser.parse(send, null, "x", null, false));
        assertNull(ShareIntentParser.parse(send, "image/png", "x", null, false));
        assertNull(ShareIntentParser.parse(send, "application/pdf", "x", null, true));
        // text left empty after cleaning, and no subject
        assertNull(ShareIntentParser.parse(send, "text/plain", " \u0007 ", null, false));
        ShareIntentParser.Result r = ShareIntentParser.parse(send, " Text/HTML ", null, "Sub", false);
        assertEquals("text", r.kind);
        assertEquals("text/html", r.mime);
        assertEquals("", r.text);

        // C0, C1 and DEL are dropped
        assertEquals("ab c", ShareIntentParser.clean("a\u0000b\u0085 c\u007f", 100));
        // a cap through a surrogate pair drops the lone high half
        assertEquals("ab", ShareIntentParser.clean("ab\uD83D\uDE00", 3));
        // the subject is capped, trimmed, then flattened to one line
        r = ShareIntentParser.parse(send, "text/plain", "t", "x".repeat(398) + "\ny z", false);
        assertEquals("x".repeat(398) + " y", r.subject);
    }
}
