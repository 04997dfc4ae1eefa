package app.velvotix.mobile;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** SKELETON: filled by its issue. */
@CapacitorPlugin(name = "PtwRuleNudge")
public class PtwRuleNudgePlugin extends Plugin {
    static void emit(org.json.JSONObject event) {}
}
