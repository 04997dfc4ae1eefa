package app.velvotix.mobile;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON: filled by the wake-alarm issue. */
public class PtwWakeAlarmService extends Service {
    static volatile boolean ringing;
    @Override public IBinder onBind(Intent intent) { return null; }
}
