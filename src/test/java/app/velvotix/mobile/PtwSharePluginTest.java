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
    private Bridge bridge;

    private JSObject call(String method, JSObject data) throws Exception {
        return AppHost.call(bridge, "PtwShare", method, data);
    }

    private static Intent send(String type, Uri stream) {
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, stream);
    }

    @Test
    public void sharesAreParkedTakenOnceAndSwitchedOff() throws Exception {
        Intent text = send("text/plain", null).putExtra(Intent.EXTRA_TEXT, "Buy milk\r\n\tnow ")
                .putExtra(Intent.EXTRA_SUBJECT, "Shop\nlist");
        try (ActivityController<MainActivity> c = AppHost.start(text)) {
            bridge = c.get().getBridge();
            // the cold-start share is parked and its intent scrubbed
            assertEquals(Intent.ACTION_MAIN, c.get().getIntent().getAction());
            assertFalse(c.get().getIntent().hasExtra(Intent.EXTRA_TEXT));
            assertEquals("text", call("peek", null).getString("kind"));
            JSObject r = call("take", null);
            assertEquals("Buy milk\n now", r.getString("text"));
            assertEquals("Shop list", r.getString("subject"));
            assertFalse(call("take", null).getBool("pending"));

            // an image from another app's provider, shared while the app runs
            Uri photo = Uri.parse("content://com.example.gallery/photos/1");
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(3000, 1500, BufferedImage.TYPE_INT_RGB), "png", png);
            shadowOf(c.get().getContentResolver()).registerInputStreamSupplier(photo,
                    () -> new ByteArrayInputStream(png.toByteArray()));
            c.newIntent(send("image/png", photo));
            assertEquals("image", call("addListener", new JSObject().put("eventName", "shareReceived")).getString("kind"));
            JSObject image = call("take", null).getJSObject("image");
            assertTrue(image.getString("dataUrl").startsWith("data:image/jpeg;base64,"));
            assertEquals(2048, (int) image.getInteger("width"));
            assertEquals(1024, (int) image.getInteger("height"));

            ComponentName alias = new ComponentName(c.get(), "app.velvotix.mobile.ShareTarget");
            PackageManager pm = c.get().getPackageManager();
            // the entry starts hidden, as isEnabled reports it
            Intent sheet = send("text/plain", null).setPackage(c.get().getPackageName());
            assertFalse(call("isEnabled", null).getBool("on"));
            assertTrue(pm.queryIntentActivities(sheet, 0).isEmpty());
            assertTrue(call("setEnabled", new JSObject().put("on", true)).getBool("on"));
            assertEquals(1, pm.queryIntentActivities(sheet, 0).size());
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));
            assertTrue(call("isEnabled", null).getBool("on"));
            // switching off also drops a parked share
            PtwSharePlugin.deliver(c.get(), send("text/plain", null).putExtra(Intent.EXTRA_TEXT, "x"));
            assertFalse(call("setEnabled", null).getBool("on"));
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));
            assertFalse(call("peek", null).getBool("pending"));
        }
    }

    @Test
    public void untrustedStreamsParkAsEmptyAnOversizedImageIsNotReadAndClearDrops() throws Exception {
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            bridge = c.get().getBridge();
            assertFalse(PtwSharePlugin.deliver(c.get(), new Intent(Intent.ACTION_VIEW)));
            // neither this app's own provider nor a file: URI is trusted
            for (String u : new String[] {"content://app.velvotix.mobile.fileprovider/a.png", "file:///sdcard/a.png"}) {
                PtwSharePlugin.deliver(c.get(), send("image/png", Uri.parse(u)));
                assertEquals(u, "empty", call("take", null).getString("kind"));
            }
            // ClipData carries the stream when EXTRA_STREAM is missing
            Uri big = Uri.parse("content://com.example.files/big");
            shadowOf(c.get().getContentResolver()).setCursor(big, new BaseCursor() {
                @Override public boolean moveToFirst() { return true; }
                @Override public boolean isNull(int column) { return false; }
                @Override public long getLong(int column) { return PtwSharePlugin.MAX_IMAGE_BYTES + 1; }
                @Override public void close() {}
            });
            Intent clip = send("image/jpeg", null);
            clip.setClipData(ClipData.newRawUri("", big));
            PtwSharePlugin.deliver(c.get(), clip);
            JSObject r = call("take", null);
            assertEquals("image", r.getString("kind"));
            assertEquals("size", r.getString("error"));

            PtwSharePlugin.deliver(c.get(), send("text/plain", null).putExtra(Intent.EXTRA_TEXT, "x"));
            call("clear", null);
            assertFalse(call("peek", null).getBool("pending"));
        }
    }

    @Test
    public void parserTakesOnlyUsableSendsAndCleansTheirText() {
        String send = ShareIntentParser.ACTION_SEND;
        assertNull(ShareIntentParser.parse("android.intent.action.VIEW", "text/plain", "x", null, false));
        assertNull(ShareIntentParser.parse(send, null, "x", null, false));
        assertNull(ShareIntentParser.parse(send, "image/png", "x", null, false));
        assertNull(ShareIntentParser.parse(send, "application/pdf", "x", null, true));
        assertNull(ShareIntentParser.parse(send, "text/plain", " \u0007 ", null, false));
        ShareIntentParser.Result r = ShareIntentParser.parse(send, " Text/HTML ", null, "Sub", false);
        assertEquals("text/html", r.mime);
        // C0, C1 and DEL are dropped; a cap through a surrogate pair drops its lone high half
        assertEquals("ab c", ShareIntentParser.clean("a\u0000b\u0085 c\u007f", 100));
        assertEquals("ab", ShareIntentParser.clean("ab\uD83D\uDE00", 3));
        // the subject is capped, trimmed, then flattened to one line
        r = ShareIntentParser.parse(send, "text/plain", "t", "x".repeat(398) + "\ny z", false);
        assertEquals("x".repeat(398) + " y", r.subject);
    }
}
