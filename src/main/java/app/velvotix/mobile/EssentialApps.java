package app.velvotix.mobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The essential-apps launcher stored by {@link PtwWidgetBridgePlugin#syncEssentialApps}:
 * either a v=2 object with folders or a bare apps array (one folder). Shared by the widget
 * and its drawer.
 */
final class EssentialApps {
    static final class Folder { String label = ""; String color = ""; List<Item> apps = new ArrayList<>(); }
    static final class Item { String pkg; String url; String web; String name; }

    private EssentialApps() {}

    /** The stored folders in order; empty when nothing is stored or it cannot be read. */
    static List<Folder> load(Context context) {
        List<Folder> folders = new ArrayList<>();
        String raw = WidgetStore.prefs(context).getString(WidgetStore.KEY_APPS, null);
        if (raw == null) return folders;
        try {
            Object doc = new JSONTokener(raw).nextValue();
            if (doc instanceof JSONArray) {
                // a bare apps array is a single folder under the drawer's title
                Folder f = new Folder();
                f.label = context.getString(R.string.widget_ea_title);
                f.apps = items((JSONArray) doc);
                folders.add(f);
            } else if (doc instanceof JSONObject) {
                JSONArray fs = ((JSONObject) doc).optJSONArray("folders");
                for (int i = 0; fs != null && i < fs.length(); i++) {
                    JSONObject o = fs.optJSONObject(i);
                    if (o == null) continue;
                    Folder f = new Folder();
                    f.label = o.optString("label", "");
                    f.color = o.optString("color", "");
                    f.apps = items(o.optJSONArray("apps"));
                    folders.add(f);
                }
            }
        } catch (Exception e) {
            folders.clear();
        }
        return folders;
    }

    private static List<Item> items(JSONArray arr) {
        List<Item> out = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Item it = new Item();
            it.pkg = o.optString("pkg", "");
            it.url = o.optString("url", "");
            it.web = o.optString("web", "");
            // the package name stands in for a missing name
            it.name = o.optString("name", it.pkg);
            out.add(it);
        }
        return out;
    }

    /**
     * Starts the package's launch intent, else opens the url, else the web address.
     * @return whether something was started
     */
    static boolean launch(Context context, String pkg, String url, String web) {
        if (pkg != null && !pkg.isEmpty()) {
            Intent li = context.getPackageManager().getLaunchIntentForPackage(pkg);
            if (li != null && start(context, li)) return true;
        }
        for (String address : new String[]{url, web}) {
            if (address == null || address.isEmpty()) continue;
            if (start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(address)))) return true;
        }
        return false;
    }

    private static boolean start(Context context, Intent intent) {
        try {
            // also started from widget taps, outside any task
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The app's icon as a px square, or a lettered tile when the app has none. */
    static Bitmap icon(Context context, Item item, int px) {
        Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (item.pkg != null && !item.pkg.isEmpty()) {
            try {
                Drawable d = context.getPackageManager().getApplicationIcon(item.pkg);
                d.setBounds(0, 0, px, px);
                d.draw(canvas);
                return bitmap;
            } catch (Exception notInstalled) {
                // lettered tile below
            }
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(context.getColor(R.color.ptw_w_tile));
        canvas.drawRoundRect(new RectF(0, 0, px, px), px * 0.25f, px * 0.25f, paint);
        String name = item.name == null ? "" : item.name.trim();
        String letter = name.isEmpty() ? "?"
                : name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
        paint.setColor(context.getColor(R.color.ptw_w_text));
        paint.setTextSize(px * 0.45f);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        // baseline so the letter's box sits in the middle
        float y = px / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(letter, px / 2f, y, paint);
        return bitmap;
    }
}
