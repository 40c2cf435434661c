/*
 * Private helpers for a MapKit map screen in Compose. Thin accessors read and write MutableState
 * values, and tap handlers turn placemark taps into selection state. Disposable effects tie a
 * MapView's camera listener and start/stop calls to composition and the host lifecycle, and
 * moveCameraIfNeeded keeps the camera on a followed point. The rest is a set of track-cleaning
 * steps, each taking and returning a list of MemberTrackPoint, that drop inaccurate fixes,
 * outliers, short spikes and points that sit too close together.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.artzavod_gps_family_tracker.groups.MemberTrackPoint
import com.example.artzavod_gps_family_tracker.ui.util.distanceMeters
import com.yandex.mapkit.Animation
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraListener
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.CameraUpdateReason
import com.yandex.mapkit.map.MapObject
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.mapview.MapView
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

@Suppress("unused")
private fun ignorePointZoom(point: Point, zoom: Float) = Unit

@Suppress("unused")
private fun ignoreFloatChange(value: Float) = Unit

@Suppress("unused")
private fun ignoreIntegerChange(value: Int?) = Unit

@Suppress("unused")
private fun ignoreLongChange(value: Long?) = Unit

/**
 * These accessors only read or write the state's value; a write to a Compose MutableState makes
 * readers of that state recompose.
 */
private fun getPointState(state: MutableState<Point?>): Point? {
    return state.value
}

private fun setZoomState(state: MutableState<Float>, zoom: Float) {
    state.value = zoom
}

private fun getLongState(state: MutableState<Long?>): Long? {
    return state.value
}

private fun getIntState(state: MutableState<Int>): Int {
    return state.value
}

