/*
 * Immutable record of what the tracker shows: last position and battery, status text, sync result
 * and sampling mode, where null means not yet known.
 */
package com.example.artzavod_gps_family_tracker.tracking

data class TrackingSnapshot(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val batteryPercent: Int? = null,
    val status: String = "Waiting for updates",
    val updatedAtMillis: Long? = null,
    val isTracking: Boolean = false,
    val lastSyncStatus: String? = null,
    val lastSyncAtMillis: Long? = null,
    val fastSampling: Boolean = false,
    val sleeping: Boolean = false,
)
