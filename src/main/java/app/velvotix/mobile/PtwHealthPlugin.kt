package app.velvotix.mobile

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Read-only Health Connect bridge, exposed to the WebView as the `PtwHealth`
 * plugin. Every read checks that Health Connect is available first.
 */
@CapacitorPlugin(name = "PtwHealth")
class PtwHealthPlugin : Plugin() {

    /** Plugin-owned scope so in-flight reads are cancelled on teardown. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun handleOnDestroy() {
        super.handleOnDestroy()
        scope.cancel()
    }

    private fun clientOrNull(): HealthConnectClient? =
        if (HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE)
            HealthConnectClient.getOrCreate(context) else null

    /** Rejects the call for a failed read: denied permission vs. any other failure.
     *  Rethrows cancellation. */
    private fun reject(call: PluginCall, e: Exception, what: String) {
        // The coroutine CancellationException is this same java.util.concurrent type, so a read
        // cancelled by handleOnDestroy is rethrown and ends the coroutine instead of rejecting the
        // call as a failed read.
        if (e is CancellationException) throw e
        val code = if (e is SecurityException) "permission-denied" else "read-failed"
        call.reject(e.message ?: "Health Connect $what failed", code, e)
    }

    /** Availability + the device's read grants. Safe to call before permissions exist. */
    @PluginMethod
    fun status(call: PluginCall) {
        val sdk = HealthConnectClient.getSdkStatus(context)
        // Report the zone the step reads use, so JS tags the same calendar day.
        val out = JSObject().apply {
            put("available", sdk == HealthConnectClient.SDK_AVAILABLE)
            put("sdkStatus", sdk)
            put("zone", ZoneId.systemDefault().id)
        }
        // Without Health Connect the call resolves with only available, sdkStatus and zone; the
        // granted and backgroundReadAvailable keys are then absent, not false.
        val client = clientOrNull() ?: return call.resolve(out)
        scope.launch {
            try {
                val granted = client.permissionController.getGrantedPermissions()
                out.put("granted", JSObject().apply {
                    // One boolean per READ_PERMS key, in list order, so JS sees an explicit false
                    // for every permission not granted.
                    for ((key, perm) in READ_PERMS) put(key, perm in granted)
                })
                out.put("backgroundReadAvailable",
                    client.features.getFeatureStatus(
                        HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND
                    ) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE)
                call.resolve(out)
            } catch (e: Exception) {
                reject(call, e, "status")
            }
        }
    }