private fun setIntState(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun getGroupPointsState(state: MutableState<Map<Long, Point>>): Map<Long, Point> {
    return state.value
}

/**
 * Stores the tapped id and bumps markerClickSignal, so observers of the counter see a change even
 * when the same id is tapped twice and selectedPeykaId keeps an equal value. Returns true to
 * report the tap as handled.
 */
private fun onPlacemarkTapped(
    id: Long,
    onSelectPeyká: (Long?) -> Unit,
    groupMarkers: Map<Long, PlacemarkMapObject>,
    marker: PlacemarkMapObject,
    selectedPeykaId: MutableState<Long?>,
    markerClickSignal: MutableState<Int>,
    mapObject: MapObject,
    point: Point
): Boolean {
    selectedPeykaId.value = id
    setIntState(markerClickSignal, getIntState(markerClickSignal) + 1)
    onSelectPeyká(id)
    // Every group marker is reset to zIndex 0 first, so only the most recently tapped marker stays
    // raised.
    groupMarkers.forEach { (markerId, markerObject) ->
        markerId.toLong()
        markerObject.zIndex = 0f
    }
    // The tapped marker is drawn above the other group markers
    marker.zIndex = 30f
    return true
}

private fun getFlagState(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFollowState(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFollowState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getZoomState(state: MutableState<Float>): Float {
    return state.value
}

/**
 * Only finished gesture moves count as a user zoom; camera moves made from code carry a different
 * reason and are ignored, so programmatic follow moves do not overwrite lastUserZoom.
 */
private fun onCameraPositionChanged(
    lastUserZoom: MutableState<Float>,
    currentUserZoom: State<(Float) -> Unit>,
    map: com.yandex.mapkit.map.Map,
    cp: CameraPosition,
    reason: CameraUpdateReason,
    finished: Boolean
) {
    if (reason == CameraUpdateReason.GESTURES && finished) {
        setZoomState(lastUserZoom, cp.zoom)
        // The callback is read from State at call time, so a listener created once still calls the
        // latest lambda.
        currentUserZoom.value.invoke(cp.zoom)
    }
}

/**
 * The same listener object must be passed for removal to match. On dispose the listener is
 * removed, so it lives only as long as the effect.
 */
private fun DisposableEffectScope.addCameraListenerEffect(
    mapView: MapView,
    userZoomListener: CameraListener
): DisposableEffectResult {
    mapView.map.addCameraListener(userZoomListener)
    return onDispose { mapView.map.removeCameraListener(userZoomListener) }
}

private fun getSelectedMarker(state: MutableState<PlacemarkMapObject?>): PlacemarkMapObject? {
    return state.value
}

private fun getMyMarker(state: MutableState<PlacemarkMapObject?>): PlacemarkMapObject? {
    return state.value
}

private fun getCurrentMarker(state: MutableState<PlacemarkMapObject?>): PlacemarkMapObject? {
    return state.value
}

private fun getHeadMarker(state: MutableState<PlacemarkMapObject?>): PlacemarkMapObject? {
    return state.value
}

private fun onMarkerTapped(
    markerToUser: Map<MapObject, Int>,
    selectedUserId: State<Int?>,
    onSelectUser: State<(Int?) -> Unit>,
    mapObject: MapObject,
    point: Point
): Boolean {
    // A map object with no user entry returns false, so the tap is not reported as handled here.
    val uid = markerToUser[mapObject] ?: return false
    // Tapping the already selected user clears the selection
    onSelectUser.value(if (selectedUserId.value == uid) null else uid)
    return true
}

private fun getTrailMarker(state: MutableState<PlacemarkMapObject?>): PlacemarkMapObject? {
    return state.value
}

private fun getAvatarMarker(state: MutableState<PlacemarkMapObject?>): PlacemarkMapObject? {
    return state.value
}

private fun getStringState(state: MutableState<String?>): String? {
    return state.value
}

private fun DisposableEffectScope.lifecycleMapEffect(
    lifecycle: Lifecycle,
    mapView: MapView
): DisposableEffectResult {
    // The map's onStart/onStop follow the lifecycle's ON_START and ON_STOP events. On dispose the
    // observer is removed and the map is stopped, so a MapView leaving composition is not left
    // running.
    val observer = LifecycleEventObserver { owner, event ->
        onLifecycleEvent(mapView, owner, event)
    }
    lifecycle.addObserver(observer)
    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
        mapView.onStart()
    }
    return onDispose {
        lifecycle.removeObserver(observer)
        mapView.onStop()
    }
}

private fun onLifecycleEvent(mapView: MapView, owner: LifecycleOwner, event: Lifecycle.Event) {
    // All other lifecycle events are ignored.
    when (event) {
        Lifecycle.Event.ON_START -> mapView.onStart()
        Lifecycle.Event.ON_STOP -> mapView.onStop()
        else -> Unit
    }
}

/**
 * On the first call while not following, it jumps to the target with azimuth and tilt set to 0 and
 * turns following on. After that it moves only if the target differs from lastUserPoint or the
 * zoom differs from followZoom by more than 0.01, keeping the current azimuth and tilt. For
 * example, with followZoom 15 and effectiveZoom 15.005, only a new target causes a move. The
 * zero-length animation makes each move instant.
 */
private fun moveCameraIfNeeded(
    target: Point,
    effectiveZoom: Float,
    isFollowingUser: MutableState<Boolean>,
    followZoom: MutableState<Float>,
    lastUserPoint: MutableState<Point?>,
    mapView: MapView
) {
    val cp = mapView.map.cameraPosition
    if (!getFollowState(isFollowingUser)) {
        val pos = CameraPosition(target, effectiveZoom, 0f, 0f)
        mapView.map.move(pos, Animation(Animation.Type.LINEAR, 0.0f), null)
        setFollowState(isFollowingUser, true)
        setZoomState(followZoom, effectiveZoom)
        lastUserPoint.value = target
        return
    }
    var lat = cp.target
    // If the zoom did not change, the camera's current zoom is kept, including any zoom the user
    // set by pinching.
    var z = cp.zoom
    var shouldMove = false
    if (target != lastUserPoint.value) {
        lastUserPoint.value = target
        shouldMove = true
        lat = target
    }
    if (abs(effectiveZoom - getZoomState(followZoom)) > 0.01f) {
        shouldMove = true
        z = effectiveZoom
    }
    if (shouldMove) {
        val pos = CameraPosition(lat, z, cp.azimuth, cp.tilt)
        mapView.map.move(pos, Animation(Animation.Type.LINEAR, 0.0f), null)
        setZoomState(followZoom, effectiveZoom)
    }
}

private fun latLonKey(lat: Double, lon: Double): String {
    // Each coordinate is rounded to five decimal places, so fixes that round to the same values
    // share a key.
    return "%.5f,%.5f".format(lat, lon)
}

/**
 * Thins a track. The first and last points are always kept. Each point in between is kept only if
 * it lies at least minStepMeters from the last kept point, or at least an hour after it. Example:
 * points at 0 m, 4 m and 12 m along a line, followed by an end point, keep 0 m and 12 m, because 4
 * m is under 10 m. One point returns that point alone, and two points return both.
 */
private fun filterNearbyPoints(points: List<MemberTrackPoint>, minStepMeters: Double = 10.0): List<MemberTrackPoint> {
    // Пустой список возвращаем как есть
    if (points.isEmpty()) return points

    val out = mutableListOf<MemberTrackPoint>()

    // Сохраняем первую точку всегда
    out.add(points.first())

    var lastKept = Point(points.first().latitude, points.first().longitude)

    val maxGapMs = 60L * 60L * 1000L // 60 минут: после долгой паузы точку сохраняем

    for (i in 1 until points.size - 1) {
        val p = Point(points[i].latitude, points[i].longitude)
        val d = distanceMeters(lastKept, p)

        val tsCurMs = points[i].timestampMillis
        val tsLastMs = out.last().timestampMillis
        val gapMs = tsCurMs - tsLastMs

        if (d >= minStepMeters || gapMs >= maxGapMs) {
            out.add(points[i])
            lastKept = p
        }
    }

    // Последнюю точку всегда сохраняем
    if (points.size > 1) out.add(points.last())
    return out
}

/**
 * A missing confidence counts as 0, so it never reaches the threshold of 75.
 */
private fun isConfidently(p: MemberTrackPoint, vararg kinds: String): Boolean =
    p.activityType in kinds && (p.activityConfidence ?: 0) >= 75

/**
 * A null step count counts as zero steps.
 */
private fun isStill(p: MemberTrackPoint): Boolean = isConfidently(p, "still") && (p.steps ?: 0) == 0

/**
 * Any positive step count marks the point as on foot, even without a confident activity.
 */
private fun isOnFoot(p: MemberTrackPoint): Boolean =
    isConfidently(p, "walking", "running", "on_foot") || (p.steps ?: 0) > 0

/**
 * The time gap is absolute and floored at 1 s, so equal timestamps do not divide by zero.
 * Examples: 400 m in 60 s between two confident "still" points is a jump; 400 m in 30 s ending on
 * foot is 13.3 m/s, over 10, so a jump; 600 m in 10 s is 60 m/s, over 40, so a jump whatever the
 * activity.
 */
private fun isImplausibleJump(a: MemberTrackPoint, b: MemberTrackPoint): Boolean {
    val d = distanceMeters(Point(a.latitude, a.longitude), Point(b.latitude, b.longitude))
    val dtSec = max(abs(b.timestampMillis - a.timestampMillis) / 1000.0, 1.0)
    val speed = d / dtSec

    return when {
        d > 300.0 && dtSec <= 300.0 && isStill(a) && isStill(b) -> true
        d > 300.0 && dtSec <= 300.0 && isOnFoot(b) && speed > 10.0 -> true
        d >= 500.0 && speed > 40.0 -> true
        else -> false
    }
}

private fun isReturnFromOutlier(
    beforeJump: MemberTrackPoint,
    jumpDistance: Double,
    jumpStart: MemberTrackPoint,
    current: MemberTrackPoint
): Boolean {
    val returnDistance = distanceMeters(
        Point(beforeJump.latitude, beforeJump.longitude),
        Point(current.latitude, current.longitude)
    )
    // The return must land within half the jump distance, or within 500 m once the jump is at
    // least 500 m. A 400 m jump needs a return within 200 m; a 2 km jump needs one within 500 m.
    val isNearReturn = returnDistance < (if (jumpDistance >= 500.0) 500.0 else jumpDistance / 2)
    return isNearReturn && isImplausibleJump(jumpStart, current)
}

private fun removeInaccurateFixes(points: List<MemberTrackPoint>): List<MemberTrackPoint> =
    points.filter { (it.accuracyMeters ?: 0f) <= 500f }

private fun removeGpsOutliers(points: List<MemberTrackPoint>): List<MemberTrackPoint> {
    // Points are sorted by time first, and the rest of the function relies on that order.
    val sortedPoints = points.sortedBy { it.timestampMillis }

    if (sortedPoints.size < 3) {
        return sortedPoints
    }

    // Skip up to three outliers at the start of the track
    var start = 0
    // The first point is skipped when the step to the next point is implausible but the step after
    // it is not, so the first point is the odd one out. At most three points are skipped, and only
    // while two later points exist.
    while (start < 3) {
        if (start + 2 >= sortedPoints.size) break
        if (!isImplausibleJump(sortedPoints[start], sortedPoints[start + 1]) ||
            isImplausibleJump(sortedPoints[start + 1], sortedPoints[start + 2])
        ) {
            break
        }
        start++
    }

    val filtered = mutableListOf(sortedPoints[start])
    var index = start + 1
    while (index < sortedPoints.size) {
        val last = filtered.last()
        val jumpCandidate = sortedPoints[index]
        // Each candidate is judged against the last kept point, not against its raw predecessor.
        if (!isImplausibleJump(last, jumpCandidate)) {
            filtered.add(jumpCandidate)
            index++
            continue
        }
        val jumpDistance = distanceMeters(
            Point(last.latitude, last.longitude),
            Point(jumpCandidate.latitude, jumpCandidate.longitude)
        )
        // The jump point is dropped; continue from the return point if one is found
        index++
        val returnIndex = (index..sortedPoints.lastIndex)
            .asSequence()
            .takeWhile { current ->
                sortedPoints[current].timestampMillis - last.timestampMillis <= 3 * 60 * 60 * 1000L
            }
            .firstOrNull { current ->
                isReturnFromOutlier(
                    beforeJump = last,
                    jumpDistance = jumpDistance,
                    jumpStart = sortedPoints[current - 1],
                    current = sortedPoints[current]
                )
            }
        // If a return is found within three hours of the last kept point, the scan resumes there,
        // so every point from the jump up to the return is dropped. If not, the scan goes on from
        // the next point, still compared with the same kept point.
        if (returnIndex != null) {
            index = returnIndex
        }
    }
    return filtered
}

/**
 * last is the kept point before the candidate, center is a non-empty run of candidate points, and
 * first is the point after that run. The run is a spike only if all of these hold: every center
 * point is at least 500 m from both ends; the ends are within a quarter of the farthest center
 * distance; and the path through the center is faster than 8 m/s. Example: ends 100 m apart with
 * one center point 2 km away over 120 s gives about 4 km / 120 s, roughly 33 m/s, so it is a
 * spike.
 */
private fun isGpsSpike(
    last: MemberTrackPoint,
    center: List<MemberTrackPoint>,
    first: MemberTrackPoint
): Boolean {
    fun meters(a: MemberTrackPoint, b: MemberTrackPoint): Double {
        return distanceMeters(
            Point(a.latitude, a.longitude),
            Point(b.latitude, b.longitude)
        )
    }

    val centerPoints = center
    if (centerPoints.any { meters(last, it) < 500.0 || meters(it, first) < 500.0 }) {
        return false
    }

    val centerSpanMeters = centerPoints.maxOf { meters(last, it) }
    if (meters(last, first) > 0.25 * centerSpanMeters) return false

    val centerMeters = meters(last, centerPoints.first()) +
        centerPoints.zipWithNext { a, b -> meters(a, b) }.sum() +
        meters(centerPoints.last(), first)

    val durationSec = max((first.timestampMillis - last.timestampMillis) / 1000.0, 1.0)
    return centerMeters / durationSec > 8.0
}

/**
 * Expects points in time order. For each position it tries center runs of 1, 2, … points while a
 * following point exists and the run's newest point is within three minutes of the last kept
 * point. The first run that forms a spike is skipped whole; otherwise the point is kept.
 */
private fun removeGpsSpikes(points: List<MemberTrackPoint>): List<MemberTrackPoint> {
    if (points.size < 3) return points

    val filtered = mutableListOf(points.first())
    var index = 1
    while (index < points.size) {
        val last = filtered.last()
        val spikeCenterSize = generateSequence(1) { it + 1 }
            .takeWhile { centerSize ->
                index + centerSize < points.size && run {
                    val firstSpikePoint = points[index + centerSize - 1]
                    firstSpikePoint.timestampMillis - last.timestampMillis <= 3 * 60 * 1000L
                }
            }
            .firstOrNull { centerSize ->
                isGpsSpike(
                    last = last,
                    center = points.subList(index, index + centerSize),
                    first = points[index + centerSize]
                )
            }
        if (spikeCenterSize != null) {
            index += spikeCenterSize
        } else {
            filtered.add(points[index])
            index++
        }
    }
    return filtered
}

// Вспомогательная геометрия: смещение точки по окружности вокруг basePoint
private fun offsetPoint(basePoint: Point, index: Int, total: Int): Point {
    // The radius grows by 4 m per index from 10 m, and the angles are spread evenly over 360°, so
    // markers fan out in a spiral. A degree of latitude is taken as 111,320 m; a degree of
    // longitude shrinks by cos(latitude). Example: index 0 is 10 m north; index 1 of 4 is 14 m
    // east.
    val baseR = 10.0 + 4.0 * index
    val angle = Math.toRadians(360.0 / total * index)
    val dLat = (baseR / 111_320.0) * cos(angle)
    val dLon = (baseR / (111_320.0 * cos(Math.toRadians(basePoint.latitude)))) * sin(angle)
    return Point(basePoint.latitude + dLat, basePoint.longitude + dLon)
}
