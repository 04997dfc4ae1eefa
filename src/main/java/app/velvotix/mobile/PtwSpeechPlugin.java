package app.velvotix.mobile;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Native speech recognition and synthesis for the WebView. Installs
// ptw_speech_bridge.js with addDocumentStartJavaScript and talks to it over a
// web message listener restricted to the app origin.
//
// API: DOCUMENT_START_SCRIPT + WEB_MESSAGE_LISTENER only. There is no plain
// addJavaScriptInterface fallback: without both features the whole bridge
// stays off and the page runs exactly as before.
//
// Wire: both directions carry JSON strings, decoded here with JSONObject.
@CapacitorPlugin(name = "PtwSpeech")
public class PtwSpeechPlugin extends Plugin {

    static final String TAG = "PtwSpeech";
    // Web message listener name the injected script posts to.
    static final String PORT = "ptwSpeechNative";
    // Minimum interval between relayed rms levels.
    private static final long RMS_EVERY_MS = 50;

    private final Handler main = new Handler(Looper.getMainLooper());
    private SpeechBeepGuard beep;
    private ActivityResultLauncher<String> micLauncher; // null until load()

    private JavaScriptReplyProxy reply; // latest reply proxy; null until the page posts
    private SpeechRecognizer rec;       // main-thread only; recycled after some errors
    private TextToSpeech tts;
    private boolean ttsReady;           // engine inited OK
    private boolean ttsFailed;          // engine unavailable; synth ops error out, recognition is independent
    private boolean voicesWanted;       // page asked once: re-send after a deferred engine init
    private boolean ttsSettingsOpened;  // user left for system settings: re-init on return to pick up new voices
    private final List<JSONObject> ttsPending = new ArrayList<>();

    // Single-session model (SpeechRecognizer is one-at-a-time anyway).
    private static final class Session {
        int id;
        String lang = "";
        boolean continuous;
        boolean interim;
        int maxAlt = 1;
        boolean startedSent;
        boolean ended;      // `end` emitted; every late callback is ignored
        boolean running;    // a callback-bearing startListening is pending
        boolean stopping;   // stop requested; the run's end finishes the session
        int bad;            // consecutive error streak (backoff/give-up)
        int lastErr;
        String partial = "";
    }
    private Session cur;
    private Session waitingForMic; // blocked on the runtime permission prompt
    private int runToken;       // bumped per startListening -> per-run callback gate
    private long lastRmsAt;

    /**
     * Per-run callback gate. Every recognizer callback re-checks that the
     * run token and session are still live; callbacks of a replaced run or an
     * ended session are ignored.
     */
    private final class Run implements RecognitionListener {
        final Session session; final int token; final long startedAt; boolean heard;
        Run(Session session, int token, long startedAt) { this.session = session; this.token = token; this.startedAt = startedAt; }
        /**
         * All three checks are needed: the token rejects replaced runs, cur rejects replaced
         * sessions, and ended rejects callbacks after end.
         */
        boolean live() { return token == runToken && session == cur && !session.ended; }
        public void onReadyForSpeech(Bundle p) { if (live()) srEmit(session, "audiostart", null); }
        public void onBeginningOfSpeech() {
            if (!live()) return;
            heard = true;
            srEmit(session, "soundstart", null);
            srEmit(session, "speechstart", null);
        }
        public void onRmsChanged(float rmsdB) {
            if (!live()) return;
            long now = SystemClock.elapsedRealtime();
            // Callbacks closer together than RMS_EVERY_MS are dropped, so at most about 20 levels
            // per second reach the page. lastRmsAt is shared across runs.
            if (now - lastRmsAt < RMS_EVERY_MS) return;
            lastRmsAt = now;
            try { post(new JSONObject().put("ch", "rms").put("db", rmsdB)); } catch (Exception ignored) {}
        }
        public void onBufferReceived(byte[] buffer) {}
        public void onEndOfSpeech() {
            if (!live()) return;
            srEmit(session, "speechend", null);
            srEmit(session, "soundend", null);
        }
        public void onPartialResults(Bundle partialResults) {
            if (!live()) return;
            String t = first(partialResults);
            // Repeated identical partials are not re-sent.
            if (t.isEmpty() || t.equals(session.partial)) return;
            session.partial = t;
            heard = true;
            if (session.interim) srResult(session, t, 0, false);
        }
        public void onResults(Bundle results) {
            if (!live()) return;
            String t = first(results);
            // If the final result is empty, the last partial is used instead.
            if (t.isEmpty()) t = session.partial;
            if (!t.isEmpty()) {
                heard = true;
                srResult(session, t, confidence(results), true);
            }
            // Cleared before runEnded so neither the stop backstop nor a late error can emit it a
            // second time.
            session.partial = "";
            runEnded(session, token, 0, heard, startedAt);
        }
        public void onError(int code) {
            if (!live()) return;
            if (!session.partial.isEmpty()) { // salvage the last partial
                srResult(session, session.partial, 0, true);
                session.partial = "";
                heard = true;
            }
            runEnded(session, token, code, heard, startedAt);
        }
        public void onEvent(int eventType, Bundle params) {}
    }

