/*
 * Works either as a silent launch step or as a bottom-sheet app drawer, depending on the intent
 * extras. In launch mode, onCreate hands the extras to EssentialApps.launch and finishes with no
 * UI. Otherwise buildUi creates the views once and keeps them in fields, and paint and paintGrid
 * clear and rebuild the chips and the grid from the shared state: folders, sel, allMode and
 * installed. The installed-app list is loaded lazily on a background thread the first time
 * All-apps mode paints, and the result is posted back through the main Handler.
 */
package app.velvotix.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Essential Apps quick-launch: an app drawer over a dimmed scrim, where a
 * tap outside the sheet dismisses it. Shows the current folder's apps in a
 * grid, folder chips across the top in a swipeable row, an "All apps"
 * toggle (every launchable app + a search box, excluding this app's own
 * package) and an "Edit" shortcut into the in-app Essential Apps editor.
 */
public class EssentialAppsPopupActivity extends Activity {

    /**
     * Intent extra keys. EXTRA_LAUNCH set to true switches onCreate into launch-only mode using
     * the package, URL and web values. EXTRA_NAME labels the failure toast, and EXTRA_FOLDER picks
     * the initially selected folder index.
     */
    static final String EXTRA_LAUNCH = "ptw_ea_launch";
    static final String EXTRA_PKG = "ptw_ea_pkg";
    static final String EXTRA_URL = "ptw_ea_url";
    static final String EXTRA_WEB = "ptw_ea_web";
    static final String EXTRA_NAME = "ptw_ea_name";
    static final String EXTRA_FOLDER = "ptw_ea_folder";

    /**
     * Loaded once in onCreate. sel indexes into it and is reset to 0 when out of range, so
     * paintGrid only reads folders.get(sel) after checking the list is non-empty.
     */
    private List<EssentialApps.Folder> folders;
    private int sel;
    /**
     * When true, the chips are hidden, the search box is shown and the grid lists installed apps
     * instead of the selected folder.
     */
    private boolean allMode;
    /**
     * Stays null until the background load delivers; paintGrid treats null as the signal to start
     * loading.
     */
    private List<EssentialApps.Item> installed;

    private LinearLayout chipRow;
    private HorizontalScrollView chipScroll;
    private GridLayout grid;
    private ScrollView gridScroll;
    private EditText search;
    private TextView allBtn;

