package app.velvotix.mobile;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON: filled by the nudge issue. */
public class PtwNudgeService extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }
}
