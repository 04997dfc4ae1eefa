package app.velvotix.mobile;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** SKELETON: filled by its issue. */
@CapacitorPlugin(name = "PtwNotifyBrief")
public class PtwNotifyBriefPlugin extends Plugin {
}
