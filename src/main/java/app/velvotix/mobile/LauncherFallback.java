package app.velvotix.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Native recovery surface for a launcher context. It covers the page when the page did not become
 * ready or the renderer died too often, so the phone stays usable: Retry runs the given Runnable,
 * the other buttons reach the phone's apps, the previous launcher, home settings and phone
 * settings through PtwAppsPlugin. Shown and hidden on the UI thread.
 */
class LauncherFallback {
    private final Activity activity;
    private final Runnable retry;
    /** Built on the first show and reused; attached over the content while showing. */
    private FrameLayout root;
    /** Filled by the Phone apps button. */
    private LinearLayout appList;

    LauncherFallback(Activity activity, Runnable retry) {
        this.activity = activity;
        this.retry = retry;
    }

    /** Cover the page; the reason is only logged. */
    void show(String reason) {
        Log.w("PtwLauncher", "fallback shown: " + reason);
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed() || isShowing()) return;
            if (root == null) root = build();
            // Added last to the content frame, so it is drawn over the WebView.
            ViewGroup content = activity.findViewById(android.R.id.content);
            content.addView(root, new FrameLayout.LayoutParams(-1, -1));
        });
    }

    void hide() {
        activity.runOnUiThread(() -> {
            if (root != null && root.getParent() instanceof ViewGroup) {
                ((ViewGroup) root.getParent()).removeView(root);
            }
        });
    }

    /** True while the surface is attached over the page. */
    boolean isShowing() {
        FrameLayout shown = root;
        return shown != null && shown.getParent() != null;
    }

    private FrameLayout build() {
        FrameLayout cover = new FrameLayout(activity);
        cover.setBackgroundColor(activity.getColor(R.color.ptw_pop_bg));
        // Swallows touches meant for the page below.
        cover.setClickable(true);
        ScrollView scroll = new ScrollView(activity);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(28), dp(64), dp(28), dp(32));
        column.addView(text(activity.getString(R.string.fallback_title), 26, R.color.ptw_w_text, true));
        TextView body = text(activity.getString(R.string.fallback_body), 16, R.color.ptw_w_muted, false);
        body.setPadding(0, dp(12), 0, dp(16));
        column.addView(body);
        column.addView(button(R.string.fallback_retry, true, v -> {
            hide();
            retry.run();
        }), buttonLp());
        column.addView(button(R.string.fallback_apps, false, v -> listApps()), buttonLp());
        appList = new LinearLayout(activity);
        appList.setOrientation(LinearLayout.VERTICAL);
        column.addView(appList);
        column.addView(button(R.string.fallback_switch, false, v -> switchLauncher()), buttonLp());
        column.addView(button(R.string.fallback_home_settings, false,
                v -> PtwAppsPlugin.openHomeSettingsFrom(activity)), buttonLp());
        column.addView(button(R.string.fallback_phone_settings, false,
                v -> PtwAppsPlugin.startSettings(activity, Settings.ACTION_SETTINGS)), buttonLp());
        scroll.addView(column);
        cover.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        return cover;
    }

    /** The launchable list (this app left out), label-sorted; a tap opens the app. */
    private void listApps() {
        appList.removeAllViews();
        PackageManager pm = activity.getPackageManager();
        List<String[]> apps = new ArrayList<>();
        for (ResolveInfo ri : PtwAppsPlugin.launchable(pm)) {
            if (ri.activityInfo == null || activity.getPackageName().equals(ri.activityInfo.packageName)) continue;
            CharSequence label = ri.loadLabel(pm);
            apps.add(new String[] {ri.activityInfo.packageName,
                    label != null ? label.toString() : ri.activityInfo.packageName});
        }
        Collections.sort(apps, (a, b) -> a[1].compareToIgnoreCase(b[1]));
        if (apps.isEmpty()) {
            appList.addView(text(activity.getString(R.string.fallback_no_apps), 16, R.color.ptw_w_muted, false));
        }
        for (String[] app : apps) {
            TextView row = text(app[1], 17, R.color.ptw_w_text, false);
            row.setPadding(0, dp(12), 0, dp(12));
            row.setOnClickListener(v -> {
                Intent launch = pm.getLaunchIntentForPackage(app[0]);
                if (launch == null) return;
                try {
                    activity.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception ignored) {}
            });
            appList.addView(row);
        }
    }

    /** openPhoneHome's walk; with no other home startable, the home picker lets the user choose. */
    private void switchLauncher() {
        if (PtwAppsPlugin.startOtherHome(activity) == null) PtwAppsPlugin.openHomeSettingsFrom(activity);
    }

    private TextView text(String s, int sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(s);
        view.setTextSize(sp);
        view.setTextColor(activity.getColor(color));
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    private Button button(int label, boolean primary, View.OnClickListener click) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(17f);
        button.setTextColor(activity.getColor(primary ? R.color.ptw_w_chip_on_text : R.color.ptw_w_text));
        button.setBackgroundColor(activity.getColor(primary ? R.color.ptw_w_chip_on : R.color.ptw_w_chip));
        button.setOnClickListener(click);
        return button;
    }

    private LinearLayout.LayoutParams buttonLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(52));
        lp.topMargin = dp(10);
        return lp;
    }

    private int dp(int v) {
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }
}
