package app.velvotix.mobile;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/** SKELETON: filled by the essential-apps issue. */
final class EssentialApps {
    static final class Folder { String label = ""; String color = ""; List<Item> apps = new ArrayList<>(); }
    static final class Item { String pkg; String url; String web; String name; }
    private EssentialApps() {}
    static List<Folder> load(Context context) { return new ArrayList<>(); }
    static boolean launch(Context context, String pkg, String url, String web) { return false; }
    static Bitmap icon(Context context, Item item, int px) { return null; }
}