    @Override
    public void load() {
        beep = new SpeechBeepGuard(getContext());
        beep.restoreLeftover();
        WebView wv = getBridge() == null ? null : getBridge().getWebView();
        if (wv == null) return;
        // Hard gate: without WEB_MESSAGE_LISTENER there is no bridge. Never
        // fall back to a plain addJavaScriptInterface entry point.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
                || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            Log.i(TAG, "WebView too old for the speech bridge; the page keeps its own fallbacks");
            return;
        }
        try {
            // Origin allowlist = exactly the app origin (bridge scheme+host).
            Set<String> allowedOrigins = Collections.singleton(getBridge().getScheme() + "://" + getBridge().getHost());
            micLauncher = getBridge().registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onMicAnswer);
            WebViewCompat.addWebMessageListener(wv, PORT, allowedOrigins, (view, message, sourceOrigin, isMainFrame, proxy) -> {
                // Only main-frame messages are handled, and they also replace the reply proxy.
                if (!isMainFrame || message == null) return;
                // All later events go to whichever page posted most recently. If none has posted
                // yet, post() drops them.
                reply = proxy; // keep the latest reply proxy
                onMessage(message.getData());
            });
            // Capabilities are substituted into the script's config marker.
            boolean sr = recognitionAvailable(getContext());
            boolean tts = ttsEngineAvailable(getContext());
            // Applies to documents created after this call, restricted to the same origin set as
            // the listener.
            WebViewCompat.addDocumentStartJavaScript(wv, script(sr, tts), allowedOrigins);
            Log.i(TAG, "speech bridge installed (recognition service: " + sr + ", tts engine: " + tts + ")");
        } catch (Throwable t) {
            // Logged, not fatal.
            Log.w(TAG, "speech bridge not installed", t);
        }
    }

    static boolean recognitionAvailable(Context ctx) {
        try { return SpeechRecognizer.isRecognitionAvailable(ctx); }
        catch (Throwable t) { return false; }
    }

    /** True when at least one TTS engine service is installed. */
    static boolean ttsEngineAvailable(Context ctx) {
        try {
            return !ctx.getPackageManager().queryIntentServices(
                new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0).isEmpty();
        } catch (Throwable t) { return false; }
    }

    private String script(boolean sr, boolean tts) throws Exception {
        String js;
        try (InputStream in = getContext().getResources().openRawResource(R.raw.ptw_speech_bridge)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            js = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        // `.` does not match newlines here, so the config marker must fit on one line. If the
        // marker is missing, the script is returned unchanged. With sr=true and tts=false the
        // marker becomes {"sr":true,"tts":false}.
        return js.replaceFirst("/\\*PTW_CFG\\*/.*?/\\*PTW_CFG_END\\*/",
            "{\"sr\":" + sr + ",\"tts\":" + tts + "}");
    }

    private void onMessage(String json) {
        JSONObject m;
        // Malformed JSON is dropped silently, and so is an unknown op in the switch below.
        try { m = new JSONObject(json); } catch (Exception e) { return; }
        try {
            switch (m.optString("op")) {
                case "sr-start": srStart(m); break;
                case "sr-stop": srStop(m.optInt("id")); break;
                case "sr-abort": srAbort(m.optInt("id")); break;
                case "tts-speak": ttsSpeak(m); break;
                case "tts-voices": ttsVoices(); break;
                case "tts-cancel": ttsCancel(); break;
                case "tts-settings": ttsSettings(m.optString("what", "install")); break;
            }
        } catch (Throwable t) {
            // Any per-op failure is contained to the op, never the host.
            Log.w(TAG, "speech op failed: " + m.optString("op"), t);
        }
    }

    /** Sends a message to the page. Safe from any thread: delivery happens on main. */
    private void post(JSONObject msg) {
        // The message is serialized on the calling thread, so later changes to msg do not affect
        // what is sent.
        String s = msg.toString();
        Runnable r = () -> {
            if (reply == null) return;
            try { reply.postMessage(s); } catch (Throwable t) { /* frame gone: drop */ }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else main.post(r);
    }

    private void srEmit(Session s, String ev, JSONObject data) {
        try {
            if (data == null) data = new JSONObject();
            data.put("ch", "sr").put("id", s.id).put("ev", ev);
            post(data);
        } catch (Exception ignored) {}
    }
    private void srError(Session s, String code) {
        try { srEmit(s, "error", new JSONObject().put("error", code)); } catch (Exception ignored) {}
    }
    private void srResult(Session s, String text, float conf, boolean isFinal) {
        try { srEmit(s, "result", new JSONObject().put("text", text).put("conf", conf).put("final", isFinal)); } catch (Exception ignored) {}
    }

    private boolean hasMic() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
    }

    private void srStart(JSONObject m) {
        Session s = new Session();
        s.id = m.optInt("id");
        s.lang = SpeechErrors.langTag(m.optString("lang", ""));
        s.continuous = m.optBoolean("continuous", false);
        s.interim = m.optBoolean("interim", false);
        // Limits the value to 1..5: 0 becomes 1 and 9 becomes 5.
        s.maxAlt = Math.max(1, Math.min(5, m.optInt("max", 1)));
        Session prev = cur;
        if (prev != null && !prev.ended) {
            // The old session's error and end are emitted before the new session's ack.
            endSession(prev, "aborted"); // single-session model: a new start aborts the older one
        }
        cur = s;
        srEmit(s, "ack", null);
        // The ack always comes first, so even an immediate failure reaches the page as ack, error,
        // end.
        if (!recognitionAvailable(getContext())) { endSession(s, "service-not-allowed"); return; }
        if (hasMic()) { run(s); return; }
        if (micLauncher == null) { endSession(s, "not-allowed"); return; }
        waitingForMic = s; // ack already delivered; start/audio follow once granted
        try { micLauncher.launch(Manifest.permission.RECORD_AUDIO); }
        catch (Throwable t) { waitingForMic = null; endSession(s, "not-allowed"); }
    }

    private void onMicAnswer(Boolean granted) {
        Session s = waitingForMic;
        waitingForMic = null;
        // A stop, abort or newer start during the prompt leaves s ended or no longer cur, so the
        // answer is dropped.
        if (s == null || s != cur || s.ended) return; // stopped/aborted mid-ask
        if (Boolean.TRUE.equals(granted)) run(s); else endSession(s, "not-allowed");
    }

    private void recycleRecognizer() {
        SpeechRecognizer r = rec;
        rec = null;
        if (r != null) { try { r.destroy(); } catch (Throwable ignored) {} }
    }

    private void run(Session s) {
        if (s.ended || s != cur) return;
        if (rec == null) {
            try { rec = SpeechRecognizer.createSpeechRecognizer(getContext()); } catch (Throwable t) { rec = null; }
            if (rec == null) { endSession(s, "service-not-allowed"); return; }
        }
        // The token is bumped before the listener is attached, so the new Run captures it and
        // every older Run becomes stale.
        int token = ++runToken;
        long startedAt = SystemClock.elapsedRealtime();
        // Clearing the partial here keeps a partial from an earlier run from being salvaged into
        // this one.
        s.partial = "";
        rec.setRecognitionListener(new Run(s, token, startedAt));
        Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        it.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        it.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, s.maxAlt);
        it.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
        if (!s.lang.isEmpty()) {
            it.putExtra(RecognizerIntent.EXTRA_LANGUAGE, s.lang);
            it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, s.lang);
        }
        if (s.continuous) { // longer silence windows, continuous runs only
            it.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 5000L);
            it.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 3000L);
        }
        beep.hold();
        // Set before startListening because srStop and endSession use it to tell an active run
        // from the gap between runs.
        s.running = true;
        try { rec.startListening(it); }
        catch (Throwable t) {
            Log.w(TAG, "startListening failed", t);
            s.running = false; // no callback is coming: treat it like a client error
            recycleRecognizer();
            runEnded(s, token, SpeechRecognizer.ERROR_CLIENT, false, startedAt);
            return;
        }
        // Sent once per session, not once per continuous restart. endSession only emits audioend
        // when this flag is set.
        if (!s.startedSent) { s.startedSent = true; srEmit(s, "start", null); }
    }

    private static String first(Bundle b) {
        if (b == null) return "";
        ArrayList<String> r = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return (r == null || r.isEmpty() || r.get(0) == null) ? "" : r.get(0).trim();
    }

    private static float confidence(Bundle b) {
        if (b == null) return 0f;
        float[] s = b.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
        // Missing or negative scores count as unknown (0).
        return (s == null || s.length == 0 || s[0] < 0) ? 0f : s[0];
    }

    private void runEnded(Session s, int token, int code, boolean heard, long startedAt) {
        // A stale token means run() or endSession already moved on, so this run's outcome no
        // longer counts.
        if (token != runToken) return; // callback from a replaced run
        // Bumping the token here makes live() false for the rest of this run, so an onError that
        // arrives after onResults (or the reverse) cannot end or restart the session a second
        // time.
        runToken++; // one-shot guard: the same run's later callbacks are dropped
        s.running = false;
        if (s.ended || s != cur) return;
        // This happens before the fatal and stop checks, so whichever path follows, the next run()
        // builds a fresh recognizer.
        if (code != 0 && SpeechErrors.recycle(code)) recycleRecognizer();

        if (code != 0 && SpeechErrors.fatal(code)) {
            endSession(s, SpeechErrors.webCode(code));
            return;
        }
        // Checked after the fatal test, so a fatal error during a stop still reaches the page as
        // an error.
        if (s.stopping) { endSession(s, null); return; } // stop()->done: natural end, no error
        if (!s.continuous) {
            endSession(s, code != 0 ? SpeechErrors.webCode(code) : null);
            return;
        }
        // Continuous: restart. Non-quiet errors and runs that ended quickly
        // without speech count toward a streak with backoff; a long streak gives up.
        boolean quick = !heard && SystemClock.elapsedRealtime() - startedAt < 1500;
        // && binds tighter than ||, so this reads (error that is not quiet) || quick. For example,
        // a clean run with code 0 that ends after 900 ms without speech still counts as trouble.
        boolean trouble = code != 0 && !SpeechErrors.quiet(code) || quick;
        if (trouble) {
            s.bad++;
            s.lastErr = code;
            if (s.bad > SpeechErrors.maxBad(code)) {
                endSession(s, SpeechErrors.giveUpCode(code));
                return;
            }
        } else {
            s.bad = 0;
        }
        // Clean restarts always use attempt 0. Troubled ones use the streak length, so the third
        // bad run in a row waits restartDelay(3).
        int attempt = trouble ? s.bad : 0;
        // The delayed run() re-checks ended and cur, so a stop, abort or new start during the
        // delay cancels the restart.
        main.postDelayed(() -> run(s), SpeechErrors.restartDelay(attempt));
    }

    /** {@code code} non-null: error event first; then (only if `start` was ever
        emitted for this session) audioend; then end — always the last event;
        nothing is ever emitted after end. */
    private void endSession(Session s, String code) {
        if (s.ended) return;
        s.ended = true;
        if (s == waitingForMic) waitingForMic = null;
        if (s == cur) {
            // Only the current session owns the recognizer. Ending an older session must not
            // cancel the run that replaced it.
            runToken++; // callbacks of the dying run are dropped
            // cancel is only sent while a run is pending, not between continuous restarts.
            if (s.running && rec != null) { try { rec.cancel(); } catch (Throwable ignored) {} }
            s.running = false;
            cur = null;
        }
        if (code != null) srError(s, code);
        if (s.startedSent) srEmit(s, "audioend", null);
        srEmit(s, "end", null);
        beep.releaseLater(450);
    }

    private void srStop(int id) {
        Session s = cur;
        if (s == null || s.id != id) { answerUnknown(id); return; }
        // With no run active, nothing would call runEnded, so the session ends right here. A
        // pending delayed restart then finds it ended.
        if (s == waitingForMic || !s.running) { endSession(s, null); return; } // between runs / permission ask pending
        s.stopping = true;
        try { if (rec != null) rec.stopListening(); } catch (Throwable ignored) {}
        // If runEnded finishes the session first, s.ended is already true and this does nothing.
        main.postDelayed(() -> { // backstop: if no final callback arrives, still resolve to end
            if (s.ended) return;
            // The last partial is delivered as final, the same way onError salvages it.
            if (!s.partial.isEmpty()) { srResult(s, s.partial, 0, true); s.partial = ""; }
            endSession(s, null);
        }, 2500);
    }

    private void srAbort(int id) {
        Session s = cur;
        if (s == null || s.id != id) { answerUnknown(id); return; }
        endSession(s, "aborted");
    }

    private void answerUnknown(int id) {
        // Stale or unknown id: answer with a bare `end`.
        Session s = new Session(); s.id = id; srEmit(s, "end", null);
    }

    // ===== TTS =====

    private void ensureTts() {
        if (tts != null || ttsFailed) return;
        try {
            // The init callback is moved onto main so it cannot race other TTS state changes.
            tts = new TextToSpeech(getContext().getApplicationContext(), status -> main.post(() -> onTtsInit(status)));
        } catch (Throwable t) {
            tts = null; ttsFailed = true;
        }
    }

    private void onTtsInit(int status) {
        // A null engine means it was shut down after init was requested, so the late status is
        // ignored.
        if (tts == null) return;
        ttsReady = status == TextToSpeech.SUCCESS;
        if (!ttsReady) {
            ttsFailed = true; // recognition is independent; synth ops error out
            // Queued utterances get an error instead of staying queued forever.
            for (JSONObject m : ttsPending) ttsEmit(m.optString("id"), "error", "synthesis-unavailable", null);
            ttsPending.clear();
            // When the engine failed, sendVoices posts an empty list, which still answers the
            // page.
            if (voicesWanted) sendVoices();
            return;
        }
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() { // events are relayed from the main thread
            @Override public void onStart(String id) { main.post(() -> ttsEmit(id, "start", null, null)); }
            @Override public void onDone(String id) { main.post(() -> ttsEmit(id, "end", null, null)); }
            @SuppressWarnings("deprecation")
            @Override public void onError(String id) { main.post(() -> ttsEmit(id, "error", "synthesis-failed", null)); }
            @Override public void onError(String id, int code) {
                // Network failures map to the "network" error, everything else to synthesis-failed.
                String err = (code == TextToSpeech.ERROR_NETWORK || code == TextToSpeech.ERROR_NETWORK_TIMEOUT)
                    ? "network" : "synthesis-failed";
                main.post(() -> ttsEmit(id, "error", err, null));
            }
            // Utterances flushed by stop() reach the page as an "interrupted" error.
            @Override public void onStop(String id, boolean interrupted) { main.post(() -> ttsEmit(id, "error", "interrupted", null)); }
            @Override public void onRangeStart(String id, int start, int end, int frame) {
                // If the end index comes before the start, the length is reported as 0, never
                // negative.
                main.post(() -> { try { ttsEmit(id, "boundary", null, new JSONObject().put("charIndex", start).put("charLength", Math.max(0, end - start))); } catch (Exception ignored) {} });
            }
        });
        if (voicesWanted) sendVoices();
        // The queue is copied and cleared before speaking, so doSpeak works on a snapshot.
        List<JSONObject> pend = new ArrayList<>(ttsPending);
        ttsPending.clear();
        for (JSONObject m : pend) doSpeak(m);
    }

    private void ttsEmit(String id, String ev, String err, JSONObject data) {
        try {
            if (data == null) data = new JSONObject();
            data.put("ch", "tts").put("id", id).put("ev", ev);
            if (err != null) data.put("error", err);
            post(data);
        } catch (Exception ignored) {}
    }

    private void ttsVoices() {
        voicesWanted = true;
        ensureTts();
        if (ttsReady || ttsFailed) sendVoices(); // else: sent at init
    }

    private void sendVoices() {
        JSONArray arr = new JSONArray();
        try {
            if (tts != null && ttsReady) {
                Voice def = null;
                try { def = tts.getDefaultVoice(); } catch (Throwable ignored) {}
                Set<Voice> all = null;
                try { all = tts.getVoices(); } catch (Throwable ignored) {}
                List<Voice> vs = new ArrayList<>();
                if (all != null) {
                    for (Voice v : all) {
                        if (v == null || v.getLocale() == null) continue;
                        Set<String> fs = v.getFeatures();
                        // Voices whose data is not installed would not speak, so they are left out
                        // of the list.
                        if (fs != null && fs.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) continue;
                        vs.add(v);
                    }
                }
                final String defName = def == null ? "" : def.getName();
                Collections.sort(vs, (a, b) -> { // default first, then language, quality (best first), name
                    boolean ad = a.getName().equals(defName), bd = b.getName().equals(defName);
                    if (ad != bd) return ad ? -1 : 1;
                    int l = a.getLocale().toLanguageTag().compareTo(b.getLocale().toLanguageTag());
                    if (l != 0) return l;
                    // Subtraction puts higher quality first, for example 400 before 300.
                    if (a.getQuality() != b.getQuality()) return b.getQuality() - a.getQuality();
                    return a.getName().compareTo(b.getName());
                });
                for (Voice v : vs) {
                    arr.put(new JSONObject()
                        .put("name", v.getName())
                        .put("lang", v.getLocale().toLanguageTag())
                        .put("localService", !v.isNetworkConnectionRequired())
                        .put("default", v.getName().equals(defName))
                        .put("voiceURI", v.getName())
                        .put("quality", v.getQuality())
                        .put("latency", v.getLatency())
                        .put("networkRequired", v.isNetworkConnectionRequired()));
                }
            }
            // This is always posted, with an empty list when the engine is not ready.
            post(new JSONObject().put("ch", "tts").put("ev", "voices").put("list", arr));
        } catch (Exception e) {
            Log.w(TAG, "voices failed", e);
        }
    }

    private void ttsSpeak(JSONObject m) {
        beep.releaseNow();
        ensureTts();
        if (ttsFailed) { ttsEmit(m.optString("id"), "error", "synthesis-unavailable", null); return; }
        // Held until onTtsInit either speaks it or errors it.
        if (!ttsReady) { ttsPending.add(m); return; }
        doSpeak(m);
    }

    private void doSpeak(JSONObject m) {
        String id = m.optString("id");
        String text = m.optString("text", "");
        // Keep the utterance under the engine's input length limit.
        if (text.length() > 3900) text = text.substring(0, 3900);
        try {
            Voice v = null;
            String wantName = m.optString("voice", "");
            if (!wantName.isEmpty()) {
                Set<Voice> all = tts.getVoices();
                if (all != null) {
                    for (Voice x : all) {
                        if (x != null && wantName.equals(x.getName())) { v = x; break; }
                    }
                }
            }
            // A matching name wins. An unknown name falls back to lang, and an unavailable lang
            // leaves the engine's current setting. All of these settings persist for later
            // utterances.
            if (v != null) {
                tts.setVoice(v);
            } else {
                String lang = SpeechErrors.langTag(m.optString("lang", ""));
                if (!lang.isEmpty()) {
                    Locale loc = Locale.forLanguageTag(lang); // tag -> java.util.Locale
                    // Negative results mean missing data or an unsupported language. Values 0 and
                    // up are usable.
                    if (tts.isLanguageAvailable(loc) >= 0) tts.setLanguage(loc);
                }
            }
            tts.setSpeechRate(clamp(m.optDouble("rate", 1.0), 0.1f, 4.0f, 1.0f));
            tts.setPitch(clamp(m.optDouble("pitch", 1.0), 0.1f, 2.0f, 1.0f));
            Bundle p = new Bundle();
            p.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, clamp(m.optDouble("volume", 1.0), 0f, 1f, 1f));
            // QUEUE_ADD makes utterances play in order instead of interrupting. Only tts-cancel
            // flushes the queue.
            int r = tts.speak(text, TextToSpeech.QUEUE_ADD, p, id);
            if (r != TextToSpeech.SUCCESS) ttsEmit(id, "error", "synthesis-failed", null);
        } catch (Throwable t) {
            Log.w(TAG, "speak failed", t);
            ttsEmit(id, "error", "synthesis-failed", null);
        }
    }

    private static float clamp(double v, float lo, float hi, float def) {
        // Non-finite input falls back to the default. Other values are limited, so a rate of 7
        // becomes 4.0 and a pitch of 0 becomes 0.1.
        if (Double.isNaN(v) || Double.isInfinite(v)) return def;
        return (float) Math.max(lo, Math.min(hi, v));
    }

    private void ttsCancel() {
        ttsPending.clear(); // pending items never reached the engine: just drop them
        if (tts != null && ttsReady) {
            try { tts.stop(); } catch (Throwable ignored) {}
        }
    }

    private void ttsSettings(String what) {
        // Best-effort user bridge out of TTS trouble: the engine's data-install
        // screen (via its default engine) beats the generic TTS-settings
        // screen, which beats the general settings screen.
        Context act = getActivity(); // prefer the Activity; `start` adds NEW_TASK only off an Activity
        if (act == null) act = getContext();
        String opened = "";
        if ("install".equals(what)) {
            String engine = null;
            try { if (tts != null && ttsReady) engine = tts.getDefaultEngine(); } catch (Throwable ignored) {}
            Intent i = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            if (engine != null && !engine.isEmpty()) i.setPackage(engine);
            if (start(act, i)) opened = "install";
        }
        if (opened.isEmpty() && start(act, new Intent("com.android.settings.TTS_SETTINGS"))) opened = "settings";
        if (opened.isEmpty() && start(act, new Intent(Settings.ACTION_SETTINGS))) opened = "phone";
        if (!opened.isEmpty()) ttsSettingsOpened = true; // re-init the engine on return
        try { post(new JSONObject().put("ch", "tts").put("ev", "settings").put("opened", opened)); } catch (Exception ignored) {}
    }

    private static boolean start(Context ctx, Intent i) {
        try {
            // Non-activity contexts need a new task.
            if (!(ctx instanceof android.app.Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override protected void handleOnResume() {
        // Back from the settings screens: shut the engine down so the next
        // ensureTts re-binds and picks up any newly installed voices.
        if (ttsSettingsOpened) {
            ttsSettingsOpened = false;
            if (tts != null) { try { tts.stop(); tts.shutdown(); } catch (Throwable ignored) {} }
            // Clearing ttsFailed lets a previously failed engine be tried again.
            tts = null; ttsReady = false; ttsFailed = false;
            // Without a pending voices request, the engine is rebuilt lazily on the next speak or
            // voices call.
            if (voicesWanted) ensureTts();
        }
    }

    @Override protected void handleOnStop() {
        Session s = cur;
        // A session blocked on the permission prompt is left to onMicAnswer.
        if (s != null && s != waitingForMic) endSession(s, "aborted"); // no capture while stopped
        if (beep != null) beep.releaseNow();
        // Synthesis is not stopped here.
    }

    @Override protected void handleOnDestroy() {
        Session s = cur;
        // Unlike onStop, this also ends a session that is waiting for the mic.
        if (s != null) endSession(s, "aborted"); // the session never ends silently
        recycleRecognizer();
        if (tts != null) {
            try { tts.shutdown(); } catch (Throwable ignored) {}
            tts = null; ttsReady = false;
        }
        if (beep != null) beep.releaseNow();
        // Any post still queued on main after this finds no proxy and is dropped.
        reply = null;
    }
}
