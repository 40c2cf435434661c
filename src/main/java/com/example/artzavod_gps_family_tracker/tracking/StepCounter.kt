/*
 * Turns the cumulative step-counter sensor into step counts between calls. Once ensureRegistered
 * succeeds, batched sensor events overwrite the latest total. takeStepsSinceLast compares that
 * total with the one saved in shared preferences on the previous call, then saves the new total
 * and boot count as the next baseline. A reboot, detected by a changed boot count or a falling
 * total, restarts the count from zero.
 */
package com.example.artzavod_gps_family_tracker.tracking

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.provider.Settings

class StepCounter(context: Context) : SensorEventListener {
    private val appContext = context.applicationContext
    private val sensorManager = appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)

    @Volatile private var latestTotal: Long? = null
    /**
     * Set from registerListener's result, so a failed registration is tried again on the next
     * ensureRegistered call.
     */
    private var registered = false

    fun ensureRegistered() {
        if (registered || sensor == null) return
        // Without the activity permission no registration happens, latestTotal stays null and
        // takeStepsSinceLast keeps returning null.
        if (!MotionActivity.hasPermission(appContext)) return
        // Batched delivery with a maximum report latency of BATCH_LATENCY_US.
        registered = sensorManager.registerListener(
            this,
            sensor,
            SensorManager.SENSOR_DELAY_NORMAL,
            BATCH_LATENCY_US,
        )
    }

    fun unregister() {
        if (registered) sensorManager.unregisterListener(this)
        registered = false
    }

    override fun onSensorChanged(event: SensorEvent) {
        // The sensor reports a cumulative total, so only the most recent value matters.
        latestTotal = event.values[0].toLong()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    // Returns null when no baseline exists yet or the most recent read is unavailable.
    fun takeStepsSinceLast(): Int? {
        val total = latestTotal ?: return null
        val bootCount = Settings.Global.getInt(appContext.contentResolver, Settings.Global.BOOT_COUNT, -1)
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val hadBaseline = prefs.contains(KEY_TOTAL)
        val lastTotal = prefs.getLong(KEY_TOTAL, 0L)
        val lastBoot = prefs.getInt(KEY_BOOT_COUNT, -1)

        // The baseline is written before any early return, so the first call only seeds it and
        // every later call consumes the steps it reports.
        prefs.edit()
            .putLong(KEY_TOTAL, total)
            .putInt(KEY_BOOT_COUNT, bootCount)
            .apply()

        if (!hadBaseline) return null
        // bootCount == -1 means the boot count is unavailable; in that case a reboot
        // can only be detected by the total itself decreasing. After a reboot the
        // current total is the delta.
        val rebooted = (bootCount != -1 && bootCount != lastBoot) || total < lastTotal
        // Example: a stored 1000 and a current 1250 on the same boot give 250, while a current 40
        // after a reboot gives 40.
        val delta = if (rebooted) total else (total - lastTotal)
        // Capped so a very large delta converts to Int.MAX_VALUE rather than wrapping to a
        // negative number.
        return delta.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    private companion object {
        const val PREFS_NAME = "step_counter"
        const val KEY_TOTAL = "last_total"
        const val KEY_BOOT_COUNT = "last_boot_count"

        // Maximum report latency of 30 s, cheaper than per-step wakeups.
        const val BATCH_LATENCY_US = 30_000_000
    }
}
