/*
 * Splits one member's points for a day into trips to draw. The points are sorted by time and long
 * stays within a radius are found. The stretches between stays become moving ranges, and each
 * range is cut again where recording paused while the position jumped. All helpers pass index
 * ranges into the same sorted list. A last pass links each trip that follows a stay to the end of
 * the trip before it.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.groups.MemberTrackPoint
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Остановка на одном месте дольше этого считаем стоянкой. */
const val TRACK_STOP_MIN_MILLIS = 30 * 60 * 1000L

/** Радиус, в котором считаем, что участник стоит на месте. */
const val TRACK_STOP_RADIUS_METERS = 150.0

/** Большой разрыв по времени при заметном смещении — между точками нет записи пути. */
const val TRACK_GAP_MIN_MILLIS = 10 * 60 * 1000L

/**
 * Делит список точек участника за день на поездки.
 *
 * Стоянка на месте дольше [TRACK_STOP_MIN_MILLIS] и пропуск записи дольше
 * [TRACK_GAP_MIN_MILLIS] со смещением больше [TRACK_STOP_RADIUS_METERS] —
 * точки разреза, а не продолжение линии.
 */
fun splitTrackDay(points: List<MemberTrackPoint>): TrackDay {
    // Sorting makes every index range below chronological, and fewer than two points yield an
    // empty day.
    val sorted = points.sortedBy { it.timestampMillis }
    if (sorted.size < 2) return TrackDay(emptyList())

    val stops = findStopRanges(sorted)
    // Moving ranges share endpoints with stops: for points 0..9 and a stop 3..6 they are 0..3 and
    // 6..9.
    val movingRanges = rangesBetweenStops(sorted.lastIndex, stops)
    if (movingRanges.isEmpty()) return TrackDay(emptyList())

    // Стоянка перед каждой поездкой — по индексу её первой точки.
    val stopBeforeStart = stops.associateBy { it.last }

    val trips = mutableListOf<TrackTrip>()
    // The first trip added for the day always gets a null break, whichever range it comes from.
    var dayStart = true
    for (range in movingRanges) {
        val pieces = explodeGaps(sorted, range)
        // A one-point piece is dropped only when gaps did not split its range; after a split it is
        // kept so its break still shows.
        val multiple = pieces.size > 1
        pieces.forEachIndexed { index, piece ->
            if (piece.last == piece.first && !multiple) return@forEachIndexed
            trips += TrackTrip(
                points = sorted.subList(piece.first, piece.last + 1),
                distanceMeters = pathMeters(sorted, piece),
                breakBefore = when {
                    dayStart -> null
                    // The first piece of a range looks up the stop ending at the range start and
                    // marks the break at that stop's first point as parked; later pieces break at
                    // their own start, not parked.
                    index == 0 -> stopBeforeStart[range.first]
                        ?.let { sorted[it.first] }
                        ?.let { TrackBreak(it.latitude, it.longitude, parked = true) }
                    else -> sorted[piece.first]
                        .let { TrackBreak(it.latitude, it.longitude, parked = false) }
                },
            )
            dayStart = false
        }
    }

    // Поездку после стоянки пристыковываем к последней точке предыдущей поездки.
    for (index in 1 until trips.size) {
        val breakPoint = trips[index].breakBefore
        if (breakPoint?.parked == true) {
            val stopEnd = trips[index - 1].points.last()
            val tripStart = trips[index].points.first()
            // Identical points need no link; otherwise a straight line is drawn from the previous
            // trip's last point to this start, and its length is added to the distance.
            if (tripStart.timestampMillis == stopEnd.timestampMillis &&
                tripStart.latitude == stopEnd.latitude &&
                tripStart.longitude == stopEnd.longitude
            ) continue
            trips[index] = trips[index].copy(
                stitchFrom = stopEnd,
                distanceMeters = trips[index].distanceMeters + metersBetween(stopEnd, tripStart),
            )
        }
    }
    return TrackDay(trips)
}

private fun findStopRanges(sorted: List<MemberTrackPoint>): List<IntRange> {
    val stops = mutableListOf<IntRange>()
    var index = 0
    val last = sorted.size
    while (index < last) {
        // Доходим до последней точки подряд, лежащей в радиусе от начальной.
        var end = index
        // Each candidate is measured from the anchor point, not the previous one, so slow drift
        // beyond 150 m ends the stay.
        while (end + 1 < last && metersBetween(sorted[index], sorted[end + 1]) <= TRACK_STOP_RADIUS_METERS) {
            end++
        }
        val dwell = sorted[end].timestampMillis - sorted[index].timestampMillis
        if (end > index && dwell >= TRACK_STOP_MIN_MILLIS) {
            stops += index..end
            // Resuming at end lets that point anchor the next stay; points at 0, 10 and 40 minutes
            // within 100 m give stop 0..2 with 40 minutes dwell.
            index = end
        } else {
            index++
        }
    }
    return stops
}

/** Отрезки между стоянками — то, что лежит вне стоянок. */
private fun rangesBetweenStops(lastIndex: Int, stopRanges: List<IntRange>): List<IntRange> {
    val moving = mutableListOf<IntRange>()
    var movingStart = 0
    for (stop in stopRanges) {
        if (movingStart < stop.first) moving += movingStart..stop.first
        movingStart = stop.last
    }
    if (movingStart < lastIndex) moving += movingStart..lastIndex
    return moving
}

/** Режет поездку там, где в записи пропуск по времени со смещением больше радиуса стоянки. */
private fun explodeGaps(sorted: List<MemberTrackPoint>, range: IntRange): List<IntRange> {
    val parts = mutableListOf<IntRange>()
    var partStart = range.first
    var previous = range.first
    for (current in range.first + 1..range.last) {
        val gap = sorted[current].timestampMillis - sorted[previous].timestampMillis
        val movedMeters = metersBetween(sorted[previous], sorted[current])
        // Both tests are needed: a 15-minute pause with a 500 m jump cuts, but a 15-minute pause
        // with a 50 m shift does not.
        if (gap >= TRACK_GAP_MIN_MILLIS && movedMeters > TRACK_STOP_RADIUS_METERS) {
            parts += partStart..previous
            partStart = current
        }
        previous = current
    }
    parts += partStart..range.last
    return parts
}

private fun pathMeters(sorted: List<MemberTrackPoint>, range: IntRange): Double {
    var total = 0.0
    for (i in range.first until range.last) total += metersBetween(sorted[i], sorted[i + 1])
    return total
}

private fun metersBetween(from: MemberTrackPoint, to: MemberTrackPoint): Double {
    val lat1 = Math.toRadians(from.latitude)
    val lat2 = Math.toRadians(to.latitude)
    val dLon = Math.toRadians(to.longitude - from.longitude)
    val halfLat = (lat2 - lat1) / 2
    val halfLon = dLon / 2
    val haversine = sin(halfLat) * sin(halfLat) + cos(lat1) * cos(lat2) * sin(halfLon) * sin(halfLon)
    // Haversine distance on a sphere of radius 6,371,000 m; capping at 1 keeps rounding from
    // making asin return NaN.
    return 2 * 6_371_000.0 * asin(sqrt(haversine.coerceAtMost(1.0)))
}
