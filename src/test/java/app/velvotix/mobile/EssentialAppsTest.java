/*
 * Robolectric tests of the essential-apps feature: the loader, the home-screen widget and the
 * popup drawer, all fed by raw JSON written under WidgetStore.KEY_APPS. Each test stores a layout,
 * then checks the parsed folders, the rendered widget views and their click intents, or the
 * drawer's folder switching, search and launching. storeLauncher registers only Camera as an
 * installed launcher activity, so Mail and Chess count as not installed.
 */
package app.velvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EssentialAppsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void store(String raw) {
        // commit() writes synchronously, so the next load sees the new value.
        WidgetStore.prefs(app).edit().putString(WidgetStore.KEY_APPS, raw).commit();
    }

    private static String app(String name, String pkg) {
        // Names and packages are inserted as they are, so test values must not contain quotes.
        return "{\"name\":\"" + name + "\",\"pkg\":\"" + pkg + "\"}";
    }

    /** Work (Camera, Mail), Play (Chess); Camera installed with a launcher activity. */
    private void storeLauncher() {
        // The v2 shape is an object of folders, each with a label, an optional color and apps;
        // Play has no color.
        store("{\"v\":2,\"folders\":[{\"label\":\"Work\",\"color\":\"#FF0000\",\"apps\":["
                + app("Camera", "com.example.camera") + "," + app("Mail", "com.example.mail")
                + "]},{\"label\":\"Play\",\"apps\":[" + app("Chess", "com.example.chess") + "]}]}");
        ComponentName cn = new ComponentName("com.example.camera", "com.example.camera.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn).nonLocalizedLabel = "Camera";
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher filter lets Camera resolve to a launch intent, unlike the other packages.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, launcher);
    }

    private static TextView find(View v, String text) {
        // Matches on substring and only visible views, depth-first, returning the first hit, so a
        // hidden label counts as absent.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)
                && v.getVisibility() == View.VISIBLE) return (TextView) v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void loadsBothShapesAndNothingFromBadJson() {
        storeLauncher();
        List<EssentialApps.Folder> folders = EssentialApps.load(app);
        assertEquals(2, folders.size());
        assertEquals("Work", folders.get(0).label);
        assertEquals("#FF0000", folders.get(0).color);
        // A folder without a color loads with an empty string.
        assertEquals("", folders.get(1).color);
        assertEquals("com.example.mail", folders.get(0).apps.get(1).pkg);
        assertEquals("Chess", folders.get(1).apps.get(0).name);

        // The older shape is a bare array of items carrying url and web.
        store("[{\"pkg\":\"com.example.maps\",\"url\":\"geo:0,0\",\"web\":\"https://maps.example\"}]");
        folders = EssentialApps.load(app);
        assertEquals(1, folders.size());
        EssentialApps.Item maps = folders.get(0).apps.get(0);
        assertEquals("com.example.maps", maps.name); // no name: the package stands in
        assertEquals("geo:0,0", maps.url);
        assertEquals("https://maps.example", maps.web);

        store("{\"v\":2,\"folders\":[");
        // Truncated JSON gives an empty list rather than an exception.
        assertTrue(EssentialApps.load(app).isEmpty());

        // not installed: the web address is opened; nothing to open: nothing started
        assertTrue(EssentialApps.launch(app, "com.example.maps", "", "https://maps.example"));
        assertEquals("https://maps.example", shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(EssentialApps.launch(app, "com.example.maps", "", ""));
    }

    @Test
    public void widgetShowsTheFirstFolderOrTheEmptyState() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creating the widget with the small layout renders it before anything is stored.
        int id = widgets.createWidget(EssentialAppsWidgetProvider.class, R.layout.widget_essential_apps_small);
        View v = widgets.getViewFor(id);
        // With no stored apps, only the empty-state text shows.
        assertEquals(View.VISIBLE, v.findViewById(R.id.ea_empty).getVisibility());
        assertEquals(app.getString(R.string.widget_ea_empty), text(v, R.id.ea_empty));
        assertEquals(View.GONE, v.findViewById(R.id.ea_grid).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.ea_c1).getVisibility());

        storeLauncher();
        // Re-renders the widget from the fixture just stored.
        EssentialAppsWidgetProvider.requestUpdate(app);
        v = widgets.getViewFor(id);
        assertEquals(View.GONE, v.findViewById(R.id.ea_empty).getVisibility());
        assertEquals("Work", text(v, R.id.ea_c1));
        assertEquals("Play", text(v, R.id.ea_c2));
        // There are only two folders, so the third chip is gone.
        assertEquals(View.GONE, v.findViewById(R.id.ea_c3).getVisibility());
        assertEquals("Mail", text(v, R.id.ea_lbl2));
        // Work holds two apps, so the third cell is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, v.findViewById(R.id.ea_cell3).getVisibility());
        assertEquals(app.getString(R.string.widget_ea_all), text(v, R.id.ea_all));
        // a cell launches through the drawer's launch-only path, a chip opens its folder
        v.findViewById(R.id.ea_cell2).performClick();
        Intent cell = shadowOf(app).getNextStartedActivity();
        assertTrue(cell.getBooleanExtra(EssentialAppsPopupActivity.EXTRA_LAUNCH, false));
        assertEquals("com.example.mail", cell.getStringExtra(EssentialAppsPopupActivity.EXTRA_PKG));
        v.findViewById(R.id.ea_c2).performClick();
        // The chip carries the zero-based folder index; Play is second, so 1.
        assertEquals(1, shadowOf(app).getNextStartedActivity()
                .getIntExtra(EssentialAppsPopupActivity.EXTRA_FOLDER, -1));

        // wide: eight cells, the rest counted; past four folders the last chip counts the rest
        StringBuilder apps = new StringBuilder();
        // Ten apps, A1 to A10 under packages p1 to p10, all in F1.
        for (int i = 1; i <= 10; i++) apps.append(i > 1 ? "," : "").append(app("A" + i, "p" + i));
        StringBuilder folders = new StringBuilder("{\"v\":2,\"folders\":[{\"label\":\"F1\",\"apps\":[" + apps + "]}");
        // Adds F2 to F6 with no apps, six folders in all.
        for (int i = 2; i <= 6; i++) folders.append(",{\"label\":\"F").append(i).append("\"}");
        store(folders + "]}");
        // A width of 320 makes the wide layout, which is applied directly rather than through the
        // widget manager.
        v = EssentialAppsWidgetProvider.build(app, new int[]{320, 0}, id).apply(app, new FrameLayout(app));
        assertEquals("A8", text(v, R.id.ea_lbl8));
        // Ten apps with eight shown leaves 2 counted in the "all" button.
        assertEquals(app.getString(R.string.widget_ea_more, 2), text(v, R.id.ea_all));
        // Six folders with three named chips leave 3 counted on the fourth.
        assertEquals(app.getString(R.string.widget_ea_more_chips, 3), text(v, R.id.ea_c4));
    }

    @Test
    public void drawerSwitchesFoldersSearchesAllAppsAndLaunches() throws Exception {
        storeLauncher();
        Intent at = new Intent(app, EssentialAppsPopupActivity.class)
                .putExtra(EssentialAppsPopupActivity.EXTRA_FOLDER, 1);
        try (ActivityController<EssentialAppsPopupActivity> c =
                     Robolectric.buildActivity(EssentialAppsPopupActivity.class, at).setup()) {
            View root = c.get().getWindow().getDecorView();
            assertNotNull(find(root, "Chess"));
            assertNull(find(root, "Mail"));
            find(root, "Work").performClick();
            assertNotNull(find(root, "Mail"));
            assertNull(find(root, "Chess"));

            // The all-apps list loads in the background and shows a loading text until it is done.
            find(root, app.getString(R.string.widget_ea_all)).performClick();
            // Waits up to 500 rounds of 10 ms, idling the main looper each round so the loaded
            // list gets rendered.
            for (int i = 0; i < 500 && find(root, app.getString(R.string.widget_ea_loading_apps)) != null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            ((EditText) root.findFocus()).setText("CAM"); // the search box takes focus
            // The "CAM" filter matches Camera despite case and hides Mail.
            assertNull(find(root, "Mail"));
            ((View) find(root, "Camera").getParent()).performClick();
            assertEquals("com.example.camera",
                    shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
            // A successful launch finishes the drawer.
            assertTrue(c.get().isFinishing());
        }

        // launch-only path for an app that is not installed: a toast, then the drawer
        Intent missing = new Intent(app, EssentialAppsPopupActivity.class)
                .putExtra(EssentialAppsPopupActivity.EXTRA_LAUNCH, true)
                .putExtra(EssentialAppsPopupActivity.EXTRA_PKG, "com.example.mail")
                .putExtra(EssentialAppsPopupActivity.EXTRA_NAME, "Mail");
        try (ActivityController<EssentialAppsPopupActivity> c =
                     Robolectric.buildActivity(EssentialAppsPopupActivity.class, missing).setup()) {
            // Mail is not installed, so a toast names it.
            assertEquals(app.getString(R.string.widget_ea_not_found, "Mail"), ShadowToast.getTextOfLatestToast());
            // Instead of finishing, the drawer stays open and lists Camera.
            assertFalse(c.get().isFinishing());
            assertNotNull(find(c.get().getWindow().getDecorView(), "Camera"));
        }
    }
}
