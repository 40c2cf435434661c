/*
 * Holds a coordinate where a track breaks and whether that stop is flagged as parked.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

data class TrackBreak(
    val latitude: Double,
    val longitude: Double,
    val parked: Boolean,
)
