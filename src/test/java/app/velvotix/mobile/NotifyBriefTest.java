/*
 * Exercises the notification brief: the PtwNotifyBrief plugin's consent gate, the static
 * NotifyPolicy rules, the listener service that writes rows into NotifyBriefStore on its own
 * thread, and NotifyBriefSummary's ranking. Notifications are posted straight into a listener
 * built by Robolectric. Because writes land asynchronously, the test polls the store, and each
 * test that reads rows clears it first.
 */
package app.velvotix.mobile;

import static app.velvotix.mobile.NotifyPolicy.*;
import static org.junit.Assert.*;

import android.app.Notification;
import android.content.Context;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class NotifyBriefTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Reads the same rows the listener writes, so tests clear it before relying on counts.
     */
    private final NotifyBriefStore store = new NotifyBriefStore(ctx);

    private StatusBarNotification post(PtwNotificationListener l, String pkg, int id, String title, String text) {
        // Post time is now plus the id, so each post gets a distinct time that grows with its id.
        Notification n = new Notification.Builder(ctx, "c").setSmallIcon(R.drawable.ic_stat_ptw)
                .setContentTitle(title).setContentText(text).build();
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, 0, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis() + id);
        l.onNotificationPosted(sbn);
        return sbn;
    }

    /** The listener stores on its own thread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, then asserts once more so a timeout
        // fails instead of passing silently.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void pluginConsentSummaryAndOff() throws Exception {
        store.clear();
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            Bridge bridge = c.get().getBridge();
            JSObject refused = AppHost.call(bridge, "PtwNotifyBrief", "setEnabled", new JSObject().put("enabled", true));
            assertTrue(refused.getString("message").startsWith("consent required"));
            JSObject on = AppHost.call(bridge, "PtwNotifyBrief", "setEnabled",
                    new JSObject().put("enabled", true).put("consentVersion", 1));
            assertTrue(on.getBool("enabled"));
            post(Robolectric.setupService(PtwNotificationListener.class), "com.whatsapp", 10, "Ann", "Lunch?");
            waitFor(() -> store.rowCount() == 1);
            JSObject s = AppHost.call(bridge, "PtwNotifyBrief", "getSummary", new JSObject());
            assertEquals(1, s.getInt("total"));
            assertEquals("com.whatsapp", s.getJSONArray("apps").getJSONObject(0).getString("package"));
            // Turning off reports and leaves zero rows, so disabling also deletes what was stored.
            JSObject off = AppHost.call(bridge, "PtwNotifyBrief", "setEnabled", new JSObject().put("enabled", false));
            assertEquals(0, off.getInt("rowCount"));
            assertEquals(0, store.rowCount());
        }
    }

    @Test
    public void policyDenyLevelsOtpAndConversationId() {
        assertTrue(isHardDenied("com.venmo"));
        assertTrue(isHardDenied("com.td.mobile"));
        assertTrue(isHardDenied("com.example.mybankapp"));
        assertTrue(isHardDenied(null));
        // This package contains td yet passes, so the bank match is not a bare substring test.
        assertFalse(isHardDenied("com.stdio.app"));
        assertEquals("messaging", categoryByName("com.whatsapp"));
        assertEquals("email", categoryByName("com.google.android.gm"));
        // com.example.game defaults to off unless the second argument is true.
        assertEquals("counts", defaultLevel("com.google.android.gm", false));
        assertEquals("off", defaultLevel("com.example.game", false));
        assertEquals("counts", defaultLevel("com.example.game", true));
        // A hard-denied package stays off whatever level was chosen, and an unknown level falls
        // back to counts.
        assertEquals("off", effectiveLevel("com.venmo", "text", true));
        assertEquals("text", effectiveLevel("com.whatsapp", "text", false));
        assertEquals("counts", effectiveLevel("com.whatsapp", "bogus", false));
        assertTrue(looksLikeOtp("G-123456", null));
        assertTrue(looksLikeOtp("Bank", "Your verification code is 123 456"));
        assertFalse(looksLikeOtp("Ann", "Meet at 1530 by gate 12"));
        assertTrue(looksLikeOtp("Authentication", "Your number is 482913")); // a stem, not a word
        byte[] salt = {1, 2, 3};
        // The id is 12 lowercase hex digits, fixed for one salt, package and title, and it changes
        // when either the title or the salt does.
        String id = conversationId(salt, "p", "t");
        assertTrue(id.matches("[0-9a-f]{12}"));
        assertEquals(id, conversationId(salt, "p", "t"));
        assertNotEquals(id, conversationId(salt, "p", "u"));
        assertNotEquals(id, conversationId(new byte[]{4}, "p", "t"));
    }

    @Test
    public void listenerStoresCountsTextAndReplies() throws Exception {
        store.clear();
        store.setEnabled(true, 1);
        // Only the messaging package chosen here is at text level; the others keep their default
        // level.
        store.setChosen(Collections.singletonMap("org.telegram.messenger", "text"));
        PtwNotificationListener l = Robolectric.setupService(PtwNotificationListener.class);
        // Of the four posts, the code and the banking package are dropped, which leaves Ann at
        // counts level and Bob at text level.
        post(l, "com.whatsapp", 1, "Bank", "Your code is 482913");
        post(l, "com.chase.sig.android", 2, "Chase", "Payment sent");
        post(l, "com.whatsapp", 3, "Ann", "See you soon");
        StatusBarNotification bob = post(l, "org.telegram.messenger", 4, "Bob", "Hi there");
        waitFor(() -> store.recentWithText(0, null, 10).size() == 1);
        assertEquals(2, store.rowCount()); // not the code, not the bank
        assertEquals("Hi there", store.recentWithText(0, null, 10).get(0)[4]);
        // Row 0 is Ann, posted earlier; at counts level its title is not stored.
        assertNull(store.rows(0, Long.MAX_VALUE).get(0).title); // counts level keeps lengths only
        // A click removal marks Bob's row, index 1, as responded.
        l.onNotificationRemoved(bob, null, NotificationListenerService.REASON_CLICK);
        waitFor(() -> store.rows(0, Long.MAX_VALUE).get(1).respondedAt > 0);
    }

    private static NotifyBriefSummary.Row row(String pkg, String conv, long posted, long responded) {
        NotifyBriefSummary.Row r = new NotifyBriefSummary.Row();
        r.pkg = pkg; r.convId = conv; r.postedAt = posted; r.respondedAt = responded;
        return r;
    }

    @Test
    public void summaryRanksAppsConversationsAndPeople() {
        // The post at 5000 falls outside the 0..1000 window, which leaves six rows in three
        // conversations; the reply at 3200 still counts even though it lands after the window end.
        NotifyBriefSummary.Summary s = NotifyBriefSummary.build(Arrays.asList(
                row("b", "z", 500, 600), row("a", "x", 100, 1100), row("a", "x", 200, 3200),
                row("a", "x", 300, 0), row("a", "y", 400, 900), row("b", "z", 600, 800),
                row("b", "z", 5000, 0)), 0, 1000, 1, 10);
        assertEquals(6, s.total);
        assertEquals(3, s.conversations);
        assertEquals("a", s.apps.get(0).pkg);
        assertEquals(1, s.apps.get(0).conversations.size());
        // x has replies of 1000 and 3000 ms plus one unanswered post, so its median is 2000, the
        // mean of the two middle values.
        assertEquals(2000, s.apps.get(0).conversations.get(0).medianResponseMs);
        // Two or more replies rank ahead of a single one, faster first.
        assertEquals("z", s.people.get(0).convId);
        // z's replies take 100 and 200 ms, median 150, so z leads x at 2000; y's single 500 ms
        // reply ranks last despite beating x, and ranks start at 1.
        assertEquals("x", s.people.get(1).convId);
        assertEquals("y", s.people.get(2).convId);
        assertEquals(3, s.people.get(2).rank);
    }
}
