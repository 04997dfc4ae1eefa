package app.velvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator;
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class PtwLiveUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void verifiesEd25519OnBothPaths() {
        Ed25519KeyPairGenerator gen = new Ed25519KeyPairGenerator();
        gen.init(new Ed25519KeyGenerationParameters(new SecureRandom()));
        AsymmetricCipherKeyPair pair = gen.generateKeyPair();
        byte[] key = ((Ed25519PublicKeyParameters) pair.getPublic()).getEncoded();
        byte[] payload = "PTW-WEB-BUNDLE-V1\nversion=7".getBytes(StandardCharsets.UTF_8);
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, pair.getPrivate());
        signer.update(payload, 0, payload.length);
        byte[] sig = signer.generateSignature();
        byte[] changed = payload.clone();
        changed[changed.length - 1] = '8';

        assertTrue(PtwLiveUpdate.verifySignature(key, payload, sig));
        assertTrue(ShadowLog.getLogsForTag(PtwLiveUpdate.TAG).get(0).msg.startsWith("verify: platform true"));
        assertFalse(PtwLiveUpdate.verifySignature(key, changed, sig));
        assertTrue(Ed25519Verify.verify(key, payload, sig));
        assertFalse(Ed25519Verify.verify(key, changed, sig));
    }

    @Test
    public void signedPayloadBindsEveryField() throws Exception {
        String base = "{\"schema\":1,\"channel\":\"stable\",\"action\":\"update\",\"version\":7,"
                + "\"minNativeVersionCode\":20,\"label\":\"Seven\",\"signature\":\"x\","
                + "\"bundle\":{\"sha256\":\"aa\",\"size\":10},\"full\":{\"sha256\":\"bb\",\"size\":20}}";
        String signed = PtwLiveUpdate.signedPayload(new JSONObject(base));
        String[][] changes = {{"schema", "2"}, {"channel", "\"beta\""}, {"action", "\"reset\""},
                {"version", "8"}, {"minNativeVersionCode", "21"}, {"label", "\"Eight\""},
                {"bundle", "{\"sha256\":\"ab\",\"size\":10}"}, {"bundle", "{\"sha256\":\"aa\",\"size\":11}"},
                {"full", "{\"sha256\":\"bc\",\"size\":20}"}, {"full", "{\"sha256\":\"bb\",\"size\":21}"}};
        for (String[] c : changes) {
            JSONObject m = new JSONObject(base).put(c[0], new JSONObject("{\"v\":" + c[1] + "}").get("v"));
            assertNotEquals(c[0], signed, PtwLiveUpdate.signedPayload(m));
        }
        // The signature itself is not signed; a label cannot add a line of its own.
        assertEquals(signed, PtwLiveUpdate.signedPayload(new JSONObject(base).put("signature", "y")));
        assertFalse(PtwLiveUpdate.signedPayload(new JSONObject(base).put("label", "a\nversion=9"))
                .contains("\nversion=9"));
    }

    @Test
    public void safeRelPathRefusesEscapes() {
        assertTrue(PtwLiveUpdate.safeRelPath("index.html"));
        assertTrue(PtwLiveUpdate.safeRelPath("assets/app.js"));
        for (String bad : new String[]{null, "", "/etc/passwd", "a/../../b", "./a", "..", "a\\b", "c:x", "a\u0000"}) {
            assertFalse(bad, PtwLiveUpdate.safeRelPath(bad));
        }
    }

    /** A bundle folder as a download leaves it, with the native requirement it was stored with. */
    private void stage(long version) throws Exception {
        File dir = PtwLiveUpdate.bundleDir(app, version);
        dir.mkdirs();
        Files.write(new File(dir, "index.html").toPath(), "<html></html>".getBytes(StandardCharsets.UTF_8));
        prefs().edit().putLong("min_" + version, 20).commit();
    }

    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences(PtwLiveUpdate.PREFS, Context.MODE_PRIVATE);
    }

    private String served() {
        return app.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE).getString("serverBasePath", null);
    }

    private String boot(Intent intent) throws Exception {
        PtwLiveUpdate.prepareBoot(app, intent);
        JSONObject s = PtwLiveUpdate.status(app);
        return s.getLong("serving") + " trial=" + s.getLong("trial") + " pending=" + s.getLong("pending")
                + " bad=" + s.getString("bad");
    }

    @Test
    public void prepareBootTrialsPendingAndFallsBack() throws Exception {
        assertEquals("0 trial=0 pending=0 bad=", boot(null));
        assertEquals("", served());
        stage(3);
        stage(5);
        prefs().edit().putLong("last_good", 3).putLong("active", 3).putLong("pending", 5).commit();
        assertEquals("5 trial=5 pending=0 bad=", boot(null));
        assertEquals(PtwLiveUpdate.bundleDir(app, 5).getAbsolutePath(), served());
        // An alarm never runs on an untested bundle; it stays pending for a normal start.
        Intent alarm = new Intent().putExtra("ptw_route", "wake_alarm");
        assertEquals("3 trial=0 pending=5 bad=", boot(alarm));
        assertEquals(PtwLiveUpdate.bundleDir(app, 3).getAbsolutePath(), served());
        assertEquals("5 trial=5 pending=0 bad=", boot(null));
        assertEquals("5 trial=5 pending=0 bad=", boot(null));
        assertEquals("3 trial=0 pending=0 bad=5", boot(null));
        assertTrue(PtwLiveUpdate.bundleDir(app, 3).isDirectory());
        assertFalse(PtwLiveUpdate.bundleDir(app, 5).exists());
    }

    @Test
    public void confirmHealthyKeepsAndRevertTrialDropsTheTrial() throws Exception {
        stage(3);
        stage(5);
        prefs().edit().putLong("last_good", 3).putLong("active", 3).putLong("pending", 5).commit();
        boot(null);
        assertTrue(PtwLiveUpdate.isTrial(app));
        assertEquals(PtwLiveUpdate.bundleDir(app, 3).getAbsolutePath(), PtwLiveUpdate.revertTrial(app, "crash"));
        assertEquals(PtwLiveUpdate.bundleDir(app, 3).getAbsolutePath(), served());
        assertEquals("5", PtwLiveUpdate.status(app).getString("bad"));
        assertNull(PtwLiveUpdate.revertTrial(app, "again"));

        stage(6);
        prefs().edit().putLong("pending", 6).commit();
        boot(null);
        JSONObject s = PtwLiveUpdate.confirmHealthy(app);
        assertEquals(6, s.getLong("lastGood"));
        assertEquals(0, s.getLong("trial"));
        assertFalse(PtwLiveUpdate.isTrial(app));
        assertNull(PtwLiveUpdate.revertTrial(app, "late"));
        // Before this boot decides, status names the bundle on disk, label included.
        java.lang.reflect.Field serving = PtwLiveUpdate.class.getDeclaredField("serving");
        serving.setAccessible(true);
        serving.setLong(null, -1);
        prefs().edit().putString("label_6", "Six").commit();
        s = PtwLiveUpdate.status(app);
        assertEquals(6, s.getLong("serving"));
        assertEquals("Six", s.getString("servingLabel"));
    }

    @Test
    public void pluginStatusReadyAndApplyPending() throws Exception {
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            Bridge bridge = c.get().getBridge();
            JSObject s = AppHost.call(bridge, "PtwLiveUpdate", "getStatus", null);
            assertTrue(s.getBoolean("enabled"));
            assertEquals(0, s.getInt("serving"));
            assertEquals("nothing pending", AppHost.call(bridge, "PtwLiveUpdate", "applyPending", null).getString("message"));
            stage(7);
            prefs().edit().putLong("pending", 7).commit();
            s = AppHost.call(bridge, "PtwLiveUpdate", "applyPending", null);
            assertEquals(7, s.getInt("serving"));
            assertEquals(7, s.getInt("trial"));
            s = AppHost.call(bridge, "PtwLiveUpdate", "notifyReady", null);
            assertEquals(7, s.getInt("lastGood"));
            assertEquals(0, s.getInt("trial"));
        }
    }
}