    /**
     * Today's step count (aggregated) plus the contributing app packages, the
     * calendar-day window and the zone it used, so JS writes the entry for the
     * right day.
     */
    @PluginMethod
    fun stepsToday(call: PluginCall) {
        val client = clientOrNull() ?: return phoneOnlySteps(call)
        // The zone is read once so the window, the reported zone and the from/to strings all
        // agree; at 14:30 local the window is 00:00 to 14:30 of that day.
        val zone = ZoneId.systemDefault()
        val end = LocalDateTime.now(zone)
        val start = LocalDate.now(zone).atStartOfDay()
        // Per-source breakdown needs a paged record read; on unless `sources` is false.
        val wantSources = call.getBoolean("sources") ?: true
        scope.launch {
            try {
                val filter = TimeRangeFilter.between(start, end)
                val res = client.aggregate(
                    AggregateRequest(setOf(StepsRecord.COUNT_TOTAL), filter)
                )
                // The aggregate has no value when there are no step records in the window; that
                // reports as 0.
                val total = res[StepsRecord.COUNT_TOTAL] ?: 0L
                val out = JSObject().apply {
                    put("total", total)
                    put("from", start.toString())
                    put("to", end.toString())
                    put("zone", zone.id)
                    put("readAt", Instant.now().toString())
                    put("origins", originsArray(res.dataOrigins))
                }
                if (wantSources) {
                    // Per-app sums from the raw records; these can exceed the
                    // aggregated total, so the raw sum and record counts are reported too.
                    val perPkg = linkedMapOf<String, LongArray>() // [steps, records]
                    var pages = 0
                    var pageToken: String? = null
                    do {
                        val page = client.readRecords(
                            ReadRecordsRequest(
                                StepsRecord::class,
                                filter,
                                pageSize = 1000,
                                pageToken = pageToken
                            )
                        )
                        for (rec in page.records) {
                            // Records are grouped by origin package, with slot 0 summing steps and
                            // slot 1 counting records.
                            val acc = perPkg.getOrPut(rec.metadata.dataOrigin.packageName) { LongArray(2) }
                            acc[0] += rec.count
                            acc[1] += 1
                        }
                        pageToken = page.pageToken
                        pages++
                    } while (!pageToken.isNullOrEmpty() && pages < 50)
                    val sources = JSArray()
                    var rawSum = 0L
                    var records = 0L
                    // The sort is stable, so packages with equal step counts keep the order in
                    // which they were first seen.
                    for ((pkg, acc) in perPkg.entries.sortedByDescending { it.value[0] }) {
                        rawSum += acc[0]
                        records += acc[1]
                        sources.put(JSObject().apply {
                            put("package", pkg)
                            put("label", appLabel(pkg))
                            put("steps", acc[0])
                            put("records", acc[1])
                        })
                    }
                    out.put("sources", sources)
                    out.put("rawSum", rawSum)
                    out.put("records", records)
                    // Reaching 50 pages means the read may be partial.
                    out.put("pages", pages)
                }
                // Blend the phone's own step sensor in (off the main thread).
                // sampleBlocking blocks, so it runs on IO; the scope itself runs on the main
                // thread.
                val sensorSteps = withContext(Dispatchers.IO) {
                    PtwStepCounter.sampleBlocking(context, 1500)
                }
                mergePhoneSensor(out, total, sensorSteps)
                // Offer phone counting when Health Connect read no steps today.
                if (total == 0L) maybeAskPhoneSteps()
                call.resolve(out)
            } catch (e: Exception) {
                reject(call, e, "steps read")
            }
        }
    }

    /**
     * Blend the phone's own step sensor into a steps payload. The sensor figure is
     * always exposed under `phoneSensor`; a positive phone count is added as a
     * "Phone sensor" source ranked by size, and when it is higher than Health
     * Connect's total it becomes the total.
     */
    private fun mergePhoneSensor(out: JSObject, hcTotal: Long, phoneTotal: Long) {
        // Starts as health_connect on every path, including the phone-only one; only a strictly
        // higher phone count replaces it.
        out.put("totalSource", "health_connect")
        val phone = JSObject().apply {
            put("available", PtwStepCounter.hasSensor(context))
            put("permitted", PtwStepCounter.permitted(context))
            // A negative sample falls back to today's stored count.
            put("steps", if (phoneTotal >= 0) phoneTotal
                else PtwStepCounter.today(context))
        }
        out.put("phoneSensor", phone)
        // A zero or negative sample leaves sources, total and origins untouched; phoneSensor is
        // still reported.
        if (phoneTotal <= 0L) return // sensor silent/denied: Health Connect alone
        // "Phone sensor" source line, inserted at its rank by step count.
        val phoneSrc = JSObject().apply {
            put("package", PHONE_SENSOR)
            put("label", "Phone sensor")
            put("steps", phoneTotal)
            put("records", 0)
        }
        val existing = out.optJSONArray("sources") ?: JSArray()
        val merged = JSArray()
        var inserted = false
        for (i in 0 until existing.length()) {
            // Entries that are not objects are skipped and so dropped from the merged list.
            val s = existing.optJSONObject(i) ?: continue
            // The phone line goes before the first source it equals or beats, so ties rank the
            // phone first; sources 5000 and 3000 with a phone count of 3000 give 5000, phone,
            // 3000. A source without "steps" ranks as 0.
            if (!inserted && phoneTotal >= s.optLong("steps", 0)) {
                merged.put(phoneSrc); inserted = true
            }
            merged.put(s)
        }
        // Reached when the phone count is below every source or the list is empty; the phone line
        // then goes last.
        if (!inserted) merged.put(phoneSrc)
        out.put("sources", merged)
        // Equal counts keep Health Connect as the total. The sources list keeps the Health Connect
        // entries either way; only origins is replaced.
        if (phoneTotal > hcTotal) {
            // The phone counted more: it becomes the total and the only origin.
            out.put("total", phoneTotal)
            out.put("totalSource", PHONE_SENSOR)
            out.put("origins", JSArray().put(JSObject().apply {
                put("package", PHONE_SENSOR)
                put("label", "Phone sensor")
            }))
        }
    }

