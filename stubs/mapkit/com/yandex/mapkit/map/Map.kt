/*
 * Stand-in for com.yandex.mapkit.map.Map of Yandex MapKit (not served by any registry here).
 * Nothing is rendered. The map keeps its camera position, its map objects and its listeners in
 * memory; move() changes the camera and tells the camera listeners (on the main looper, as the
 * real map does); a tap on the MapView is turned into a point with a Web-Mercator projection and
 * handed to the tapped object's listeners or else to the input listeners. Only the members the
 * app calls exist.
 */
package com.yandex.mapkit.map

import android.os.Handler
import android.os.Looper
import com.yandex.mapkit.Animation
import com.yandex.mapkit.ScreenRect
import com.yandex.mapkit.geometry.Geometry
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.mapview.MapWindow
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tan

class CameraPosition(val target: Point, val zoom: Float, val azimuth: Float, val tilt: Float)

enum class CameraUpdateReason { GESTURES, APPLICATION }

fun interface CameraListener {
    fun onCameraPositionChanged(
        map: Map,
        cameraPosition: CameraPosition,
        cameraUpdateReason: CameraUpdateReason,
        finished: Boolean
    )
}

interface InputListener {
    fun onMapTap(map: Map, point: Point)
    fun onMapLongTap(map: Map, point: Point)
}

