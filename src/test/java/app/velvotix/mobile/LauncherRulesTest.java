/*
 * Checks the pure launcher decisions in LauncherRules with plain JUnit and no Android runtime:
 * forwarding to home, home-intent detection, home and back presses, the fallback timer, and the
 * icon and category helpers.
 */
package app.velvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;

public class LauncherRulesTest {

    @Test
    public void intentRoles() {
        // Forwarding needs the first flag false and the other two true, plus either MAIN, or VIEW
        // with the task_start route.
        String main = "android.intent.action.MAIN", view = "android.intent.action.VIEW";
        assertTrue(LauncherRules.shouldForwardToHome(false, true, true, main, null));
        assertTrue(LauncherRules.shouldForwardToHome(false, true, true, view, "task_start"));
        assertFalse(LauncherRules.shouldForwardToHome(false, true, true, view, null));
        assertFalse(LauncherRules.shouldForwardToHome(true, true, true, main, null));
        assertFalse(LauncherRules.shouldForwardToHome(false, false, true, main, null));
        assertFalse(LauncherRules.shouldForwardToHome(false, true, false, main, null));

        // A null category set counts as not home rather than throwing.
        Set<String> home = Collections.singleton("android.intent.category.HOME");
        assertTrue(LauncherRules.isHomeIntent(main, home, false));
        assertFalse(LauncherRules.isHomeIntent(main, home, true));
        assertFalse(LauncherRules.isHomeIntent(view, home, false));
        assertFalse(LauncherRules.isHomeIntent(main, null, false));

        // A pending route such as wake_alarm keeps a home press from resetting the page.
        assertTrue(LauncherRules.homePressResetsPage(true, null));
        assertFalse(LauncherRules.homePressResetsPage(true, "wake_alarm"));
        assertFalse(LauncherRules.homePressResetsPage(false, null));
        assertTrue(LauncherRules.backDoesNothing(true));
        assertFalse(LauncherRules.backDoesNothing(false));
    }

    @Test
    public void fallbackAndIcons() {
        // With both flags false the threshold is 20_000 ms: 19_999 stays hidden and 20_000 shows.
        assertTrue(LauncherRules.showFallback(true, true, 0));
        assertFalse(LauncherRules.showFallback(false, false, 19_999));
        assertTrue(LauncherRules.showFallback(false, false, 20_000));
        assertFalse(LauncherRules.showFallback(false, true, 60_000));

        // The size is part of the key, so 96 and 48 are cached apart.
        assertTrue(LauncherRules.iconKey("com.a", 5, 96).startsWith("com.a|"));
        assertFalse(LauncherRules.iconKey("com.a", 5, 96).equals(LauncherRules.iconKey("com.a", 5, 48)));
        // Null gives 96; other sizes clamp to 24..192, so 10 gives 24 and 500 gives 192.
        assertEquals(96, LauncherRules.iconSize(null));
        assertEquals(24, LauncherRules.iconSize(10));
        assertEquals(192, LauncherRules.iconSize(500));
        assertEquals(64, LauncherRules.iconSize(64));

        assertEquals("game", LauncherRules.categoryName(0));
        assertEquals("accessibility", LauncherRules.categoryName(8));
        assertEquals("other", LauncherRules.categoryName(-1));
        assertEquals("other", LauncherRules.categoryName(42));
    }
}