    /**
     * Posts the background thread's result back onto the UI thread, where the views may be
     * touched.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Converts density-independent pixels to rounded real pixels; at density 3.0, dp(16) is 48.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics()));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // launch-only re-targeting of this very Activity: one tap, one
        // launch, and nothing of ours ever appears on screen
        Intent intent = getIntent();
        // Launch-only path: the drawer is built only if this launch fails.
        if (intent != null && intent.getBooleanExtra(EXTRA_LAUNCH, false)) {
            if (EssentialApps.launch(this, intent.getStringExtra(EXTRA_PKG),
                    intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_WEB))) {
                finish();
                overridePendingTransition(0, 0);
                return;
            }
            // Falls back to a generic label when no name extra was sent.
            String label = intent.getStringExtra(EXTRA_NAME);
            Toast.makeText(this, getString(R.string.widget_ea_not_found,
                    label == null ? "That app" : label), Toast.LENGTH_SHORT).show();
            // fall through: the normal drawer as a fallback
        }
        // Window features must be requested before setContentView, which happens below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        folders = EssentialApps.load(this);
        // Clamping example: EXTRA_FOLDER = 5 with three folders gives sel 0, as does any negative
        // value.
        sel = (intent == null) ? 0 : intent.getIntExtra(EXTRA_FOLDER, 0);
        if (sel < 0 || sel >= folders.size()) sel = 0;

        // buildUi must run first because paint reads chipRow, search, allBtn and grid, which it
        // assigns.
        setContentView(buildUi());
        paint();
    }

    private View buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(getColor(R.color.ptw_pop_scrim));
        root.setOnClickListener(v -> finish()); // tap outside dismisses

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.ptw_popup_card);
        card.setPadding(dp(16), dp(10), dp(16), dp(14));
        card.setClickable(true); // swallow taps so only the scrim dismisses
        // Bottom gravity with wrap-content height makes the card sit as a sheet at the screen
        // bottom above the scrim.
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        cp.setMargins(dp(12), dp(12), dp(12), dp(28));
        root.addView(card, cp);

        // header: title + Edit shortcut + close
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(text(getString(R.string.widget_ea_title), 18, true,
                R.color.ptw_w_text), new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView edit = text(getString(R.string.widget_ea_edit), 14, true,
                R.color.ptw_w_accent);
        edit.setGravity(Gravity.CENTER);
        edit.setMinHeight(dp(44));
        edit.setPadding(dp(12), 0, dp(12), 0);
        // Opens the in-app Essential Apps editor and closes this drawer.
        edit.setOnClickListener(v -> openApp("essential_apps"));
        head.addView(edit);
        // A multiplication-sign glyph serves as the close icon, so it needs the content
        // description below for accessibility.
        TextView close = text("\u00D7", 24, false, R.color.ptw_w_muted);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription(getString(R.string.widget_close));
        close.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(dp(44), dp(44));
        head.addView(close, hp);
        card.addView(head);

        // folder chip row (swipeable)
        chipScroll = new HorizontalScrollView(this);
        chipScroll.setHorizontalScrollBarEnabled(false);
        chipRow = new LinearLayout(this);
        chipRow.setPadding(0, dp(2), 0, dp(6));
        chipScroll.addView(chipRow);
        card.addView(chipScroll);

        // "All apps" search
        search = new EditText(this);
        search.setHint(R.string.widget_ea_search);
        search.setSingleLine(true);
        search.setTextSize(15);
        search.setTextColor(getColor(R.color.ptw_w_text));
        search.setHintTextColor(getColor(R.color.ptw_w_muted));
        GradientDrawable sb = new GradientDrawable();
        sb.setColor(getColor(R.color.ptw_w_chip));
        sb.setCornerRadius(dp(14));
        search.setBackground(sb);
        search.setPadding(dp(14), dp(10), dp(14), dp(10));
        // Hidden until paint switches into All-apps mode.
        search.setVisibility(View.GONE);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            // Refilters only in All-apps mode. toggleAll clears the text after turning allMode
            // off, so that clear does not repaint here.
            @Override public void afterTextChanged(Editable e) {
                if (allMode) paintGrid();
            }
        });
        LinearLayout.LayoutParams sparams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        sparams.bottomMargin = dp(6);
        card.addView(search, sparams);

        // app grid — scrolls if a folder outgrows ~3 rows
        gridScroll = new ScrollView(this);
        grid = new GridLayout(this);
        // Four columns; colW and the row count in paintGrid both divide by the same 4.
        grid.setColumnCount(4);
        gridScroll.addView(grid);
        card.addView(gridScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // footer: All-apps toggle (right-aligned, like Edit above)
        LinearLayout foot = new LinearLayout(this);
        foot.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        allBtn = text(getString(R.string.widget_ea_all), 14, true, R.color.ptw_w_text);
        allBtn.setGravity(Gravity.CENTER);
        allBtn.setMinHeight(dp(44));
        allBtn.setPadding(dp(16), 0, dp(16), 0);
        GradientDrawable ab = new GradientDrawable();
        ab.setColor(getColor(R.color.ptw_w_chip));
        ab.setCornerRadius(dp(22));
        allBtn.setBackground(ab);
        allBtn.setOnClickListener(v -> toggleAll());
        foot.addView(allBtn);
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        fp.topMargin = dp(8);
        card.addView(foot, fp);
        return root;
    }

    /**
     * Builds a label with a size in sp and a color resource id, applying bold when asked.
     */
    private TextView text(String s, float sp, boolean bold, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(getColor(color));
        if (bold) t.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        return t;
    }