    /** Health-Connect-free path: a permitted phone sensor is read alone. Anything
     *  else rejects as "not available". */
    private fun phoneOnlySteps(call: PluginCall) {
        if (!PtwStepCounter.hasSensor(context) || !PtwStepCounter.permitted(context)) {
            // The dialog is only considered when a sensor exists; the call rejects either way.
            if (PtwStepCounter.hasSensor(context)) maybeAskPhoneSteps()
            return call.reject("Health Connect is not available", "unavailable")
        }
        scope.launch {
            val phone = withContext(Dispatchers.IO) {
                PtwStepCounter.sampleBlocking(context, 1500)
            }
            val out = JSObject().apply {
                put("total", 0L)
                put("origins", JSArray())
                put("sources", JSArray())
                put("readAt", Instant.now().toString())
                put("zone", ZoneId.systemDefault().id)
                put("healthConnect", false)
            }
            // Health Connect counts as zero here, so any positive phone sample becomes the total
            // and the only origin.
            mergePhoneSensor(out, 0, phone)
            call.resolve(out)
        }
    }

    /** The phone's own step sensor reading, with its permission and asked state. */
    @PluginMethod
    fun phoneSteps(call: PluginCall) {
        scope.launch {
            val steps = withContext(Dispatchers.IO) {
                PtwStepCounter.sampleBlocking(context, 1500)
            }
            call.resolve(JSObject().apply {
                put("available", PtwStepCounter.hasSensor(context))
                put("permitted", PtwStepCounter.permitted(context))
                // Same fallback as mergePhoneSensor: a negative sample reports today's stored
                // count.
                put("steps", if (steps >= 0) steps else PtwStepCounter.today(context))
                put("asked", PtwStepCounter.prefs(context).getBoolean("asked", false))
            })
        }
    }

    /** Shows the phone-counting dialog even if it was asked before; resolves
     *  `shown` and `permitted`. */
    @PluginMethod
    fun requestPhoneSteps(call: PluginCall) {
        // force only skips the "asked" check; shown is still false below Android 10, without a
        // step sensor, when already permitted, or with no host activity.
        val shown = askPhoneSteps(force = true)
        call.resolve(JSObject().put("shown", shown)
            .put("permitted", PtwStepCounter.permitted(context)))
    }

    private fun maybeAskPhoneSteps() {
        askPhoneSteps(force = false)
    }

    /**
     * Explains phone step counting before the ACTIVITY_RECOGNITION prompt. Only on
     * Android 10+, with a step sensor and no grant yet; shown once unless forced.
     * Returns whether the dialog was scheduled.
     */
    private fun askPhoneSteps(force: Boolean): Boolean {
        // ACTIVITY_RECOGNITION is a runtime permission only from Android 10, so earlier versions
        // get no dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        if (!PtwStepCounter.hasSensor(context) || PtwStepCounter.permitted(context)) return false
        val prefs = PtwStepCounter.prefs(context)
        if (!force && prefs.getBoolean("asked", false)) return false
        val hostActivity = activity ?: return false
        // The flag is stored before the dialog is posted, so a dialog skipped because the activity
        // is finishing, or dismissed with "Not now", still counts as asked.
        prefs.edit().putBoolean("asked", true).apply()
        hostActivity.runOnUiThread {
            // Showing a dialog on a finishing activity can throw, so it is dropped; the caller has
            // already been told true.
            if (hostActivity.isFinishing) return@runOnUiThread
            AlertDialog.Builder(hostActivity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Count steps with your phone?")
                .setMessage(
                    "Health Connect has no steps for today, so Plan To Win can count them " +
                    "with your phone's own step sensor instead. Android will ask you once to " +
                    "allow Physical activity. Only the day's total is used, like your other " +
                    "step sources, and you can turn it off any time in your phone's settings."
                )
                .setPositiveButton("Continue") { _, _ ->
                    ActivityCompat.requestPermissions(
                        hostActivity, arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), 7301
                    )
                }
                .setNegativeButton("Not now", null)
                .show()
        }
        return true
    }

