/*
 * Checks the speech bridge from four sides. A Robolectric start of MainActivity shows that the
 * plugin logs a WebView too old for the speech bridge, and that the script it builds gets its
 * config filled in. That script then runs in Rhino against a fake page whose native port records
 * each posted message, so the test sees both what reaches native code and which events the page
 * receives. The last two tests call ownOrigin and the SpeechErrors helpers directly with fixed
 * inputs.
 */
package app.velvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.getcapacitor.Bridge;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class PtwSpeechTest {

    /** The bridge script as PtwSpeechPlugin injects it, with its config in place. */
    private static String script(Bridge bridge, boolean sr, boolean tts) throws Exception {
        // The script(boolean, boolean) method is reached through reflection, and setAccessible
        // lets invoke call it whatever its access level.
        Method script = PtwSpeechPlugin.class.getDeclaredMethod("script", boolean.class, boolean.class);
        script.setAccessible(true);
        // Invoking it on the instance registered as "PtwSpeech" builds the script from that live
        // plugin rather than from a fresh object.
        return (String) script.invoke(bridge.getPlugin("PtwSpeech").getInstance(), sr, tts);
    }

    @Test
    public void pluginStaysOffWithoutWebViewFeaturesAndFillsTheConfig() throws Exception {
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            // The test matches only the log message prefix, so rewording that message breaks this
            // assertion.
            assertTrue(ShadowLog.getLogsForTag(PtwSpeechPlugin.TAG).stream()
                    .anyMatch(l -> l.msg.startsWith("WebView too old for the speech bridge")));
            String js = script(c.get().getBridge(), true, false);
            // The sr and tts flags are embedded as a JSON object literal; the next check shows
            // that no PTW_CFG placeholder is left behind.
            assertTrue(js.contains("var cfg = {\"sr\":true,\"tts\":false};"));
            assertFalse(js.contains("PTW_CFG"));
        }
    }

    @Test
    public void scriptServesRecognitionAndSynthesisOverThePort() throws Exception {
        // Only the script string is kept, so the activity is closed before Rhino runs it.
        String js;
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            js = script(c.get().getBridge(), true, true);
        }
        try (Context cx = Context.enter()) {
            // Interpreted mode lets Rhino run the script without generating JVM classes.
            cx.setInterpretedMode(true);
            Scriptable scope = cx.initStandardObjects();
            // The page's window with the plugin's port, which here records what the script posts.
            cx.evaluateString(scope, "var window = this, sent = [], log = [], listener;"
                    + "window.ptwSpeechNative = {postMessage: function (s) { sent.push(JSON.parse(s)); },"
                    + " addEventListener: function (type, fn) { listener = fn; }};"
                    + "function post(m) { listener({data: JSON.stringify(m)}); }", "page", 1, null);
            // Evaluating the bridge defines webkitSpeechRecognition, SpeechSynthesisUtterance and
            // speechSynthesis in the fake window scope used below.
            cx.evaluateString(scope, js, "ptw_speech_bridge.js", 1, null);
            // start() posts sr-start with an empty lang, max 1 and continuous false. Native ack
            // and start events fire onstart, and the interim "hel" logs "hel?1". stop() posts
            // sr-stop, yet the later final "hello" is still delivered at the same result index, so
            // the length stays 1 ("hello!1"). speak() posts tts-speak with id "u1", rate 2, and
            // pitch and volume 1, and speechSynthesis.speaking is true in onstart and false in
            // onend.
            Object out = cx.evaluateString(scope, "var r = new webkitSpeechRecognition();"
                    + "r.interimResults = true;"
                    + "r.onstart = function () { log.push('start'); };"
                    + "r.addEventListener('result', function (e) { var x = e.results[e.resultIndex];"
                    + " log.push(x[0].transcript + (x.isFinal ? '!' : '?') + e.results.length); });"
                    + "r.onend = function () { log.push('end'); };"
                    + "r.start();"
                    + "post({ch: 'sr', id: 1, ev: 'ack'}); post({ch: 'sr', id: 1, ev: 'start'});"
                    + "post({ch: 'sr', id: 1, ev: 'result', text: 'hel', conf: 0, final: false});"
                    + "r.stop();"
                    + "post({ch: 'sr', id: 1, ev: 'result', text: 'hello', conf: 0.9, final: true});"
                    + "post({ch: 'sr', id: 1, ev: 'end'});"
                    + "var u = new SpeechSynthesisUtterance('hi'); u.rate = 2;"
                    + "u.onstart = function () { log.push('speaking ' + speechSynthesis.speaking); };"
                    + "u.onend = function () { log.push('spoken ' + speechSynthesis.speaking); };"
                    + "speechSynthesis.speak(u);"
                    + "post({ch: 'tts', id: 'u1', ev: 'start'}); post({ch: 'tts', id: 'u1', ev: 'end'});"
                    + "JSON.stringify(sent) + ' ' + log.join()", "test", 1, null);
            // The expected value joins the posted messages in order with the event log.
            assertEquals("[{\"op\":\"sr-start\",\"id\":1,\"lang\":\"\",\"continuous\":false,\"interim\":true,\"max\":1},"
                    + "{\"op\":\"sr-stop\",\"id\":1},"
                    + "{\"op\":\"tts-speak\",\"id\":\"u1\",\"text\":\"hi\",\"lang\":\"\",\"voice\":\"\",\"rate\":2,"
                    + "\"pitch\":1,\"volume\":1}] start,hel?1,hello!1,end,speaking true,spoken false",
                    Context.toString(out));
        }
    }

    @Test
    public void ownOriginIsTheBridgeSchemeAndHost() {
        // Scheme and host match without regard to case, and a port equal to the scheme's default
        // (443 for https, 80 for http) counts as no port. Any other port, a scheme mismatch, a
        // longer host or a null URI is rejected.
        assertTrue(PtwWebChromeClient.ownOrigin(Uri.parse("https://localhost"), "https", "localhost"));
        assertTrue(PtwWebChromeClient.ownOrigin(Uri.parse("HTTPS://LocalHost:443/"), "https", "localhost"));
        assertTrue(PtwWebChromeClient.ownOrigin(Uri.parse("http://localhost:80"), "http", "localhost"));
        assertFalse(PtwWebChromeClient.ownOrigin(Uri.parse("https://localhost:8443"), "https", "localhost"));
        assertFalse(PtwWebChromeClient.ownOrigin(Uri.parse("http://localhost"), "https", "localhost"));
        assertFalse(PtwWebChromeClient.ownOrigin(Uri.parse("https://localhost.example"), "https", "localhost"));
        assertFalse(PtwWebChromeClient.ownOrigin(null, "https", "localhost"));
    }

    @Test
    public void speechErrorsMapAndroidCodes() {
        // Entry i is the web error name expected for Android code i, from 0 through 15; the loop
        // below checks every index.
        String[] web = {"aborted", "network", "network", "audio-capture", "network", "aborted", "no-speech",
                "no-speech", "audio-capture", "not-allowed", "network", "network", "language-not-supported",
                "network", "service-not-allowed", "service-not-allowed"};
        for (int code = 0; code < web.length; code++) assertEquals(web[code], SpeechErrors.webCode(code));
        // giveUpCode agrees with webCode for 7 and 2 but gives "audio-capture" for 5, where
        // webCode gives "aborted".
        assertEquals("no-speech", SpeechErrors.giveUpCode(7));
        assertEquals("audio-capture", SpeechErrors.giveUpCode(5));
        assertEquals("network", SpeechErrors.giveUpCode(2));
        assertTrue(SpeechErrors.fatal(9) && !SpeechErrors.fatal(7) && SpeechErrors.quiet(6) && SpeechErrors.recycle(8));
        // maxBad allows 3 for code 2 and 5 for code 7, and restartDelay rises from 60 at 0 to 600
        // at 3 and 4000 at 9.
        assertEquals(3, SpeechErrors.maxBad(2));
        assertEquals(5, SpeechErrors.maxBad(7));
        assertEquals(60, SpeechErrors.restartDelay(0));
        assertEquals(600, SpeechErrors.restartDelay(3));
        assertEquals(4000, SpeechErrors.restartDelay(9));
        // langTag trims the tag, turns underscores into hyphens, upper-cases a two-letter region
        // and keeps a four-letter script lower-case. An empty subtag, as in "en--US", gives "".
        assertEquals("en-US", SpeechErrors.langTag(" en_us "));
        assertEquals("zh-hant-TW", SpeechErrors.langTag("zh-hant-tw"));
        assertEquals("", SpeechErrors.langTag("en--US"));
    }
}
