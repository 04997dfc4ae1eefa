// The page's Web Speech API (SpeechRecognition, speechSynthesis) served by PtwSpeechPlugin over the
// web message listener "ptwSpeechNative". Both directions carry JSON strings. The plugin replaces
// the config marker with what this device offers; a side it lacks keeps the WebView's own.
(function () {
    var cfg = /*PTW_CFG*/{"sr":false,"tts":false}/*PTW_CFG_END*/;
    var port = window.ptwSpeechNative;
    if (!port) return;

    function send(m) { port.postMessage(JSON.stringify(m)); }

    // Listeners as on an EventTarget, plus the on<type> property.
    function Target() {}
    Target.prototype.addEventListener = function (type, fn) {
        var l = this._listeners || (this._listeners = {});
        (l[type] || (l[type] = [])).push(fn);
    };
    Target.prototype.removeEventListener = function (type, fn) {
        var a = this._listeners && this._listeners[type];
        if (a && a.indexOf(fn) >= 0) a.splice(a.indexOf(fn), 1);
    };
    function fire(target, type, props) {
        var e = {type: type, target: target, currentTarget: target};
        for (var k in props) e[k] = props[k];
        if (typeof target['on' + type] === 'function') target['on' + type](e);
        var a = target._listeners && target._listeners[type];
        if (a) a.slice().forEach(function (fn) { fn.call(target, e); });
    }
    function item(i) { return this[i]; }

    // ---- Recognition: ids are numbers; "ack" is the plugin's own and no event. ----
    var recognitions = {}, lastId = 0;

    function SpeechRecognition() {
        this.lang = '';
        this.continuous = false;
        this.interimResults = false;
        this.maxAlternatives = 1;
        this._id = 0;
        this._finals = [];
    }
    SpeechRecognition.prototype = Object.create(Target.prototype);
    SpeechRecognition.prototype.constructor = SpeechRecognition;
    SpeechRecognition.prototype.start = function () {
        if (this._id) throw new DOMException('recognition has already started', 'InvalidStateError');
        this._id = ++lastId;
        this._finals = [];
        recognitions[this._id] = this;
        send({op: 'sr-start', id: this._id, lang: this.lang, continuous: this.continuous,
            interim: this.interimResults, max: this.maxAlternatives});
    };
    SpeechRecognition.prototype.stop = function () {
        if (this._id) send({op: 'sr-stop', id: this._id});
    };
    SpeechRecognition.prototype.abort = function () {
        if (this._id) send({op: 'sr-abort', id: this._id});
    };

    function onRecognition(m) {
        if (m.ch === 'rms') { // sound level in dB while listening
            for (var id in recognitions) fire(recognitions[id], 'rms', {db: m.db});
            return;
        }
        var r = recognitions[m.id];
        if (!r || m.ev === 'ack') return;
        if (m.ev === 'result') {
            // Final results stay in the list; an interim one follows them until replaced.
            var result = [{transcript: m.text, confidence: m.conf}];
            result.isFinal = m.final;
            result.item = item;
            var results = r._finals.concat([result]);
            results.item = item;
            if (m.final) r._finals.push(result);
            fire(r, 'result', {resultIndex: results.length - 1, results: results});
        } else if (m.ev === 'error') {
            fire(r, 'error', {error: m.error, message: ''});
        } else {
            if (m.ev === 'end') {
                delete recognitions[m.id];
                r._id = 0;
            }
            fire(r, m.ev);
        }
    }

    // ---- Synthesis: utterance ids are strings. ----
    var utterances = {}, lastUtterance = 0, voices = [], voicesAsked = false;

    function SpeechSynthesisUtterance(text) {
        this.text = text == null ? '' : String(text);
        this.lang = '';
        this.voice = null;
        this.volume = 1;
        this.rate = 1;
        this.pitch = 1;
    }
    SpeechSynthesisUtterance.prototype = Object.create(Target.prototype);
    SpeechSynthesisUtterance.prototype.constructor = SpeechSynthesisUtterance;

    var synthesis = new Target();
    synthesis.speaking = false;
    synthesis.pending = false;
    synthesis.paused = false;
    function settle() {
        synthesis.speaking = synthesis.pending = false;
        for (var id in utterances) {
            if (utterances[id]._started) synthesis.speaking = true; else synthesis.pending = true;
        }
    }
    synthesis.speak = function (u) {
        var id = 'u' + (++lastUtterance);
        u._started = false;
        utterances[id] = u;
        settle();
        send({op: 'tts-speak', id: id, text: u.text, lang: u.lang, voice: u.voice ? u.voice.name : '',
            rate: u.rate, pitch: u.pitch, volume: u.volume});
    };
    synthesis.cancel = function () {
        send({op: 'tts-cancel'});
        // The one speaking ends with "interrupted" from the plugin; queued ones are dropped here.
        for (var id in utterances) {
            var u = utterances[id];
            if (u._started) continue;
            delete utterances[id];
            fire(u, 'error', {utterance: u, error: 'canceled'});
        }
        settle();
    };
    synthesis.getVoices = function () {
        if (!voicesAsked) {
            voicesAsked = true;
            send({op: 'tts-voices'});
        }
        return voices.slice();
    };
    // Not in the standard API: opens the engine's voice data or TTS settings; a "settings" event
    // tells which screen opened ("" for none).
    synthesis.openSettings = function (what) {
        send({op: 'tts-settings', what: what || 'install'});
    };

    function onSynthesis(m) {
        if (m.ev === 'voices') {
            voices = m.list;
            fire(synthesis, 'voiceschanged');
            return;
        }
        if (m.ev === 'settings') {
            fire(synthesis, 'settings', {opened: m.opened});
            return;
        }
        var u = utterances[m.id];
        if (!u) return;
        if (m.ev === 'start') u._started = true;
        if (m.ev === 'end' || m.ev === 'error') delete utterances[m.id];
        settle();
        fire(u, m.ev, {utterance: u, charIndex: m.charIndex || 0, charLength: m.charLength || 0,
            elapsedTime: 0, name: m.ev === 'boundary' ? 'word' : '', error: m.error});
    }

    port.addEventListener('message', function (e) {
        var m;
        try { m = JSON.parse(e.data); } catch (err) { return; }
        if (m.ch === 'sr' || m.ch === 'rms') onRecognition(m);
        else if (m.ch === 'tts') onSynthesis(m);
    });

    function define(name, value) {
        Object.defineProperty(window, name, {value: value, writable: true, configurable: true});
    }
    if (cfg.sr) {
        define('SpeechRecognition', SpeechRecognition);
        define('webkitSpeechRecognition', SpeechRecognition);
    }
    if (cfg.tts) {
        define('speechSynthesis', synthesis);
        define('SpeechSynthesisUtterance', SpeechSynthesisUtterance);
    }
})();
