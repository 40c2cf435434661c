/*
 * Maps a degree extent onto discrete zoom steps using an ascending ladder of thresholds.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

// Picks a camera zoom level that fits the given geographic span in degrees.
private fun zoomForGeographicSpan(maxExtentDeg: Double): Float = when {
    // The first bound above the extent wins, so an extent of 0.01 passes 0.005 and yields 15.
    maxExtentDeg < 0.0008 -> 18f
    maxExtentDeg < 0.002 -> 17f
    maxExtentDeg < 0.005 -> 16f
    maxExtentDeg < 0.012 -> 15f
    maxExtentDeg < 0.03 -> 14f
    maxExtentDeg < 0.06 -> 13f
    maxExtentDeg < 0.12 -> 12f
    maxExtentDeg < 0.22 -> 11f
    maxExtentDeg < 0.4 -> 10f
    maxExtentDeg < 0.75 -> 9f
    // Extents of 1.4 or more, and NaN, fall through to 6.
    maxExtentDeg < 1.4 -> 8f
    else -> 6f
}
