/*
 * Computes the map region that encloses a set of points by taking the extreme latitudes and
 * longitudes and widening any too-narrow span, alongside private numeric limits kept at file
 * level.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.yandex.mapkit.geometry.BoundingBox
import com.yandex.mapkit.geometry.Point

// Предел масштаба при автоматическом подгоне камеры.
private const val CAMERA_FIT_MAX_ZOOM = 16f
private const val STILL_MAX_DRIFT_METERS = 300.0
private const val MAX_ON_FOOT_SPEED_MPS = 10.0
private const val MIN_SPIKE_SPEED_MPS = 8.0
private const val MIN_SPIKE_METERS = 500.0
private const val MAX_SPIKE_MILLIS = 180_000L
private const val SPIKE_RETURN_FRACTION = 0.25
private const val MAX_PLAUSIBLE_SPEED_MPS = 40.0
private const val MAX_ACTIVITY_GAP_SECONDS = 300.0
private const val MAX_ACCURACY_METERS = 500.0
private const val MAX_OUTLIER_RUN = 3
private const val MAX_OUTLIER_RUN_MILLIS = 3 * 60 * 60_000L
private const val MIN_OUTLIER_JUMP_METERS = 500.0
private const val HISTORY_END_PIN_FRESH_MS = 30 * 60_000L
private const val HISTORY_DETAIL_MIN_ZOOM = 14f

// Bounding box of the points, each span widened evenly to at least 0.003 degrees.
private fun boundingBoxForPoints(points: List<Point>): BoundingBox? {
    // Empty input yields null rather than a box, since minOf and maxOf would throw on an empty
    // list.
    if (points.isEmpty()) return null
    var minLat = points.minOf { it.latitude }
    var maxLat = points.maxOf { it.latitude }
    var minLon = points.minOf { it.longitude }
    var maxLon = points.maxOf { it.longitude }
    val minSpan = 0.003
    val latSpan = maxLat - minLat
    // Example: a single point at latitude 55.0 has span 0, so pad is 0.0015 and the box runs from
    // 54.9985 to 55.0015, avoiding a zero-height box.
    if (latSpan < minSpan) {
        val pad = (minSpan - latSpan) / 2.0
        minLat -= pad
        maxLat += pad
    }
    val lonSpan = maxLon - minLon
    // Longitude is padded on its own, independent of latitude, so each axis ends at least 0.003
    // degrees wide.
    if (lonSpan < minSpan) {
        val pad = (minSpan - lonSpan) / 2.0
        minLon -= pad
        maxLon += pad
    }
    // The first corner holds the minimum latitude and longitude, the second the maximum.
    return BoundingBox(Point(minLat, minLon), Point(maxLat, maxLon))
}
