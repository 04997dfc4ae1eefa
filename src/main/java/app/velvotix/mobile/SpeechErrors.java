package app.velvotix.mobile;

import java.util.Locale;

/**
 * Pure policy for mapping Android SpeechRecognizer {@code ERROR_*} codes to the Web Speech API
 * error strings the JS client handles. No Android dependency.
 */
final class SpeechErrors {

    // SpeechRecognizer.ERROR_* values from newer Android levels.
    static final int ERROR_TOO_MANY_REQUESTS = 10;
    static final int ERROR_SERVER_DISCONNECTED = 11;
    static final int ERROR_LANGUAGE_NOT_SUPPORTED = 12;
    static final int ERROR_LANGUAGE_UNAVAILABLE = 13;
    static final int ERROR_CANNOT_CHECK_SUPPORT = 14;
    static final int ERROR_CANNOT_LISTEN_TO_DOWNLOAD_EVENTS = 15;

    private SpeechErrors() {}

    /** Web Speech error string for an Android ERROR_* code. */
    static String webCode(int code) {
        switch (code) {
            case 6: /* ERROR_SPEECH_TIMEOUT */
            case 7: /* ERROR_NO_MATCH */
                return "no-speech";
            case 3: /* ERROR_AUDIO */
            case 8: /* ERROR_RECOGNIZER_BUSY */
                return "audio-capture";
            case 9: /* ERROR_INSUFFICIENT_PERMISSIONS */
                return "not-allowed";
            case 1: /* ERROR_NETWORK_TIMEOUT */
            case 2: /* ERROR_NETWORK */
            case 4: /* ERROR_SERVER */
            case ERROR_TOO_MANY_REQUESTS:
            case ERROR_SERVER_DISCONNECTED:
            case ERROR_LANGUAGE_UNAVAILABLE:
                return "network";
            case ERROR_LANGUAGE_NOT_SUPPORTED:
                return "language-not-supported";
            case ERROR_CANNOT_CHECK_SUPPORT:
            case ERROR_CANNOT_LISTEN_TO_DOWNLOAD_EVENTS:
                // These are support and service problems, not network connectivity failures.
                return "service-not-allowed";
            case 5: /* ERROR_CLIENT */
            default:
                return "aborted";
        }
    }

    /** Public code when retries or a quiet exit end a session; ERROR_CLIENT reports as
     * audio-capture. */
    static String giveUpCode(int code) {
        // Code 0 and the quiet codes end as no-speech.
        if (code == 0 || quiet(code)) return "no-speech";
        // ERROR_CLIENT would otherwise map to aborted via webCode.
        return code == 5 /* ERROR_CLIENT */ ? "audio-capture" : webCode(code);
    }


    /** Codes that mean "no speech captured" (go quiet / idle); other errors toast once. */
    static boolean quiet(int code) {
        return code == 7 /* ERROR_NO_MATCH */ || code == 6 /* ERROR_SPEECH_TIMEOUT */;
    }

    /** Non-recoverable for the session. */
    static boolean fatal(int code) {
        // The language and support codes 12 to 15 are fatal, as are audio and permission errors.
        return code == 3 /* ERROR_AUDIO */
            || code == 9 /* ERROR_INSUFFICIENT_PERMISSIONS */
            || code == ERROR_LANGUAGE_NOT_SUPPORTED || code == ERROR_LANGUAGE_UNAVAILABLE
            || code == ERROR_CANNOT_CHECK_SUPPORT || code == ERROR_CANNOT_LISTEN_TO_DOWNLOAD_EVENTS;
    }

    /** Codes after which the recognizer instance should be recycled. */
    static boolean recycle(int code) {
        // Busy, client and server-disconnected codes call for a new recognizer instance.
        return code == 8 /* ERROR_RECOGNIZER_BUSY */
            || code == 5 /* ERROR_CLIENT */
            || code == ERROR_SERVER_DISCONNECTED;
    }

    /**
     * Backoff before re-arming after an error, growing with consecutive errors and capped, so a
     * broken recognizer is given breathing room instead of being hammered in a tight loop.
     */
    static long restartDelay(int consecutiveErrors) {
        // Examples: 0 errors gives 60 ms. Then 1 gives 150, 2 gives 300, 3 gives 600, 4 gives 1200
        // and 5 gives 2400. At 6 or more, 150<<5 = 4800 is capped to 4000.
        if (consecutiveErrors <= 0) return 60;
        return Math.min(4000L, 150L << Math.min(5, consecutiveErrors - 1));
    }

    /**
     * Errors since the last good result after which an auto-restarting session stops itself:
     * 3 for network errors, 5 otherwise.
     */
    static int maxBad(int code) {
        // The network codes are 1, 2, 4, 10, 11 and 13; any change to webCode changes this limit
        // too.
        return "network".equals(webCode(code)) ? 3 : 5;
    }

    /**
     * Canonical Android language tag for a BCP-47 hint. Trimming and underscore spelling are the
     * only input variants accepted; the primary subtag is lower-cased and two-letter subtags are
     * upper-cased, malformed tags give "", and the result never contains '_'.
     */
    static String langTag(String tag) {
        if (tag == null) return "";
        final String trimmed = tag.trim().replace('_', '-');
        // The primary subtag must be 2 or 3 letters and each later subtag 2 to 8 alphanumerics. An
        // empty subtag, as in "en--US", fails the match.
        if (!trimmed.matches("[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})*")) return "";
        final String[] parts = trimmed.split("-");
        final StringBuilder out = new StringBuilder(parts[0].toLowerCase(Locale.ROOT));
        for (int i = 1; i < parts.length; i++) {
            // Only two-char subtags are upper-cased. "en_us" becomes "en-US", "zh-hant-tw" becomes
            // "zh-hant-TW", and "es-419" is unchanged.
            out.append('-').append(parts[i].length() == 2
                ? parts[i].toUpperCase(Locale.ROOT) : parts[i]);
        }
        return out.toString();
    }
}
