package app.velvotix.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.TimeZone;

import org.json.JSONArray;

/**
 * JS-мост к PtwWakeAlarmController. Весь статус считывается из PtwWakeAlarmStore.
 * {@code hour}/{@code minute} — время звонка, {@code days} — дни недели,
 * {@code leadMin} — разминочный зазор в минутах.
 */
@CapacitorPlugin(
    name = "PtwWakeAlarm",
    permissions = {
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class PtwWakeAlarmPlugin extends Plugin {

    /** Повторно взводит будильник из сохранённого состояния при загрузке плагина; ошибки игнорируются. */
    @Override
    public void load() {
        // Plugin load must never fail, so a failed rearm is dropped here and the next configure or
        // system broadcast rearms instead.
        try { PtwWakeAlarmController.rearm(getContext()); } catch (Exception ignored) {}
    }

    @PluginMethod
    public void configure(PluginCall call) {
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        PtwWakeAlarmStore store = new PtwWakeAlarmStore(getContext());
        int[] daysOpt = daysFrom(call.getData().optJSONArray("days"));
        // isNull is true for both an absent key and an explicit JSON null, so leaving skipDay out
        // clears any stored skip.
        String skipDay = call.getData().isNull("skipDay") ? null : call.getString("skipDay");
        // Если skipDay не передан, а сохранённый skipDay — сегодняшний день, сохраняем его.
        String calendarToday = WakeSchedule.ymd(System.currentTimeMillis(), TimeZone.getDefault());
        // The only exception is a stored skip for today, which survives a configure that omits
        // skipDay; a skip for any other day is dropped.
        if (skipDay == null && calendarToday.equals(store.skipDay())) {
            skipDay = calendarToday;
        }
        // Hour, minute, leadMin and the snooze settings fall back to stored values when the key is
        // missing or not a number, then get clamped; for example hour 25 becomes 23 and minute -5
        // becomes 0.
        store.saveConfig(
            enabled,
            clamp(intFrom(call, "hour", store.hour()), 0, 23),
            clamp(intFrom(call, "minute", store.minute()), 0, 59),
            daysOpt == null ? store.daysMask() : WakeSchedule.daysMask(daysOpt),
            clamp(intFrom(call, "leadMin", store.leadMin()), 0, 60),
            WakeSchedule.clampSnoozeMinutes(intFrom(call, "snoozeMin", store.snoozeMin())),
            WakeSchedule.clampMaxSnoozes(intFrom(call, "maxSnoozes", store.maxSnoozes())),
            WakeSchedule.cleanSoundId(call.getString("sound")),
            // Вибрация выключается только явным false.
            !Boolean.FALSE.equals(call.getBoolean("vibrate", true)),
            // true (дефолт) = звучать и в беззвучном режиме; выключается только явным false.
            !Boolean.FALSE.equals(call.getBoolean("keepAudible", true)),
            skipDay,
            WakeSchedule.weeklyToString(weeklyFrom(call.getData().optJSONArray("weekly")))
        );
        // Звуки по дням, нарастание громкости и шаблон вибрации.
        store.savePack(WakeSchedule.soundByDayToString(soundByDayFrom(call.getData().optJSONArray("soundByDay"))),
            clamp(intFrom(call, "rampStartPct", 20), 0, 100),
            clamp(intFrom(call, "rampSeconds", 30), 0, 600),
            clamp(intFrom(call, "maxVolumePct", 100), 10, 100),
            WakeSchedule.cleanVibePattern(call.getString("vibePattern")));
        // Rearm runs before the permission prompt, so the new config is armed whether or not
        // notifications are granted.
        PtwWakeAlarmController.rearm(getContext());
        if (enabled
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && getPermissionState("notifications") != PermissionState.GRANTED) {
            // The call is resolved later in afterPermission; the return keeps it from being
            // resolved twice.
            requestPermissionForAlias("notifications", call, "afterPermission");
            return;
        }
        call.resolve(statusJson());
    }

    // Resolves with status whatever the user chose; JS reads notificationsGranted to see the
    // result.
    @PermissionCallback
    private void afterPermission(PluginCall call) {
        call.resolve(statusJson());
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(statusJson());
    }

    @PluginMethod
    public void snooze(PluginCall call) {
        boolean snoozed = PtwWakeAlarmController.snooze(getContext());
        JSObject body = statusJson();
        body.put("snoozed", snoozed);
        call.resolve(body);
    }

    @PluginMethod
    public void dismiss(PluginCall call) {
        PtwWakeAlarmController.dismiss(getContext());
        call.resolve(statusJson());
    }

    /**
     * Пробный звонок через {@code seconds} с разминочным зазором {@code leadSeconds}.
     * Запускается только если разрешены точные будильники; в любом случае возвращает статус.
     */
    @PluginMethod
    public void test(PluginCall call) {
        // When exact alarms are not allowed the test is skipped with no error, so the caller must
        // check exactAlarmAllowed in the returned status.
        if (exactAlarmAllowed(getContext())) {
            PtwWakeAlarmController.test(getContext(),
                intFrom(call, "seconds", 60), intFrom(call, "leadSeconds", 30));
        }
        call.resolve(statusJson());
    }

    /** Останавливает сервис звонка. */
    @PluginMethod
    public void stopAlarmSound(PluginCall call) {
        PtwWakeAlarmController.stopService(getContext());
        call.resolve();
    }

    /**
     * Взводит звонок на {@code atMillis}. Время должно быть в будущем, иначе вызов отклоняется.
     */
    @PluginMethod
    public void schedule(PluginCall call) {
        Object atRaw = call.getData().opt("atMillis");
        // Any JSON number is accepted; a string, boolean or missing value leaves atMillis null and
        // the call is rejected.
        Long atMillis = (atRaw instanceof Number) ? ((Number) atRaw).longValue() : null;
        if (atMillis == null || atMillis <= System.currentTimeMillis()) {
            call.reject("atMillis must be a future timestamp (ms)");
            return;
        }
        PtwWakeAlarmController.armRing(getContext(), atMillis);
        call.resolve(statusJson());
    }

    /** Снимает все взведённые будильники. */
    @PluginMethod
    public void cancel(PluginCall call) {
        PtwWakeAlarmController.disarmAll(getContext());
        call.resolve();
    }

    /**
     * {@code keepOn} включает или снимает FLAG_KEEP_SCREEN_ON на окне Activity;
     * {@code brightness} (от -1 до 1) задаёт {@code screenBrightness} окна (отрицательное или
     * отсутствующее = яркость по умолчанию). Окно меняется через runOnUiThread.
     */
    @PluginMethod
    public void setScreen(PluginCall call) {
        final boolean keepOn = Boolean.TRUE.equals(call.getBoolean("keepOn", false));
        Double bright = call.getDouble("brightness");
        // When getDouble yields null, fall back to any JSON Number so an integer value such as 1
        // is still read.
        if (bright == null) {
            Object raw = call.getData().opt("brightness");
            if (raw instanceof Number) bright = ((Number) raw).doubleValue();
        }
        // Clamped to [-1, 1]; for example 1.5 becomes 1 and -3 becomes -1.
        final float brightness = bright == null ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            : (float) Math.max(-1d, Math.min(1d, bright.doubleValue()));
        final Activity activity = getActivity();
        // With no Activity there is no window to change, so the call resolves without effect.
        if (activity == null) { call.resolve(); return; }
        // Window attributes must be changed on the UI thread; the call resolves before this runs,
        // and failures here are not reported.
        activity.runOnUiThread(() -> {
            try {
                Window win = activity.getWindow();
                if (keepOn) win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                WindowManager.LayoutParams lp = win.getAttributes();
                // Any negative value returns control to the system; 0 is raised to 0.01.
                lp.screenBrightness = brightness < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                    : Math.max(0.01f, brightness);
                win.setAttributes(lp);
            } catch (Exception ignored) {}
        });
        call.resolve();
    }

    /**
     * Все значения берутся из стора и системных сервисов.
     */
    private JSObject statusJson() {
        Context ctx = getContext();
        PtwWakeAlarmStore store = new PtwWakeAlarmStore(ctx);
        long now = System.currentTimeMillis();
        long atMillis = store.scheduledAt();
        boolean exactAllowed = exactAlarmAllowed(ctx);
        // Без сохранённого конфига будильник считается включённым, если звонок запланирован на будущее.
        boolean enabled = store.configured() ? store.enabled() : atMillis > now;
        JSObject o = new JSObject();
        o.put("enabled", enabled);
        // «Запланировано» = включён, время в будущем и точные будильники разрешены.
        o.put("scheduled", enabled && atMillis > now && exactAllowed);
        o.put("atMillis", atMillis);
        o.put("sunriseAt", store.sunriseAt());
        // sessionRingAt отдаётся, пока звонок звучит или сессия жива; иначе 0.
        boolean ringing = PtwWakeAlarmService.ringing;
        long sessionRingAt = store.sessionRingAt();
        o.put("ringing", ringing);
        // A stale sessionRingAt is reported as 0 once the session is no longer live and nothing is
        // ringing.
        o.put("sessionRingAt", (ringing || WakeSchedule.sessionLive(sessionRingAt, now)) ? sessionRingAt : 0L);
        o.put("snoozeUntil", store.snoozeUntil());
        o.put("snoozeCount", store.snoozeCount()); // снузы в этой сессии
        o.put("maxSnoozes", store.maxSnoozes()); // лимит снузов
        // Недельное расписание — только если оно сохранено.
        int[] weekly = store.weekly();
        if (weekly != null) {
            JSONArray arr = new JSONArray();
            for (int v : weekly) arr.put(v);
            o.put("weekly", arr);
        }
        o.put("lastDismissedAt", store.lastDismissedAt());
        // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so it counts as granted.
        o.put("notificationsGranted", getPermissionState("notifications") == PermissionState.GRANTED
            || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU);
        o.put("fullScreenIntentAllowed", fullScreenIntentAllowed(ctx));
        o.put("exactAlarmAllowed", exactAllowed);
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // The key is left out when the service is missing or the query throws.
            if (pm != null) o.put("batteryUnrestricted", pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
        } catch (Exception ignored) { /* по возможности */ }
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                o.put("alarmVolume", am.getStreamVolume(AudioManager.STREAM_ALARM));
                o.put("alarmVolumeMax", am.getStreamMaxVolume(AudioManager.STREAM_ALARM));
            }
        } catch (Exception ignored) { /* по возможности */ }
        // null = неизвестно, тогда ключ не отдаётся.
        Boolean dndBlocks = dndBlocksAlarms(ctx);
        if (dndBlocks != null) o.put("dndBlocksAlarms", dndBlocks);
        return o;
    }

    /**
     * Глушит ли текущий режим «Не беспокоить» будильники: да при полной тишине и при режиме
     * приоритета без категории будильников (API 28+). {@code null}, если определить не удалось.
     */
    static Boolean dndBlocksAlarms(Context ctx) {
        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm == null) return null;
            int filter = nm.getCurrentInterruptionFilter();
            // INTERRUPTION_FILTER_ALARMS and ALL fall through to false, because they let alarms
            // through.
            if (filter == NotificationManager.INTERRUPTION_FILTER_NONE) return true; // TOTAL_SILENCE
            // Policy.priorityCategories is only checked from API 28; on older versions priority
            // mode reports false.
            if (filter == NotificationManager.INTERRUPTION_FILTER_PRIORITY && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                NotificationManager.Policy policy = nm.getNotificationPolicy();
                return policy != null && (policy.priorityCategories
                    & NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS) == 0;
            }
            return false;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Разрешены ли полноэкранные уведомления. До API 34 — всегда true; при ошибке тоже true.
     */
    static boolean fullScreenIntentAllowed(Context ctx) {
        // On error this reports true, while exactAlarmAllowed reports false on error.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            return nm != null && nm.canUseFullScreenIntent();
        } catch (Exception e) { return true; }
    }

    /**
     * Разрешены ли точные будильники. До API 31 — всегда true; при ошибке false.
     */
    static boolean exactAlarmAllowed(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            return am != null && am.canScheduleExactAlarms();
        } catch (Exception e) { return false; }
    }

    /** Взводит звонок на заданное время. */
    static boolean arm(Context ctx, long atMillis) {
        // Returns the controller's result unchanged.
        return PtwWakeAlarmController.armRing(ctx, atMillis);
    }

    /** Открывает настройки полноэкранных уведомлений приложения (API 34+),
     *  ниже 34 — настройки уведомлений приложения. */
    @PluginMethod
    public void openFullScreenIntentSettings(PluginCall call) {
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + getContext().getPackageName()));
            } else {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            }
            // NEW_TASK is needed because the plugin context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Exception ignored) {}
        call.resolve();
    }

    /** Открывает страницу «Будильники и напоминания» приложения (API 31+); ниже 31 ничего не делает. */
    @PluginMethod
    public void openExactAlarmSettings(PluginCall call) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + getContext().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        } catch (Exception ignored) {}
        call.resolve();
    }

    /** Открывает список оптимизации батареи; если не получилось — страницу сведений о приложении. */
    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        Context ctx = getContext();
        try {
            // Some devices have no handler for this screen; the app details page is the fallback.
            ctx.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            try {
                ctx.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + ctx.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) {}
        }
        call.resolve();
    }

    private static int intFrom(PluginCall call, String key, int fallback) {
        Object raw = call.getData().opt(key);
        // Strings such as "7" are ignored in favour of the fallback, and fractions are truncated,
        // so 7.9 becomes 7.
        return raw instanceof Number ? ((Number) raw).intValue() : fallback;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** Звуки по дням: массив ровно из 7 строк, иначе null. */
    private static String[] soundByDayFrom(JSONArray arr) {
        if (arr == null || arr.length() != 7) return null;
        String[] out = new String[7];
        // A missing or null entry becomes an empty string, so a length of 7 is the only shape
        // check.
        for (int i = 0; i < 7; i++) out[i] = arr.optString(i, "");
        return out;
    }

    /** Недельное расписание: ровно 7 чисел, прошедших {@code validWeekly}, иначе null. */
    private static int[] weeklyFrom(JSONArray arr) {
        if (arr == null || arr.length() != 7) return null;
        int[] out = new int[7];
        for (int i = 0; i < 7; i++) {
            Object v = arr.opt(i);
            // A single non-number entry rejects the whole array, so the stored weekly schedule is
            // left unchanged.
            if (!(v instanceof Number)) return null;
            out[i] = ((Number) v).intValue();
        }
        return WakeSchedule.validWeekly(out) ? out : null;
    }

    private static int[] daysFrom(JSONArray arr) {
        if (arr == null) return null;
        int[] out = new int[arr.length()];
        // Non-integer entries become -1. An empty array still returns an empty result, not null,
        // so [] replaces the stored day mask.
        for (int i = 0; i < arr.length(); i++) out[i] = arr.optInt(i, -1);
        return out;
    }
}
