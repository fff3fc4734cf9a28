/*
 * Reads Health Connect records over a trailing time window and turns them into flat JSON metric
 * points, then groups those points by the package that wrote them to describe each contributing
 * source. Every public read first goes through client(), which yields null unless the SDK is
 * available, so callers get empty results instead of errors. readMetrics pulls each record type
 * through the paging helper readAll. It sums some types per (local day, package) and emits the
 * others one point per reading, all through addMetric. discoverSources calls readMetrics again and
 * summarises its output, and no state is kept between calls.
 */
package ai.simba.app

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.reflect.KClass
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads recovery, training, sleep, body composition and activity metrics from
 * Health Connect, independent of which app or wearable wrote them.
 */
object HealthBridge {

    /**
     * Each entry is the permission string built from a record class. grantedPermissions returns
     * strings of the same form, so the two sets can be compared directly.
     */
    val PERMISSIONS: Set<String> = setOf(
        HealthPermission.getReadPermission(SleepSessionRecord::class),
        HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class),
        HealthPermission.getReadPermission(RestingHeartRateRecord::class),
        HealthPermission.getReadPermission(HeartRateRecord::class),
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(ExerciseSessionRecord::class),
        HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class),
        HealthPermission.getReadPermission(WeightRecord::class),
        HealthPermission.getReadPermission(BodyFatRecord::class),
        HealthPermission.getReadPermission(OxygenSaturationRecord::class),
        HealthPermission.getReadPermission(Vo2MaxRecord::class),
        HealthPermission.getReadPermission(HydrationRecord::class),
    )

    /**
     * Only the two listed statuses get their own label; every other status the SDK reports
     * collapses to "unavailable".
     */
    fun sdkStatus(ctx: Context): String = when (HealthConnectClient.getSdkStatus(ctx)) {
        HealthConnectClient.SDK_AVAILABLE -> "available"
        HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "update_required"
        else -> "unavailable"
    }

    /**
     * Returns null for the update-required status as well, not just when the provider is missing.
     */
    fun client(ctx: Context): HealthConnectClient? =
        if (HealthConnectClient.getSdkStatus(ctx) == HealthConnectClient.SDK_AVAILABLE)
            HealthConnectClient.getOrCreate(ctx) else null

    suspend fun grantedPermissions(ctx: Context): Set<String> {
        // An empty set here can mean either that nothing was granted or that Health Connect is
        // unusable; sdkStatus tells the two apart.
        val c = client(ctx) ?: return emptySet()
        return c.permissionController.getGrantedPermissions()
    }

    /**
     * Uses the device's current zone, so an instant at 23:30 UTC becomes the next date in a UTC+2
     * zone.
     */
    private fun dayOf(t: Instant): String =
        t.atZone(ZoneId.systemDefault()).toLocalDate().toString()   // YYYY-MM-DD

    /** Read the last [days] of supported metrics as JSON points. */
    suspend fun readMetrics(ctx: Context, days: Int): JSONArray {
        val out = JSONArray()
        // Without a client the result is an empty array, never an exception.
        val c = client(ctx) ?: return out
        val end = Instant.now()
        // The window is a rolling days × 24 hours ending now, not aligned to midnight; with days =
        // 14 it starts exactly 336 hours earlier.
        val start = end.minus(days.toLong(), ChronoUnit.DAYS)
        val range = TimeRangeFilter.between(start, end)

        // Each record kind is read in its own runCatching — a missing permission or
        // unsupported metric must not abort the whole sweep.

        // sleep (duration per wake day)
        runCatching {
            // accumulate durations per (wake day, source device)
            val perNight = HashMap<Pair<String, String>, Double>()
            for (s in c.readAll(SleepSessionRecord::class, range)) {
                // ChronoUnit.between truncates to whole minutes, so a session of 7 h 59 min 30 s
                // counts as 479.
                val mins = ChronoUnit.MINUTES.between(s.startTime, s.endTime).toDouble()
                // A night from 23:00 to 07:00 is credited to the date it ended on.
                val day = dayOf(s.endTime)                              // attribute to wake day
                val dev = s.metadata.dataOrigin.packageName
                // Sessions sharing a day and package are summed, e.g. a 30‑minute nap plus a
                // 420‑minute night gives 450. The same night logged by two apps yields two
                // separate points.
                perNight[day to dev] = (perNight[day to dev] ?: 0.0) + mins
            }
            // One point per (day, package) key, emitted in HashMap order, so points are not in
            // date order.
            for ((k, mins) in perNight) out.addMetric("sleep_minutes", mins, k.first, k.second, "min")
        }

        // HRV (rMSSD)
        runCatching {
            for (r in c.readAll(HeartRateVariabilityRmssdRecord::class, range))
                // No aggregation here: three readings on one day produce three points.
                out.addMetric("hrv_ms", r.heartRateVariabilityMillis, dayOf(r.time), r.metadata.dataOrigin.packageName, "ms")
        }

        // resting heart rate (per reading)
        runCatching {
            for (r in c.readAll(RestingHeartRateRecord::class, range))
                out.addMetric("resting_hr", r.beatsPerMinute.toDouble(), dayOf(r.time), r.metadata.dataOrigin.packageName, "bpm")
        }

        // steps (daily total per device)
        runCatching {
            val perDay = HashMap<Pair<String, String>, Double>()
            for (s in c.readAll(StepsRecord::class, range)) {
                // A record that spans midnight is counted entirely on the day it started.
                val day = dayOf(s.startTime); val dev = s.metadata.dataOrigin.packageName
                // The Long count is added into a Double sum, e.g. records of 4000 and 2500 steps
                // on one day give 6500.0.
                perDay[day to dev] = (perDay[day to dev] ?: 0.0) + s.count
            }
            for ((k, v) in perDay) out.addMetric("steps", v, k.first, k.second, "steps")
        }

        // training minutes (exercise sessions, daily total per device)
        runCatching {
            val perDay = HashMap<Pair<String, String>, Double>()
            for (s in c.readAll(ExerciseSessionRecord::class, range)) {
                // Same whole-minute truncation as sleep, but keyed by start day instead of end
                // day.
                val mins = ChronoUnit.MINUTES.between(s.startTime, s.endTime).toDouble()
                val day = dayOf(s.startTime); val dev = s.metadata.dataOrigin.packageName
                perDay[day to dev] = (perDay[day to dev] ?: 0.0) + mins
            }
            for ((k, v) in perDay) out.addMetric("training_minutes", v, k.first, k.second, "min")
        }

        // weight (per reading)
        runCatching {
            for (r in c.readAll(WeightRecord::class, range))
                out.addMetric("weight_kg", r.weight.inKilograms, dayOf(r.time), r.metadata.dataOrigin.packageName, "kg")
        }

        // body fat % (per reading)
        runCatching {
            for (r in c.readAll(BodyFatRecord::class, range))
                out.addMetric("body_fat_pct", r.percentage.value, dayOf(r.time), r.metadata.dataOrigin.packageName, "%")
        }

        // VO2max (per reading — fitness ceiling)
        runCatching {
            for (r in c.readAll(Vo2MaxRecord::class, range))
                out.addMetric("vo2max", r.vo2MillilitersPerMinuteKilogram, dayOf(r.time), r.metadata.dataOrigin.packageName, "ml/kg/min")
        }

        // SpO2 (per reading — blood O2 %)
        runCatching {
            for (r in c.readAll(OxygenSaturationRecord::class, range))
                out.addMetric("spo2_pct", r.percentage.value, dayOf(r.time), r.metadata.dataOrigin.packageName, "%")
        }

        // hydration (daily total ml)
        runCatching {
            val perDay = HashMap<Pair<String, String>, Double>()
            for (s in c.readAll(HydrationRecord::class, range)) {
                val day = dayOf(s.startTime); val dev = s.metadata.dataOrigin.packageName
                // Volumes are converted to millilitres before summing, so records entered in other
                // units add up consistently.
                perDay[day to dev] = (perDay[day to dev] ?: 0.0) + s.volume.inMilliliters
            }
            for ((k, v) in perDay) out.addMetric("water_ml", v, k.first, k.second, "ml")
        }

        // Point groups appear in the order of the blocks above; any block that failed simply
        // contributes nothing.
        return out
    }

    /** Every record of [type] in [range]: a response holds one page, and its token asks for the next. */
    private suspend fun <T : Record> HealthConnectClient.readAll(type: KClass<T>, range: TimeRangeFilter): List<T> {
        // Every page is kept in memory before returning. If any page request throws, the exception
        // escapes and the calling runCatching drops that whole record type, including pages
        // already read.
        val all = ArrayList<T>()
        var token: String? = null
        do {
            val page = readRecords(ReadRecordsRequest(type, range, pageToken = token))
            all += page.records
            // A null token marks the last page and ends the loop.
            token = page.pageToken
        } while (token != null)
        return all
    }

    /**
     * The unit key is omitted only when unit is null; every call in readMetrics passes a non-null
     * unit. The source is always the fixed string "health_connect".
     */
    private fun JSONArray.addMetric(metric: String, value: Double, day: String, dev: String, unit: String?) {
        put(JSONObject().apply {
            put("metric", metric); put("value", value); put("measuredOn", day)
            put("source", "health_connect"); put("device", dev)
            if (unit != null) put("unit", unit)
        })
    }

    /**
     * What is syncing into Health Connect — one entry per contributing
     * app/device, derived from the readable metrics over the last [days].
     */
    suspend fun discoverSources(ctx: Context, days: Int = 14): JSONArray {
        // Performs a full readMetrics sweep, so it costs as much as a metrics read over the same
        // window.
        val pts = readMetrics(ctx, days)
        val byDev = HashMap<String, MutableSet<String>>()   // device → metrics seen
        val counts = HashMap<String, Int>()
        for (i in 0 until pts.length()) {
            val p = pts.getJSONObject(i)
            // addMetric always writes a device key, so the "unknown" fallback only applies to
            // points that lack one.
            val dev = p.optString("device", "unknown")
            // The set keeps each metric name once per device however many points carry it.
            byDev.getOrPut(dev) { mutableSetOf() }.add(p.optString("metric"))
            // Counts emitted points, not raw records: seven days of aggregated steps count as 7
            // even if they came from hundreds of step records.
            counts[dev] = (counts[dev] ?: 0) + 1
        }
        val out = JSONArray()
        for ((dev, metrics) in byDev) {
            out.put(JSONObject().apply {
                put("device", dev)
                put("label", friendlyName(dev))
                put("kind", kindOf(dev))
                put("metrics", JSONArray(metrics.toList()))
                put("points", counts[dev] ?: 0)
            })
        }
        return out
    }

    /** Package → a human label. */
    private fun friendlyName(pkg: String): String = when {
        pkg.contains("samsung", true) -> "Samsung Health"
        pkg.contains("huawei", true) -> "Huawei Health"
        pkg.contains("honor", true) -> "Honor Health"
        pkg.contains("fitbit", true) -> "Fitbit"
        pkg.contains("garmin", true) -> "Garmin Connect"
        pkg.contains("ouraring", true) || pkg.contains("oura", true) -> "Oura"
        pkg.contains("whoop", true) -> "WHOOP"
        pkg.contains("xiaomi", true) || pkg.contains("mi.health", true) -> "Mi Fitness"
        pkg.contains("polar", true) -> "Polar"
        pkg.contains("withings", true) -> "Withings"
        pkg.contains("ihealth", true) -> "iHealth"
        pkg.contains("google.android.apps.fitness", true) -> "Google Fit"
        pkg.contains("deviceintegration", true) || pkg.contains("healthdata", true) -> "Health Connect"
        else -> pkg.substringAfterLast('.').replaceFirstChar { it.uppercase() }
    }

    /** Heuristic device kind. */
    private fun kindOf(pkg: String): String = when {
        // First match wins here too. Every package not matched below, including ones with their
        // own label above, is reported as "app".
        pkg.contains("oura", true) -> "ring"
        pkg.contains("whoop", true) -> "band"
        pkg.contains("withings", true) -> "scale"
        pkg.contains("garmin", true) || pkg.contains("polar", true) ||
            pkg.contains("fitbit", true) || pkg.contains("honor", true) ||
            pkg.contains("huawei", true) || pkg.contains("samsung", true) -> "watch"
        else -> "app"
    }
}