    /**
     * Heart-rate readings:
     *  - `latest`: the most recent HeartRateRecord sample in the last 24 h, with its
     *    time, contributing app and label;
     *  - `today`: min/avg/max and sample count across the calendar day;
     *  - `resting`: the newest RestingHeartRateRecord in the last 36 h, read only when
     *    its permission is granted (`restingGranted`);
     *  - `origins`: contributing apps of today's aggregate.
     */
    @PluginMethod
    fun heartRate(call: PluginCall) {
        val client = clientOrNull() ?: return call.reject("Health Connect is not available", "unavailable")
        val zone = ZoneId.systemDefault()
        scope.launch {
            try {
                val restingPerm = HealthPermission.getReadPermission(RestingHeartRateRecord::class)
                val grants = client.permissionController.getGrantedPermissions()

                val now = Instant.now()
                // `latest`: newest sample in the last 24 h, ignoring samples after now.
                var latestSample: HeartRateRecord.Sample? = null
                var latestApp: String? = null
                val dayWindow = TimeRangeFilter.between(now.minus(Duration.ofHours(24)), now)
                // Only one page is read: the 50 newest records, and the newest sample among them.
                val dayPage = client.readRecords(
                    ReadRecordsRequest(HeartRateRecord::class, dayWindow, ascendingOrder = false, pageSize = 50)
                )
                for (rec in dayPage.records) {
                    for (s in rec.samples) {
                        // Samples stamped later than now are skipped so they cannot become
                        // `latest`.
                        if (s.time.isAfter(now)) continue
                        // A strict comparison keeps the first sample found when two share a
                        // timestamp.
                        if (latestSample == null || s.time.isAfter(latestSample.time)) {
                            latestSample = s
                            latestApp = rec.metadata.dataOrigin.packageName
                        }
                    }
                }
                val latest = latestSample?.let {
                    JSObject().apply {
                        put("bpm", it.beatsPerMinute)
                        put("at", it.time.toString())
                        put("source", latestApp)
                        put("label", appLabel(latestApp.orEmpty()))
                    }
                }

                // `today`: min/avg/max over the calendar day from aggregate.
                val todayWindow = TimeRangeFilter.between(
                    LocalDate.now(zone).atStartOfDay(), LocalDateTime.now(zone))
                val res = client.aggregate(AggregateRequest(setOf(
                    HeartRateRecord.BPM_AVG, HeartRateRecord.BPM_MIN,
                    HeartRateRecord.BPM_MAX, HeartRateRecord.MEASUREMENTS_COUNT), todayWindow))
                val count = res[HeartRateRecord.MEASUREMENTS_COUNT] ?: 0L
                // With no measurements today the whole `today` object is null rather than zeros.
                val today = if (count > 0) JSObject().apply {
                    put("avg", res[HeartRateRecord.BPM_AVG])
                    put("min", res[HeartRateRecord.BPM_MIN])
                    put("max", res[HeartRateRecord.BPM_MAX])
                    put("count", count)
                } else null

                // `resting`: latest RestingHeartRateRecord from the last 36 h.
                val restingGranted = restingPerm in grants
                // Without the resting permission no read is attempted; restingGranted lets JS tell
                // "not granted" from "no data".
                val resting = if (restingGranted) {
                    val win = TimeRangeFilter.between(now.minus(Duration.ofHours(36)), now)
                    // Newest record by time.
                    client.readRecords(ReadRecordsRequest(
                        RestingHeartRateRecord::class, win, ascendingOrder = false, pageSize = 5))
                        .records.maxByOrNull { it.time }?.let { rec ->
                            JSObject().apply {
                                put("bpm", rec.beatsPerMinute)
                                put("at", rec.time.toString())
                                put("label", appLabel(rec.metadata.dataOrigin.packageName))
                            }
                        }
                } else null

                call.resolve(JSObject().apply {
                    put("latest", latest)
                    put("today", today)
                    put("restingGranted", restingGranted)
                    put("resting", resting)
                    put("origins", originsArray(res.dataOrigins))
                })
            } catch (e: Exception) {
                reject(call, e, "heart rate read")
            }
        }
    }

