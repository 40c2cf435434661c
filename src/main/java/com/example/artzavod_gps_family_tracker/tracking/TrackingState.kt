/*
 * Holds the current TrackingSnapshot in a process-wide StateFlow. Each setter builds a copy with
 * only its own fields changed and publishes it, so collectors of state get the latest snapshot and
 * every later replacement.
 */
package com.example.artzavod_gps_family_tracker.tracking

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object TrackingState {
    private val _state = MutableStateFlow(TrackingSnapshot())
    val state: StateFlow<TrackingSnapshot> = _state

    fun setStatus(status: String) {
        _state.value = _state.value.copy(status = status)
    }

    /**
     * The activity flag and the status text change together in one published snapshot.
     */
    fun setTrackingActive(active: Boolean, status: String) {
        _state.value = _state.value.copy(
            isTracking = active,
            status = status
        )
    }

    fun updateLocation(
        latitude: Double?,
        longitude: Double?,
        batteryPercent: Int?,
        status: String,
        updatedAtMillis: Long
    ) {
        // Null coordinates or battery keep the previous values, so a partial update never blanks
        // the last known position, and any location update marks tracking as active.
        _state.value = _state.value.copy(
            latitude = latitude ?: _state.value.latitude,
            longitude = longitude ?: _state.value.longitude,
            batteryPercent = batteryPercent ?: _state.value.batteryPercent,
            status = status,
            updatedAtMillis = updatedAtMillis,
            isTracking = true
        )
    }

    fun setFastSampling(fast: Boolean) {
        _state.value = _state.value.copy(fastSampling = fast)
    }

    fun setSleeping(sleeping: Boolean) {
        _state.value = _state.value.copy(sleeping = sleeping)
    }

    fun setSyncStatus(status: String, atMillis: Long) {
        _state.value = _state.value.copy(
            lastSyncStatus = status,
            lastSyncAtMillis = atMillis
        )
    }
}
