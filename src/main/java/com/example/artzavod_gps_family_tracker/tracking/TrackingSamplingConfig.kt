/*
 * Holds constant thresholds and intervals for adaptive GPS sampling, given in milliseconds, meters
 * per second, meters, m/s² and 0..100 confidence scores.
 */
package com.example.artzavod_gps_family_tracker.tracking

/**
 * Tuning values for the adaptive GPS sampling cadence and sleep behavior.
 */
object TrackingSamplingConfig {
    // Default GPS fix interval.
    const val normalIntervalMs: Long = 60_000L

    // Fast sampling.
    const val fastIntervalMs: Long = 10_000L
    const val fastSpeedMps: Float = 5.555556f // 20 km/h
    const val fastMaxAccuracyMeters: Float = 200f
    const val fastHoldMs: Long = 180_000L // how long fast sampling is held

    /**
     * Twelve minutes between fixes while sleeping, against 60 s normally and 10 s when fast.
     */
    const val sleepIntervalMs: Long = 12L * 60_000L
    // Time before entering sleep anywhere.
    const val sleepEnterAnywhereMs: Long = 15L * 60 * 1000
    // Time before entering sleep while inside a place.
    const val sleepEnterInsidePlaceMs: Long = 10L * 60 * 1000
    // Cooldown before sleep is considered again.
    const val sleepReenterBlockMs: Long = 3L * 60 * 1000
    /**
     * Five minutes, expressed the same way as the other sleep durations.
     */
    const val sleepStaleMarginMs: Long = 5L * 60 * 1000
    // Stationary acceptance threshold (0..100 confidence score).
    const val stillMinConfidence: Int = 75

    // Wake thresholds.
    const val wakeMinConfidence: Int = 50
    /**
     * 1.5 m/s is 5.4 km/h, well below the 20 km/h fast threshold.
     */
    const val wakeSpeedMps: Float = 1.5f
    const val wakeSpeedMaxAccuracyMeters: Float = 100f
    /**
     * Movement of 200 m, measured with a fix accuracy of no more than 100 m.
     */
    const val wakeMoveMeters: Float = 200f
    const val wakeMoveMaxAccuracyMeters: Float = 100f

    // Accelerometer wake thresholds.
    const val accelSpikeWakeMs2: Float = 1.2f
    /**
     * The sustained level is below the 1.2 m/s² spike level.
     */
    const val accelSustainedWakeMs2: Float = 0.35f
    /**
     * A fraction from 0 to 1, so 0.4 means 40 percent.
     */
    const val accelSustainedMinFraction: Float = 0.4f

    // Places refresh cadence.
    const val placesRefreshMs: Long = 30L * 60 * 1000
}