    /**
     * Rebuilds the whole chip row on every call; a chip tap sets sel and calls paint again, so the
     * highlight always follows sel.
     */
    private void paint() {
        chipRow.removeAllViews();
        chipRow.setVisibility(allMode ? View.GONE : View.VISIBLE);
        search.setVisibility(allMode ? View.VISIBLE : View.GONE);
        allBtn.setText(allMode ? R.string.widget_ea_back_folders : R.string.widget_ea_all);
        if (!allMode) {
            for (int i = 0; i < folders.size(); i++) {
                EssentialApps.Folder f = folders.get(i);
                final boolean on = (i == sel);
                // unselected folders with a color get a leading colored dot
                // (selected chips keep the inverted look)
                String label = (on || f.color.isEmpty()) ? f.label : "\u25CF " + f.label;
                TextView chip = text(label, 13, on,
                        on ? R.color.ptw_w_chip_on_text : R.color.ptw_w_text);
                if (!on && !f.color.isEmpty()) {
                    SpannableString txt = new SpannableString(chip.getText());
                    txt.setSpan(new ForegroundColorSpan(WidgetStore.parseColor(
                            f.color, 0xFF5BA4DC)), 0, 1, 0);
                    chip.setText(txt);
                }
                chip.setGravity(Gravity.CENTER);
                chip.setMinHeight(dp(36));
                chip.setPadding(dp(14), 0, dp(14), 0);
                GradientDrawable cb = new GradientDrawable();
                cb.setColor(getColor(on ? R.color.ptw_w_chip_on : R.color.ptw_w_chip));
                cb.setCornerRadius(dp(18));
                chip.setBackground(cb);
                final int idx = i;
                chip.setOnClickListener(v -> { sel = idx; paint(); });
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, dp(36));
                cp.rightMargin = dp(6);
                cp.topMargin = dp(4);
                cp.bottomMargin = dp(4);
                chipRow.addView(chip, cp);
                // Posted so the scroll runs after the new chip has been laid out and getLeft is
                // meaningful. Subtracting 24dp leaves a bit of the previous chip visible, and max
                // clamps the scroll at 0.
                if (on) {
                    // bring the selected chip into view
                    chipScroll.post(() -> chipScroll.smoothScrollTo(
                            Math.max(0, chip.getLeft() - dp(24)), 0));
                }
            }
        }
        paintGrid();
    }

    /**
     * Clears the grid and refills it from either the filtered installed list or the selected
     * folder's apps.
     */
    private void paintGrid() {
        grid.removeAllViews();
        List<EssentialApps.Item> shown = new ArrayList<>();
        if (allMode) {
            // The loader shows a placeholder and later calls paintGrid again through the posted
            // result.
            if (installed == null) { loadInstalled(); return; }
            // Filtering is a case-insensitive substring match on the name. An empty or blank query
            // shows every installed app.
            String q = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            for (EssentialApps.Item it : installed) {
                if (q.isEmpty() || it.name.toLowerCase(Locale.ROOT).contains(q)) shown.add(it);
            }
        } else if (!folders.isEmpty()) {
            shown.addAll(folders.get(sel).apps);
        }
        // The placeholder spans all four columns. In All-apps mode it reads "no match", with no
        // folders at all it reads "empty", otherwise "folder empty".
        if (shown.isEmpty()) {
            TextView empty = text(getString(allMode ? R.string.widget_ea_no_match
                    : folders.isEmpty() ? R.string.widget_ea_empty
                            : R.string.widget_ea_folder_empty), 13, false,
                    R.color.ptw_w_muted);
            empty.setPadding(dp(4), dp(18), dp(4), dp(18));
            grid.addView(empty, new GridLayout.LayoutParams(
                    GridLayout.spec(0),
                    GridLayout.spec(0, 4)));
        }
        // Width minus the card's side margins (12+12dp) and padding (16+16dp), split by four. At
        // 1080px wide and density 3: (1080 − 72 − 96) / 4 = 228px per cell.
        int colW = (getResources().getDisplayMetrics().widthPixels
                - dp(24) - dp(32)) / 4;
        int iconPx = dp(48);
        for (EssentialApps.Item it : shown) {
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(dp(2), dp(8), dp(2), dp(6));
            cell.setContentDescription(getString(R.string.widget_ea_open, it.name));
            ImageView iv = new ImageView(this);
            iv.setImageBitmap(EssentialApps.icon(this, it, iconPx));
            cell.addView(iv, new LinearLayout.LayoutParams(iconPx, iconPx));
            TextView lbl = text(it.name, 11, false, R.color.ptw_w_text);
            lbl.setGravity(Gravity.CENTER);
            lbl.setSingleLine(true);
            lbl.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(4);
            cell.addView(lbl, lp);
            // A successful launch closes the drawer; a failure keeps it open and shows a toast.
            cell.setOnClickListener(v -> {
                if (EssentialApps.launch(this, it.pkg, it.url, it.web)) finish();
                else Toast.makeText(this, getString(R.string.widget_ea_not_found, it.name),
                        Toast.LENGTH_SHORT).show();
            });
            GridLayout.LayoutParams gp = new GridLayout.LayoutParams();
            gp.width = colW;
            grid.addView(cell, gp);
        }
        // cap at 3 visible rows inside a scroller (4 in All-apps mode)
        int rows = (int) Math.ceil(Math.max(1, shown.size()) / 4.0);
        int maxRows = allMode ? 4 : 3;
        int cellH = dp(84);
        ViewGroup.LayoutParams gs = gridScroll.getLayoutParams();
        gs.height = (rows > maxRows) ? cellH * maxRows : ViewGroup.LayoutParams.WRAP_CONTENT;
        gridScroll.setLayoutParams(gs);
    }

    /**
     * The search text is cleared before paint hides the box. Focus is requested after paint,
     * because the box only becomes visible there.
     */
    private void toggleAll() {
        allMode = !allMode;
        if (!allMode) search.setText("");
        paint();
        if (allMode) search.requestFocus();
    }

    /**
     * The placeholder goes into the grid that paintGrid has just cleared; it is replaced when the
     * result triggers another paintGrid.
     */
    private void loadInstalled() {
        TextView loading = text(getString(R.string.widget_ea_loading_apps), 13, false,
                R.color.ptw_w_muted);
        loading.setPadding(dp(4), dp(18), dp(4), dp(18));
        grid.addView(loading, new GridLayout.LayoutParams(
                GridLayout.spec(0),
                GridLayout.spec(0, 4)));
        // Queries every activity that answers MAIN/LAUNCHER, off the UI thread.
        new Thread(() -> {
            List<EssentialApps.Item> apps = new ArrayList<>();
            try {
                PackageManager pm = getPackageManager();
                Intent launcherQuery = new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> rs = pm.queryIntentActivities(launcherQuery, 0);
                Set<String> seen = new HashSet<>();
                for (ResolveInfo r : rs) {
                    if (r.activityInfo == null) continue;
                    String pkg = r.activityInfo.packageName;
                    if (pkg == null || pkg.equals(getPackageName())) continue; // no self-launch
                    // A package with several launcher activities is listed once, under the label
                    // of the first activity returned.
                    if (!seen.add(pkg)) continue;
                    EssentialApps.Item it = new EssentialApps.Item();
                    it.pkg = pkg;
                    CharSequence lab = r.loadLabel(pm);
                    it.name = lab != null ? lab.toString() : pkg;
                    apps.add(it);
                }
                // Sorted case-insensitively by label. Any exception is swallowed, and whatever was
                // gathered, possibly an empty list, is still delivered.
                Collections.sort(apps, (a, b) -> a.name.compareToIgnoreCase(b.name));
            } catch (Exception ignored) { }
            // The result is delivered on the UI thread.
            main.post(() -> {
                // Skips delivery if the drawer is closing. Otherwise the list is cached even
                // outside All-apps mode, so a later toggle reuses it without reloading.
                if (isFinishing()) return;
                installed = apps;
                if (allMode) paintGrid();
            });
        }).start();
    }

    /**
     * WidgetStore.openApp builds the intent for the destination, and the drawer finishes once it
     * is started.
     */
    private void openApp(String dest) {
        startActivity(WidgetStore.openApp(this, dest, null));
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0); // no slide-out
    }
}