class Map internal constructor(private val window: MapWindow) {
    fun interface CameraCallback {
        fun onMoveFinished(completed: Boolean)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val cameraListeners = mutableListOf<CameraListener>()
    private val inputListeners = mutableListOf<InputListener>()

    val mapObjects: MapObjectCollection = MapObjectCollection()

    var cameraPosition: CameraPosition = CameraPosition(Point(0.0, 0.0), 1f, 0f, 0f)
        private set

    fun addCameraListener(listener: CameraListener) {
        if (listener !in cameraListeners) cameraListeners.add(listener)
    }

    fun removeCameraListener(listener: CameraListener) {
        cameraListeners.remove(listener)
    }

    fun addInputListener(listener: InputListener) {
        if (listener !in inputListeners) inputListeners.add(listener)
    }

    fun removeInputListener(listener: InputListener) {
        inputListeners.remove(listener)
    }

    fun move(position: CameraPosition) = move(position, null, null)

    // The stand-in applies every move at once; the animation only decides nothing here.
    fun move(position: CameraPosition, animation: Animation?, callback: CameraCallback?) {
        cameraPosition = CameraPosition(
            position.target,
            position.zoom.coerceIn(MIN_ZOOM, MAX_ZOOM),
            position.azimuth,
            position.tilt
        )
        val moved = cameraPosition
        mainHandler.post {
            cameraListeners.toList().forEach {
                it.onCameraPositionChanged(this, moved, CameraUpdateReason.APPLICATION, true)
            }
            callback?.onMoveFinished(true)
        }
    }

    /**
     * The camera that shows the geometry's bounding box inside [focus] (screen pixels), azimuth
     * and tilt as given. Needs a laid-out window; with none the current camera is returned.
     */
    fun cameraPosition(geometry: Geometry, azimuth: Float, tilt: Float, focus: ScreenRect): CameraPosition {
        val width = window.width().toDouble()
        val height = window.height().toDouble()
        if (width <= 0 || height <= 0) return cameraPosition
        val box = geometry.boundingBox
        val focusW = (focus.bottomRight.x - focus.topLeft.x).toDouble().coerceAtLeast(1.0)
        val focusH = (focus.bottomRight.y - focus.topLeft.y).toDouble().coerceAtLeast(1.0)
        // Spans in world pixels at zoom 0.
        val x1 = worldX(box.southWest.longitude, 0f)
        val x2 = worldX(box.northEast.longitude, 0f)
        val y1 = worldY(box.northEast.latitude, 0f)
        val y2 = worldY(box.southWest.latitude, 0f)
        val spanX = (x2 - x1).coerceAtLeast(1e-9)
        val spanY = (y2 - y1).coerceAtLeast(1e-9)
        val zoom = log2(min(focusW / spanX, focusH / spanY)).toFloat().coerceIn(MIN_ZOOM, MAX_ZOOM)
        // The box centre goes to the focus centre: shift the camera target by the offset of the
        // focus centre from the window centre.
        val centerX = worldX((box.southWest.longitude + box.northEast.longitude) / 2, zoom)
        val centerY = (worldY(box.northEast.latitude, zoom) + worldY(box.southWest.latitude, zoom)) / 2
        val focusCx = (focus.topLeft.x + focus.bottomRight.x) / 2.0
        val focusCy = (focus.topLeft.y + focus.bottomRight.y) / 2.0
        val targetX = centerX - (focusCx - width / 2)
        val targetY = centerY - (focusCy - height / 2)
        return CameraPosition(Point(latitudeOf(targetY, zoom), longitudeOf(targetX, zoom)), zoom, azimuth, tilt)
    }

    /** Screen position (pixels) of [point] under the current camera; azimuth and tilt ignored. */
    internal fun screenOf(point: Point): Pair<Double, Double> {
        val cp = cameraPosition
        val x = worldX(point.longitude, cp.zoom) - worldX(cp.target.longitude, cp.zoom) + window.width() / 2.0
        val y = worldY(point.latitude, cp.zoom) - worldY(cp.target.latitude, cp.zoom) + window.height() / 2.0
        return x to y
    }

    /** The point under the screen position (pixels). */
    internal fun pointAt(x: Float, y: Float): Point {
        val cp = cameraPosition
        val wx = worldX(cp.target.longitude, cp.zoom) + (x - window.width() / 2.0)
        val wy = worldY(cp.target.latitude, cp.zoom) + (y - window.height() / 2.0)
        return Point(latitudeOf(wy, cp.zoom), longitudeOf(wx, cp.zoom))
    }

    /** A tap at the screen position: the topmost hit visible object first, else the input listeners. */
    internal fun tap(x: Float, y: Float, longTap: Boolean) {
        val point = pointAt(x, y)
        if (!longTap) {
            val hits = mapObjects.children
                .filter { it.isVisible && hitTest(it, x.toDouble(), y.toDouble()) }
                .sortedByDescending { it.zIndex }
            if (hits.any { it.dispatchTap(point) }) return
        }
        inputListeners.toList().forEach { if (longTap) it.onMapLongTap(this, point) else it.onMapTap(this, point) }
    }

    private fun hitTest(mapObject: MapObject, x: Double, y: Double): Boolean {
        val slop = TAP_SLOP_DP * window.density
        return when (mapObject) {
            is PlacemarkMapObject -> {
                val (px, py) = screenOf(mapObject.geometry)
                val bitmap = mapObject.icon?.image
                val w = bitmap?.width?.toDouble() ?: (2 * slop)
                val h = bitmap?.height?.toDouble() ?: (2 * slop)
                val anchor = mapObject.iconStyle.anchor
                val left = px - (anchor?.x ?: 0.5f) * w
                val top = py - (anchor?.y ?: 0.5f) * h
                x in left..(left + w) && y in top..(top + h)
            }
            is PolylineMapObject -> mapObject.geometry.points.map { screenOf(it) }.zipWithNext().any { (a, b) ->
                segmentDistance(x, y, a, b) <= max(slop, mapObject.strokeWidth * window.density.toDouble())
            }
            is CircleMapObject -> {
                val c = mapObject.geometry.center
                val p = pointAt(x.toFloat(), y.toFloat())
                metersBetween(c, p) <= mapObject.geometry.radius
            }
            else -> false
        }
    }

    private fun segmentDistance(x: Double, y: Double, a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val dx = b.first - a.first
        val dy = b.second - a.second
        val len2 = dx * dx + dy * dy
        val t = if (len2 == 0.0) 0.0 else (((x - a.first) * dx + (y - a.second) * dy) / len2).coerceIn(0.0, 1.0)
        return hypot(x - (a.first + t * dx), y - (a.second + t * dy))
    }

    private fun metersBetween(a: Point, b: Point): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(b.latitude - a.latitude)
        val dLon = Math.toRadians(b.longitude - a.longitude)
        val h = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) * sin(dLon / 2).pow(2)
        return 2 * r * atan(kotlin.math.sqrt(h) / kotlin.math.sqrt(1 - h))
    }

    // Web Mercator in pixels: the world is TILE_DP * density * 2^zoom pixels wide.
    private fun worldSize(zoom: Float): Double = TILE_DP * window.density * 2.0.pow(zoom.toDouble())

    private fun worldX(longitude: Double, zoom: Float): Double = (longitude + 180.0) / 360.0 * worldSize(zoom)

    private fun worldY(latitude: Double, zoom: Float): Double {
        val lat = Math.toRadians(latitude.coerceIn(-85.05112878, 85.05112878))
        return (1.0 - ln(tan(lat) + 1.0 / cos(lat)) / PI) / 2.0 * worldSize(zoom)
    }

    private fun longitudeOf(worldX: Double, zoom: Float): Double = worldX / worldSize(zoom) * 360.0 - 180.0

    private fun latitudeOf(worldY: Double, zoom: Float): Double {
        val n = PI * (1.0 - 2.0 * worldY / worldSize(zoom))
        return Math.toDegrees(atan(0.5 * (exp(n) - exp(-n))))
    }

    private companion object {
        const val TILE_DP = 256.0
        const val TAP_SLOP_DP = 12.0
        const val MIN_ZOOM = 0f
        const val MAX_ZOOM = 21f
    }
}
