/*
 * Builds the essential-apps home-screen widget from the folders that EssentialApps.load reads,
 * choosing a small four-cell or wide eight-cell layout by the widget's width in dp. onUpdate, size
 * changes and requestUpdate all go through build, which fills the folder chips, the first folder's
 * app cells, the empty state and the "all apps" label. Every tap opens EssentialAppsPopupActivity:
 * cells carry launch extras, chips carry a folder index, and the root and "all apps" carry none.
 * Each PendingIntent gets its own request code so the system keeps them apart.
 */
package app.velvotix.mobile;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;

/**
 * Essential apps on the home screen: chips for the first folders, the first
 * folder's apps (four cells, eight on wide cells), an "all apps" entry and
 * an empty state. Cells launch through {@link EssentialAppsPopupActivity}'s
 * launch-only path; everything else opens the drawer.
 */
public class EssentialAppsWidgetProvider extends AppWidgetProvider {
    /**
     * Chip i opens folder i; four chips at most, and the last may stand for the overflow.
     */
    private static final int[] CHIP = {R.id.ea_c1, R.id.ea_c2, R.id.ea_c3, R.id.ea_c4};
    /**
     * CELL[i], ICO[i] and LBL[i] together form cell i, so these three arrays must keep the same
     * length; the wide layout's eight cells rely on it.
     */
    private static final int[] CELL = {R.id.ea_cell1, R.id.ea_cell2, R.id.ea_cell3, R.id.ea_cell4,
            R.id.ea_cell5, R.id.ea_cell6, R.id.ea_cell7, R.id.ea_cell8};
    private static final int[] ICO = {R.id.ea_ico1, R.id.ea_ico2, R.id.ea_ico3, R.id.ea_ico4,
            R.id.ea_ico5, R.id.ea_ico6, R.id.ea_ico7, R.id.ea_ico8};
    private static final int[] LBL = {R.id.ea_lbl1, R.id.ea_lbl2, R.id.ea_lbl3, R.id.ea_lbl4,
            R.id.ea_lbl5, R.id.ea_lbl6, R.id.ea_lbl7, R.id.ea_lbl8};
    /**
     * Icon edge in dp; build turns it into px with the display density, so 36 dp at density 2.0
     * gives 72 px.
     */
    private static final int ICON_DP = 36;

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) manager.updateAppWidget(id, build(context, manager, id));
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle newOptions) {
        manager.updateAppWidget(id, build(context, manager, id));
    }

    /**
     * Rebuilds every placed instance of this widget, returning at once when none is placed.
     */
    static void requestUpdate(Context context) {
        int[] ids = WidgetStore.ids(context, EssentialAppsWidgetProvider.class);
        if (ids.length == 0) return;
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (int id : ids) {
            try {
                manager.updateAppWidget(id, build(context, manager, id));
            } catch (Exception ex) {
                // one failing widget must not stop the loop
            }
        }
    }

    static RemoteViews build(Context context, AppWidgetManager manager, int id) {
        return build(context, WidgetStore.sizeDp(manager, id), id);
    }

    /**
     * size[0] is the width in dp; 300 or more selects the wide layout and eight cells, anything
     * less the small layout and four.
     */
    static RemoteViews build(Context context, int[] size, int widgetId) {
        boolean wide = size[0] >= 300;
        int cells = wide ? 8 : 4;
        RemoteViews rv = new RemoteViews(context.getPackageName(),
                wide ? R.layout.widget_essential_apps_wide : R.layout.widget_essential_apps_small);
        // Request codes 7300-7317 stay clear of the other widgets' 71xx and 72xx.
        PendingIntent drawer = drawer(context, 7300, null);
        rv.setOnClickPendingIntent(R.id.ea_root, drawer);
        rv.setOnClickPendingIntent(R.id.ea_all, drawer);
        List<EssentialApps.Folder> folders = EssentialApps.load(context);
        // Chips only when there is a folder to switch to; past four, the last chip counts the rest.
        for (int i = 0; i < CHIP.length; i++) {
            // A single folder gets no chips, since there is nothing to switch to; chips past the
            // folder count are hidden too.
            if (folders.size() < 2 || i >= folders.size()) {
                rv.setViewVisibility(CHIP[i], View.GONE);
                continue;
            }
            // With six folders, the fourth chip shows the more-chips text with 6 - 3 = 3 instead
            // of a label, yet still opens folder 3.
            boolean rest = i == CHIP.length - 1 && folders.size() > CHIP.length;
            rv.setViewVisibility(CHIP[i], View.VISIBLE);
            rv.setTextViewText(CHIP[i], rest
                    ? context.getString(R.string.widget_ea_more_chips, folders.size() - i)
                    : folders.get(i).label);
            rv.setOnClickPendingIntent(CHIP[i], drawer(context, 7301 + i, i));
        }
        List<EssentialApps.Item> apps = folders.isEmpty() ? null : folders.get(0).apps;
        // No folders, or an empty first folder, hides the grid and returns before any cell is
        // touched; the message tells the two cases apart.
        if (apps == null || apps.isEmpty()) {
            rv.setViewVisibility(R.id.ea_grid, View.GONE);
            rv.setViewVisibility(R.id.ea_empty, View.VISIBLE);
            rv.setTextViewText(R.id.ea_empty, context.getString(folders.isEmpty()
                    ? R.string.widget_ea_empty : R.string.widget_ea_folder_empty));
            rv.setTextViewText(R.id.ea_all, context.getString(R.string.widget_ea_all));
            return rv;
        }
        rv.setViewVisibility(R.id.ea_empty, View.GONE);
        rv.setViewVisibility(R.id.ea_grid, View.VISIBLE);
        int px = Math.round(ICON_DP * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < cells; i++) {
            if (i >= apps.size()) {
                // invisible, not gone, so the shown cells keep their width
                rv.setViewVisibility(CELL[i], View.INVISIBLE);
                continue;
            }
            EssentialApps.Item it = apps.get(i);
            rv.setViewVisibility(CELL[i], View.VISIBLE);
            rv.setImageViewBitmap(ICO[i], EssentialApps.icon(context, it, px));
            rv.setTextViewText(LBL[i], it.name);
            rv.setContentDescription(CELL[i], context.getString(R.string.widget_ea_open, it.name));
            Intent launch = new Intent(context, EssentialAppsPopupActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    .putExtra(EssentialAppsPopupActivity.EXTRA_LAUNCH, true)
                    .putExtra(EssentialAppsPopupActivity.EXTRA_PKG, it.pkg)
                    .putExtra(EssentialAppsPopupActivity.EXTRA_URL, it.url)
                    .putExtra(EssentialAppsPopupActivity.EXTRA_WEB, it.web)
                    .putExtra(EssentialAppsPopupActivity.EXTRA_NAME, it.name);
            // Request codes 7310 + i differ per cell because PendingIntents that differ only in
            // extras would be matched as one; FLAG_UPDATE_CURRENT puts the new extras in place on
            // each rebuild.
            rv.setOnClickPendingIntent(CELL[i], PendingIntent.getActivity(context, 7310 + i, launch,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // The "all apps" entry counts the apps that did not fit.
        rv.setTextViewText(R.id.ea_all, apps.size() > cells
                ? context.getString(R.string.widget_ea_more, apps.size() - cells)
                : context.getString(R.string.widget_ea_all));
        return rv;
    }

    /** The drawer, at a folder when one is given. */
    private static PendingIntent drawer(Context context, int requestCode, Integer folder) {
        Intent i = new Intent(context, EssentialAppsPopupActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // A null folder leaves EXTRA_FOLDER unset, as for the root and "all apps" taps.
        if (folder != null) i.putExtra(EssentialAppsPopupActivity.EXTRA_FOLDER, folder.intValue());
        return PendingIntent.getActivity(context, requestCode, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
