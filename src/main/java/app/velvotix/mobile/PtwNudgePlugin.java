package app.velvotix.mobile;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** SKELETON: filled by its issue. */
@CapacitorPlugin(name = "PtwNudge")
public class PtwNudgePlugin extends Plugin {
}
