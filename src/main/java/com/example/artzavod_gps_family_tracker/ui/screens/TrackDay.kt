package com.example.artzavod_gps_family_tracker.ui.screens

data class TrackDay(
    val trips: List<TrackTrip>,
) {
    /**
     * Recomputed on every read as the sum of trip distances; 0.0 when there are no trips.
     */
    val distanceMeters: Double get() = trips.sumOf { it.distanceMeters }
}