    /**
     * Deep-link into Health Connect's permission screen so the user can grant/revoke.
     * On Android 14+ this is the per-app page; otherwise, or if that fails, the HC
     * settings activity.
     */
    @PluginMethod
    fun openPermissions(call: PluginCall) {
        val targets = ArrayList<Intent>()
        // API 34 is Android 14. Targets are tried in order; the first one that starts without
        // throwing resolves with its action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            targets.add(Intent("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS")
                .putExtra(Intent.EXTRA_PACKAGE_NAME, context.packageName))
        }
        targets.add(Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS))
        for (intent in targets) {
            try {
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return call.resolve(JSObject().put("opened", intent.action))
            } catch (_: Exception) { /* try the next best screen */ }
        }
        call.reject("Could not open Health Connect", "unavailable")
    }

    /**
     * Open Health Connect's data screen so the user can inspect or delete shared
     * health data. On Android 14+ that's the manage-data activity; otherwise, or if
     * that fails, the Health Connect settings activity.
     */
    @PluginMethod
    fun openData(call: PluginCall) {
        val targets = ArrayList<Intent>()
        // API 34 is Android 14; the settings action below is the fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            targets.add(Intent("android.health.connect.action.MANAGE_HEALTH_DATA"))
        }
        targets.add(Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS))
        for (intent in targets) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return call.resolve(JSObject().put("opened", intent.action))
            } catch (_: Exception) { /* try the next best screen */ }
        }
        call.reject("Could not open Health Connect", "unavailable")
    }

    // ---- helpers ----------------------------------------------------------------

    /** De-duplicated origin list ({package,label}) for provenance in JS. */
    private fun originsArray(
        origins: Set<DataOrigin>,
    ): JSArray {
        val arr = JSArray()
        // Mapping to package names and then distinct leaves one entry per package.
        for (pkg in origins.map { it.packageName }.distinct()) {
            arr.put(JSObject().apply {
                put("package", pkg)
                put("label", appLabel(pkg))
            })
        }
        return arr
    }

    /** Friendly source name. Resolution order: static map → this app's own name →
     *  installed application label → bare package name. */
    private fun appLabel(pkg: String): String {
        // An empty package gives an empty label without a PackageManager lookup.
        if (pkg.isEmpty()) return ""
        KNOWN_SOURCES[pkg]?.let { return it }
        // Checked after the map, so a KNOWN_SOURCES entry for this package would win.
        if (pkg == context.packageName) return "Plan To Win"
        return try {
            val pm = context.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
        } catch (_: Exception) { pkg }
    }

    companion object {
        // JS-facing grant key → Health Connect read permission.
        val READ_PERMS = listOf(
            "steps" to HealthPermission.getReadPermission(StepsRecord::class),
            "heartRate" to HealthPermission.getReadPermission(HeartRateRecord::class),
            "restingHeartRate" to
                HealthPermission.getReadPermission(RestingHeartRateRecord::class),
            "sleep" to "android.permission.health.READ_SLEEP",
            "calories" to "android.permission.health.READ_ACTIVE_CALORIES_BURNED",
            "weight" to "android.permission.health.READ_WEIGHT",
            "background" to "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND",
        )

        // Package → friendly name. Sources not listed here fall back to the installed
        // app's own label and then the bare package name.
        private val KNOWN_SOURCES = mapOf(
            "android" to "Phone",
            "com.samsung.android.wear.shealth" to "Galaxy Watch",
            "com.sec.android.app.shealth" to "Samsung Health",
            "com.google.android.apps.fitness" to "Google Fit",
            "com.google.android.apps.healthdata" to "Health Connect",
            "com.google.android.healthconnect.controller" to "Health Connect",
            "com.fitbit.FitbitMobile" to "Fitbit",
            "com.garmin.android.apps.connectmobile" to "Garmin Connect",
            "com.ouraring.oura" to "Oura",
            "com.whoop.android" to "WHOOP",
            "com.huawei.health" to "Huawei Health",
            "com.mi.health" to "Mi Fitness",
            "com.xiaomi.wearable" to "Mi Fitness",
            "com.withings.wiscale2" to "Withings",
            "com.strava" to "Strava",
            "com.google.android.apps.wear.companion" to "Pixel Watch",
        )

        /** JS-facing key for the on-device phone sensor contribution. */
        const val PHONE_SENSOR = "phone_sensor"
    }
}
