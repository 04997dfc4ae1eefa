/*
 * Tests the PtwMediaSave plugin's saveVideo. A video in the app's cache is copied into the shared
 * Movies collection with a cleaned name and MIME type. It is inserted as pending and then
 * published. The refusals cover a file outside the cache, an empty file and a non-video type, and
 * none of them inserts anything.
 */
package app.velvotix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore.Video.Media;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class PtwMediaSavePluginTest {

    /**
     * Creates the parent folders and writes a file of length zero bytes, so a test controls size
     * and place exactly.
     */
    private static File write(File file, int length) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[length]);
        return file;
    }

    @Test
    public void savesACachedVideoIntoMovies() throws Exception {
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            // A 5-byte file under the cache's reels folder, which must come back byte for byte
            // through the returned content URI.
            File video = write(new File(c.get().getCacheDir(), "reels/out.mp4"), 5);
            // The MIME type "Video/MP4; codecs=avc1" is lowercased and its parameters dropped,
            // giving "video/mp4". In the name "My Reel!!.mp4", the space and the "!!" each become
            // one hyphen, giving "My-Reel-.mp4".
            JSObject r = AppHost.call(c.get().getBridge(), "PtwMediaSave", "saveVideo", new JSObject()
                    .put("uri", Uri.fromFile(video).toString())
                    .put("mimeType", "Video/MP4; codecs=avc1")
                    .put("name", "My Reel!!.mp4"));
            assertEquals(true, r.getBool("saved"));
            assertEquals("My-Reel-.mp4", r.getString("name"));
            try (InputStream in = c.get().getContentResolver().openInputStream(Uri.parse(r.getString("uri")))) {
                assertArrayEquals(new byte[5], in.readAllBytes());
            }
            ShadowContentResolver resolver = shadowOf(c.get().getContentResolver());
            ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
            assertEquals("Movies/Plan To Win", inserted.getAsString(Media.RELATIVE_PATH));
            assertEquals("video/mp4", inserted.getAsString(Media.MIME_TYPE));
            // The row is inserted with IS_PENDING 1 while bytes are copied, and the first update
            // sets it to 0.
            assertEquals(1, (int) inserted.getAsInteger(Media.IS_PENDING));
            // published once the copy is done
            assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(Media.IS_PENDING));
        }
    }

    @Test
    public void refusesFilesOutsideTheCacheEmptyFilesAndOtherTypes() throws Exception {
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            Bridge bridge = c.get().getBridge();
            String cache = c.get().getCacheDir().getPath();
            write(new File(c.get().getFilesDir(), "x.mp4"), 1);
            // A sibling folder whose path text begins with the cache path; it must be refused like
            // the others.
            write(new File(cache + "2/x.mp4"), 1);
            // The refused sources are a file under the files folder, a "../" path that leaves the
            // cache, the sibling folder and a content URI. All of them get the same message.
            String[] outside = {c.get().getFilesDir() + "/x.mp4", cache + "/../files/x.mp4", cache + "2/x.mp4",
                    "content://media/external/video/media/1"};
            for (String uri : outside) {
                assertEquals(uri, "Only a file in the app's cache can be saved", AppHost.call(bridge,
                        "PtwMediaSave", "saveVideo", new JSObject().put("uri", uri)).getString("message"));
            }
            // A zero-length file passes the cache check but is refused by the size check. The bare
            // path without a file scheme is accepted as the uri.
            write(new File(cache, "empty.mp4"), 0);
            assertEquals("The file is empty or too big", AppHost.call(bridge, "PtwMediaSave", "saveVideo",
                    new JSObject().put("uri", cache + "/empty.mp4")).getString("message"));
            // A GIF inside the cache with type image/gif is refused by type.
            write(new File(cache, "a.gif"), 1);
            assertEquals("Only an MP4 or WebM video can be saved", AppHost.call(bridge, "PtwMediaSave", "saveVideo",
                    new JSObject().put("uri", cache + "/a.gif").put("mimeType", "image/gif")).getString("message"));
            // None of the refused calls reached the content resolver's insert.
            assertTrue(shadowOf(c.get().getContentResolver()).getInsertStatements().isEmpty());
            // names that clean to nothing fall back; WebM keeps its own extension
            assertEquals("velvotix-reel.webm", PtwMediaSavePlugin.safeName("...", "video/webm"));
        }
    }
}
