package app.velvotix.mobile;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listens to posted and removed notifications while Notification Access is
 * enabled for the app. A notification that is ongoing, a foreground service,
 * a group summary or posted by the app itself is ignored before its text is
 * read.
 */
public class PtwNotificationListener extends NotificationListenerService {

    /** OS duplicates, updates and reposts within a short time must not turn into a spam of entries. */
    private static final long DEDUPE_MS = 4000;
    /**
     * This map is keyed by notification key and holds {hash of the dedupe string, time in ms}. It
     * is only touched under its own lock.
     */
    private static final Map<String, long[]> RECENT = new HashMap<>();
    /**
     * The flag is volatile so a read from any thread sees the last connect or disconnect.
     */
    static volatile boolean connected = false;
    /** Store work runs on a single background thread. */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    @Override
    public void onListenerConnected() {
        connected = true;
        // Old entries are pruned whenever the listener connects.
        IO.execute(() -> { try { new NotifyBriefStore(getApplicationContext()).prune(); } catch (Throwable t) { /* ignored */ } });
    }

    @Override
    public void onListenerDisconnected() {
        connected = false;
    }

    private static final class Captured {
        Context app; String key; String pkg; String convKey; long posted;
        String title; String text; boolean messageStyle;

        static Captured from(PtwNotificationListener service, StatusBarNotification sbn) {
            Context app = service.getApplicationContext();
            NotifyBriefStore store = new NotifyBriefStore(app);
            // The enabled check comes before any extras are read, so no text is touched while the
            // feature is off.
            if (!store.enabled()) return null; // before any extras/text read
            String pkg = sbn.getPackageName();
            if (pkg == null) return null;
            if (pkg.equals(app.getPackageName())) return null;
            if (NotifyPolicy.isHardDenied(pkg)) return null;
            Notification n = sbn.getNotification();
            if (n == null) return null;
            int f = n.flags;
            if ((f & Notification.FLAG_ONGOING_EVENT) != 0
                    || (f & Notification.FLAG_FOREGROUND_SERVICE) != 0
                    || (f & Notification.FLAG_GROUP_SUMMARY) != 0) return null;
            Bundle extras = n.extras;

            Captured c = new Captured();
            c.app = app;
            c.key = sbn.getKey();
            c.pkg = pkg;
            c.posted = sbn.getPostTime();
            CharSequence title = extras == null ? null : extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence text = extras == null ? null : extras.getCharSequence(Notification.EXTRA_TEXT);
            c.title = title == null ? "" : title.toString();
            c.text = text == null ? "" : text.toString();
            String template = extras == null ? null : extras.getString(Notification.EXTRA_TEMPLATE);
            boolean messageStyle = template != null && template.contains("MessagingStyle");
            // The message and email categories count as messaging even without a MessagingStyle
            // template.
            c.messageStyle = messageStyle || Notification.CATEGORY_MESSAGE.equals(n.category)
                    || Notification.CATEGORY_EMAIL.equals(n.category);

            CharSequence convTitle = extras == null ? null : extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE);
            String shortcut = n.getShortcutId();
            // Key priority is shortcut id, then conversation title, then title, then tag and id.
            // The prefixes keep a shortcut "x" apart from a title "x". A null tag gives
            // "k:null:<id>".
            if (shortcut != null && !shortcut.isEmpty()) c.convKey = "s:" + shortcut;
            else if (convTitle != null && convTitle.length() > 0) c.convKey = "c:" + convTitle;
            else if (!c.title.isEmpty()) c.convKey = "t:" + c.title;
            else c.convKey = "k:" + sbn.getTag() + ":" + sbn.getId();
            // For a group chat, the conversation title replaces the sender title.
            if (convTitle != null && convTitle.length() > 0) c.title = convTitle.toString();
            return c;
        }

        void store() {
            NotifyBriefStore store = new NotifyBriefStore(app);
            if (!store.enabled()) return;
            String mode = NotifyPolicy.effectiveLevel(pkg, store.chosenLevel(pkg), messageStyle);
            if (NotifyPolicy.LEVEL_OFF.equals(mode)) return;
            if (NotifyPolicy.looksLikeOtp(title, text)) return; // one-time codes are never stored
            // The same conversation with the same content is stored at most once within DEDUPE_MS.
            String dedupe = convKey + "|" + text.length() + "|" + text.hashCode();
            synchronized (RECENT) {
                long[] prev = RECENT.get(key);
                long now = System.currentTimeMillis();
                // A repost with the same key and the same content within 4000 ms is dropped.
                // Changed content or a later repost is recorded.
                if (prev != null && prev[0] == dedupe.hashCode() && now - prev[1] < DEDUPE_MS) return;
                RECENT.put(key, new long[]{dedupe.hashCode(), now});
                // Clearing bounds the map at about 300 keys. A duplicate that arrives right after
                // a clear is stored again.
                if (RECENT.size() > 300) RECENT.clear();
            }
            String convId = NotifyPolicy.conversationId(store.salt(), pkg, convKey);
            // Only "text" mode keeps content, cut to 80 and 240 characters. Otherwise only the
            // lengths are stored.
            boolean keepText = NotifyPolicy.LEVEL_TEXT.equals(mode);
            store.insert(key, pkg, convId, posted, title.length(), text.length(),
                keepText ? NotifyPolicy.truncate(title, 80) : null,
                keepText ? NotifyPolicy.truncate(text, 240) : null);
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            Captured captured = Captured.from(this, sbn);
            if (captured == null) return;
            // Text is captured on the callback thread, and storing runs on IO so the callback
            // returns quickly.
            IO.execute(() -> {
                try { captured.store(); } catch (Throwable t) { /* ignore a single failure */ }
            });
        } catch (Throwable t) {
            // Any failure is ignored: indexing must not affect notifications.
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn, RankingMap rankingMap, int reason) {
        try {
            String key = sbn.getKey();
            long posted = sbn.getPostTime();
            long now = System.currentTimeMillis();
            // Visible time runs from post time to removal.
            int outcome = responseKind(reason, now - posted);
            if (outcome == 0) return;
            Context app = getApplicationContext();
            IO.execute(() -> {
                try { new NotifyBriefStore(app).markResponded(key, posted, now, outcome); } catch (Throwable t) { /* ignore a single failure */ }
            });
        } catch (Throwable t) {
            // Any failure is ignored: indexing must not affect notifications.
        }
    }

    /** A click counts as opened (1); an app cancel after at least 1.5 s counts as answered (2). */
    static int responseKind(int reason, long visibleMs) {
        if (reason == REASON_CLICK) return 1;
        // Example: an app cancel after 1200 ms gives 0, and other reasons are not recorded.
        if (reason == REASON_APP_CANCEL && visibleMs >= 1500) return 2;
        return 0;
    }
}
