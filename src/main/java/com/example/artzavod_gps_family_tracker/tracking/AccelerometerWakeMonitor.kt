/*
 * Watches acceleration and calls onMotion at most once per start, when it sees one strong jolt or
 * sustained movement across a small ring buffer of recent magnitudes. start registers for
 * linear-acceleration events, or raw accelerometer events if those are missing, and allows up to
 * one second of batching. onSensorChanged turns each event into a gravity-free magnitude through
 * linearMagnitude and tests it against the thresholds. fire latches the result until stop or a new
 * start resets the state. When the device has neither sensor, start does nothing and onMotion is
 * never called.
 */
package com.example.artzavod_gps_family_tracker.tracking

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

/**
 * Лёгкий постоянный монитор движения для динамического батчинга.
 */
class AccelerometerWakeMonitor(
    context: Context,
    private val onMotion: () -> Unit,
) : SensorEventListener {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val linearSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
    private val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    /**
     * Null only when both sensors are missing; start then returns at once.
     */
    private val sensor = linearSensor ?: accelerometer

    /** true — имеем линейное ускорение (уже без гравитации); false — сырой ускорометр + фильтр. */
    private val usesLinear = linearSensor != null

    /**
     * Ring buffer of the last WINDOW_SAMPLES magnitudes. sampleIndex is the next slot to write and
     * sampleCount is how many slots hold real data, capped at 8.
     */
    private val sampleMags = FloatArray(WINDOW_SAMPLES)
    private var sampleIndex = 0
    private var sampleCount = 0

    /**
     * Low-pass gravity estimate, used only with the raw accelerometer. While gravityReady is
     * false, the next event seeds it.
     */
    private var gravityX = 0f
    private var gravityY = 0f
    private var gravityZ = 0f
    private var gravityReady = false

    private var registered = false
    /**
     * Latch: once set, every later event is ignored until stop or start clears it.
     */
    private var fired = false

    fun start() {
        // A second start while registered keeps the current window and latch.
        if (sensor == null || registered) return
        fired = false
        sampleCount = 0
        sampleIndex = 0
        gravityReady = false
        // registered holds the result of registerListener, so a failed registration leaves the
        // monitor inactive and start can be retried.
        registered = sensorManager.registerListener(
            this,
            sensor,
            SensorManager.SENSOR_DELAY_NORMAL,
            BATCH_LATENCY_US,
        )
    }

    /**
     * Clears the same state as start, so the next start begins with an empty window and an
     * unseeded gravity estimate. It may be called when not registered.
     */
    fun stop() {
        if (registered) {
            sensorManager.unregisterListener(this)
        }
        registered = false
        fired = false
        sampleCount = 0
        sampleIndex = 0
        gravityReady = false
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Drops batched events that arrive after firing or after stop.
        if (fired || !registered) return

        // Events with fewer than three values are skipped without touching the window.
        val linear = linearMagnitude(event) ?: return

        // Быстрое явное движение — срабатываем сразу.
        if (linear >= TrackingSamplingConfig.accelSpikeWakeMs2) {
            fire()
            return
        }

        // Writes wrap around. The 9th sample overwrites slot 0, and sampleCount stays at 8.
        sampleMags[sampleIndex] = linear
        sampleIndex = (sampleIndex + 1) % WINDOW_SAMPLES
        if (sampleCount < WINDOW_SAMPLES) {
            sampleCount++
        }

        // The first five samples only fill the window. In raw mode the first of them is the 0f
        // from seeding gravity.
        if (sampleCount < MIN_SAMPLES_FOR_SUSTAINED) return

        // Устойчивое движение: высокое среднее или достаточная доля активных отсчётов в окне.
        val avg = sampleMags.take(sampleCount).sum() / sampleCount
        // take(sampleCount) reads exactly the written slots: before the buffer fills they are
        // slots 0 to count-1, and after that all 8.
        val activeCount = sampleMags.take(sampleCount).count { it >= TrackingSamplingConfig.accelSustainedWakeMs2 }
        val ratio = activeCount.toFloat() / sampleCount

        // Example: magnitudes 0.1, 0.1, 0.5, 0.5, 0.1 give avg 0.26, which is below 0.35. Two of
        // five samples are active, so ratio is 0.4 and it fires.
        if (avg >= TrackingSamplingConfig.accelSustainedWakeMs2 || ratio >= TrackingSamplingConfig.accelSustainedMinFraction) {
            fire()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private fun fire() {
        if (fired) return
        fired = true
        onMotion()
    }

    /**
     * Возвращает ускорение без постоянной составляющей (гравитации) по модулю.
     * Если есть LINEAR_ACCELERATION — используем его; иначе НЧ-фильтр по каждой оси.
     */
    private fun linearMagnitude(event: SensorEvent): Float? {
        val x = event.values.getOrNull(0) ?: return null
        val y = event.values.getOrNull(1) ?: return null
        val z = event.values.getOrNull(2) ?: return null

        if (usesLinear) {
            return sqrt(x * x + y * y + z * z)
        }

        // The first raw event seeds gravity with the reading itself and reports no motion.
        if (!gravityReady) {
            gravityX = x
            gravityY = y
            gravityZ = z
            gravityReady = true
            return 0f
        }

        // Each update keeps 90% of the old estimate. Example: gravityX 9.8 and x 10.8 give a new
        // gravityX of 9.9 and lx of 0.9.
        gravityX = GRAVITY_FILTER_ALPHA * gravityX + (1f - GRAVITY_FILTER_ALPHA) * x
        gravityY = GRAVITY_FILTER_ALPHA * gravityY + (1f - GRAVITY_FILTER_ALPHA) * y
        gravityZ = GRAVITY_FILTER_ALPHA * gravityZ + (1f - GRAVITY_FILTER_ALPHA) * z

        val lx = x - gravityX
        val ly = y - gravityY
        val lz = z - gravityZ
        return sqrt(lx * lx + ly * ly + lz * lz)
    }

    private companion object {
        /**
         * In microseconds, as registerListener expects for max report latency.
         */
        const val BATCH_LATENCY_US = 1_000_000
        const val WINDOW_SAMPLES = 8
        const val MIN_SAMPLES_FOR_SUSTAINED = 5

        const val GRAVITY_FILTER_ALPHA = 0.9f
    }
}
