/*
 * Turns an ACTION_SEND payload into a Result holding the kind, cleaned text, a one-line subject
 * and a lower-cased mime, or null when the share is unusable. parse normalises the mime and runs
 * both strings through clean before choosing the kind.
 */
package app.velvotix.mobile;

import java.util.Locale;

/** Pure SEND intent parser, free of Android classes. */
final class ShareIntentParser {
    static final String ACTION_SEND = "android.intent.action.SEND";
    static final String KIND_TEXT = "text";
    static final String KIND_IMAGE = "image";
    static final int MAX_TEXT = 20000;
    static final int MAX_SUBJECT = 400;

    private ShareIntentParser() {}

    static final class Result {
        final String kind;
        final String text;
        final String subject;
        final String mime;

        Result(String kind, String text, String subject, String mime) {
            this.kind = kind;
            this.text = text;
            this.subject = subject;
            this.mime = mime;
        }
    }

    static Result parse(String action, String mime, CharSequence sharedText, CharSequence subject, boolean trustedImageStream) {
        // For example, a mime of " Image/PNG" becomes "image/png".
        if (!ACTION_SEND.equals(action) || mime == null) return null;
        String cleanMime = mime.trim().toLowerCase(Locale.ROOT);
        String text = clean(sharedText, MAX_TEXT);
        // Newlines in the subject become spaces so it stays on one line.
        String cleanSubject = clean(subject, MAX_SUBJECT).replace('\n', ' ');
        if (cleanMime.startsWith("image/")) {
            if (!trustedImageStream) return null;
            return new Result(KIND_IMAGE, text, cleanSubject, cleanMime);
        }
        if (cleanMime.startsWith("text/")) {
            // A text share whose text and subject are both empty after cleaning, such as
            // whitespace only, gives null.
            if (text.isEmpty() && cleanSubject.isEmpty()) return null;
            return new Result(KIND_TEXT, text, cleanSubject, cleanMime);
        }
        return null;
    }

    /**
     * Converts CRLF and lone CR to LF and tabs to spaces, then keeps LF and drops other C0
     * controls, DEL and C1 controls. It stops at max chars and trims the result.
     */
    static String clean(CharSequence value, int max) {
        if (value == null) return "";
        String normalized = value.toString().replace("\r\n", "\n").replace('\r', '\n').replace('\t', ' ');
        StringBuilder out = new StringBuilder(Math.min(normalized.length(), max + 1));
        for (int i = 0; i < normalized.length() && out.length() < max; i++) {
            char c = normalized.charAt(i);
            if (c == '\n' || (c >= 0x20 && c != 0x7f && (c < 0x80 || c > 0x9f))) out.append(c);
        }
        // A cut at max can split a surrogate pair. For example, "ab" plus an emoji with max 3
        // keeps "ab".
        if (out.length() > 0 && Character.isHighSurrogate(out.charAt(out.length() - 1))) {
            out.setLength(out.length() - 1);
        }
        return out.toString().trim();
    }
}
