package app.velvotix.mobile;

import android.app.Activity;
import android.app.NotificationManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The rule-nudge full-screen surface, shown over the keyguard. The intent carries the id, title+body,
 * whether a snooze is still allowed, and the snooze length in minutes.
 *
 * Done / Snooze / Skip / Back ({@link #onBackPressed}) each resolve to one
 * {@link RuleNudgeController#onAction} call, and {@link #acted} keeps a second tap from firing again.
 * On destroy, the matching notification is cancelled once an action was taken.
 */
public class RuleNudgeActivity extends Activity {
    /**
     * Empty rather than null so the notification tag and the controller call always receive a
     * string.
     */
    private String id = "";
    /**
     * Set before the controller call, so a second tap or a Back press after a tap returns early
     * instead of reporting again.
     */
    private boolean acted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Show over the keyguard and turn the screen on: activity API on 27+, window flags below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true); setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String extraId = getIntent().getStringExtra("id");
        id = extraId != null ? extraId : "";
        String title = getIntent().getStringExtra("title");
        String body = getIntent().getStringExtra("body");
        // The Snooze button appears unless the sender explicitly passes false. A missing length
        // falls back to 10 minutes.
        boolean snoozeLeft = getIntent().getBooleanExtra("snoozeLeft", true);
        int snoozeMin = getIntent().getIntExtra("snoozeMin", 10);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.parseColor("#0B0A09"));
        root.setPadding(dp(28), dp(72), dp(28), dp(40));
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.bottomMargin = dp(14);
        root.addView(text(title != null ? title : "", 28, "#EDE7DC", true), titleLp);
        // Height 0 with weight 1 lets the body fill the space left over, which pushes the buttons
        // to the bottom.
        root.addView(text(body != null ? body : "", 17, "#B9B1A4", false),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(button("Done", true, v -> act("done")), btnLp());
        if (snoozeLeft) root.addView(button("Snooze " + snoozeMin + " min", false, v -> act("snooze")), btnLp());
        root.addView(button("Skip", false, v -> act("skip")), btnLp());
        setContentView(root);
    }

    private LinearLayout.LayoutParams btnLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
        lp.topMargin = dp(10);
        return lp;
    }

    private TextView text(String s, int sp, String hex, boolean bold) {
        TextView view = new TextView(this);
        view.setText(s);
        view.setTextSize(sp);
        view.setTextColor(Color.parseColor(hex));
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    private Button button(String label, boolean primary, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(17f);
        button.setTextColor(Color.parseColor(primary ? "#0B0A09" : "#D8D1C4"));
        button.setBackgroundColor(Color.parseColor(primary ? "#C9B99A" : "#1E1C19"));
        button.setOnClickListener(click);
        return button;
    }

    private void act(String action) {
        if (acted) return;
        acted = true;
        RuleNudgeController.onAction(getApplicationContext(), id, action);
        finish();
    }

    @Override
    public void onBackPressed() { act("dismissed"); }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // This cancels only the notification identified by tag "ptw-rn-" + id and NOTIF_ID. If
            // the activity is destroyed without any action, the notification stays posted.
            if (nm != null && acted) nm.cancel("ptw-rn-" + id, RuleNudgeController.NOTIF_ID);
        } catch (Exception ignored) {}
    }

    private int dp(int v) {
        // Converts dp to pixels, for example 28 dp at density 2.75 gives 77 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
