/*
 * Turns nullable location fields into display strings, showing "-" for null, and computes the
 * great-circle distance between two map points.
 */
package com.example.artzavod_gps_family_tracker.ui.util

import com.yandex.mapkit.geometry.Point
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * String.format uses the default locale, so the decimal separator may be a comma.
 */
fun formatCoord(value: Double?): String =
    value?.let { String.format("%.6f", it) } ?: "-"

fun formatBattery(value: Int?): String =
    value?.let { "$it%" } ?: "-"

fun formatTime(value: Long?): String {
    if (value == null) return "-"
    val dt = Instant.ofEpochMilli(value)
        .atZone(ZoneId.systemDefault())
        .toLocalDateTime()
    return dt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
}

fun formatRelativeTime(value: Long?): String {
    if (value == null) return "-"
    val now = System.currentTimeMillis()
    val delta = (now - value).coerceAtLeast(0)
    val minute = 60_000L
    val hour = 60 * minute
    val day = 24 * hour
    return when {
        // Deltas under a minute, including future timestamps clamped to zero, still show "1m";
        // integer division turns 90 minutes into "1h".
        delta < minute -> "1m"
        delta < hour -> "${delta / minute}m"
        delta < day -> "${delta / hour}h"
        else -> "${delta / day}d"
    }
}

fun distanceMeters(a: Point, b: Point): Double {
    val earthRadius = 6371000.0
    val lat1 = Math.toRadians(a.latitude)
    val lat2 = Math.toRadians(b.latitude)
    val dLat = lat2 - lat1
    val dLon = Math.toRadians(b.longitude - a.longitude)
    val sinLat = sin(dLat / 2)
    val sinLon = sin(dLon / 2)
    val aa = sinLat * sinLat + cos(lat1) * cos(lat2) * sinLon * sinLon
    // Haversine formula: c is the central angle in radians, so multiplying it by the mean Earth
    // radius gives metres.
    val c = 2 * asin(sqrt(aa))
    return earthRadius * c
}
