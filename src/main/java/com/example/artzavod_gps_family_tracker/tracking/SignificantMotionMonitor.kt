/*
 * Wraps the significant-motion trigger sensor: arm requests a one-shot trigger, each firing calls
 * onMotion and then arms again, and stop cancels the pending trigger. On devices without this
 * sensor both calls return without doing anything.
 */
package com.example.artzavod_gps_family_tracker.tracking

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener

/**
 * Listens for [Sensor.TYPE_SIGNIFICANT_MOTION], a one-shot trigger sensor, and calls
 * [onMotion] each time it fires.
 *
 * The sensor auto-cancels after firing, so the listener re-arms itself; [stop] cancels it.
 */
class SignificantMotionMonitor(
    context: Context,
    private val onMotion: () -> Unit,
) {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)

    private val listener = object : TriggerEventListener() {
        override fun onTrigger(event: TriggerEvent) {
            // onMotion runs before re-arming, so an exception thrown from it leaves the sensor
            // unarmed.
            onMotion()
            // One-shot sensor: re-arm immediately so the next wake is captured too.
            arm()
        }
    }

    /**
     * Nothing fires until the first call to arm after construction.
     */
    fun arm() {
        val s = sensor ?: return
        sensorManager.requestTriggerSensor(listener, s)
    }

    fun stop() {
        val s = sensor ?: return
        sensorManager.cancelTriggerSensor(listener, s)
    }
}
