package app.velvotix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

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

    private static File write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void savesACachedVideoIntoMovies() throws Exception {
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            Bridge bridge = c.get().getBridge();
            byte[] bytes = {1, 2, 3, 4, 5};
            File video = write(new File(c.get().getCacheDir(), "reels/out.mp4"), bytes);
            JSObject r = AppHost.call(bridge, "PtwMediaSave", "saveVideo", new JSObject()
                    .put("uri", Uri.fromFile(video).toString())
                    .put("mimeType", "Video/MP4; codecs=avc1")
                    .put("name", "My Reel!!.mp4"));
            assertEquals(true, r.getBool("saved"));
            assertEquals("My-Reel-.mp4", r.getString("name"));
            try (InputStream in = c.get().getContentResolver().openInputStream(Uri.parse(r.getString("uri")))) {
                assertArrayEquals(bytes, in.readAllBytes());
            }
            ShadowContentResolver resolver = shadowOf(c.get().getContentResolver());
            ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
            assertEquals("Movies/Plan To Win", inserted.getAsString(MediaStore.Video.Media.RELATIVE_PATH));
            assertEquals("video/mp4", inserted.getAsString(MediaStore.Video.Media.MIME_TYPE));
            assertEquals(1, (int) inserted.getAsInteger(MediaStore.Video.Media.IS_PENDING));
            // published once the copy is done
            ContentValues updated = resolver.getUpdateStatements().get(0).getContentValues();
            assertEquals(0, (int) updated.getAsInteger(MediaStore.Video.Media.IS_PENDING));
        }
    }

    @Test
    public void refusesFilesOutsideTheCacheEmptyFilesAndOtherTypes() throws Exception {
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            Bridge bridge = c.get().getBridge();
            File cache = c.get().getCacheDir();
            byte[] bytes = {1};
            write(new File(c.get().getFilesDir(), "x.mp4"), bytes);
            write(new File(cache.getPath() + "2", "x.mp4"), bytes);
            String[] outside = {
                new File(c.get().getFilesDir(), "x.mp4").getPath(),
                cache.getPath() + "/../files/x.mp4",
                cache.getPath() + "2/x.mp4",
                "content://media/external/video/media/1",
            };
            for (String uri : outside) {
                JSObject r = AppHost.call(bridge, "PtwMediaSave", "saveVideo", new JSObject().put("uri", uri));
                assertEquals(uri, "Only a file in the app's cache can be saved", r.getString("message"));
            }
            File empty = write(new File(cache, "empty.mp4"), new byte[0]);
            assertEquals("The file is empty or too big", AppHost.call(bridge, "PtwMediaSave", "saveVideo",
                    new JSObject().put("uri", empty.getPath())).getString("message"));
            File gif = write(new File(cache, "a.gif"), bytes);
            assertEquals("Only an MP4 or WebM video can be saved", AppHost.call(bridge, "PtwMediaSave", "saveVideo",
                    new JSObject().put("uri", gif.getPath()).put("mimeType", "image/gif")).getString("message"));
            assertTrue(shadowOf(c.get().getContentResolver()).getInsertStatements().isEmpty());
        }
    }

    @Test
    public void namesAreMadeSafeAndTypesNarrowed() {
        assertEquals("velvotix-reel.mp4", PtwMediaSavePlugin.safeName("...", "video/mp4"));
        assertEquals("velvotix-reel.webm", PtwMediaSavePlugin.safeName(null, "video/webm"));
        assertEquals("a".repeat(80) + ".mp4", PtwMediaSavePlugin.safeName("a".repeat(90), "video/mp4"));
        assertEquals("video/webm", PtwMediaSavePlugin.videoMime(" video/WebM "));
        assertNull(PtwMediaSavePlugin.videoMime("video/quicktime"));
    }
}
