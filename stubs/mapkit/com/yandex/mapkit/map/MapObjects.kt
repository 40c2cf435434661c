/*
 * Stand-in for the map objects of Yandex MapKit (not served by any registry here). Nothing is
 * drawn: a MapObjectCollection keeps the placemarks, polylines and circles the app adds, with
 * their geometry, style, visibility, z-index and tap listeners, so the app's code runs and tests
 * can read what is on the map (children). Only the members the app calls exist.
 */
package com.yandex.mapkit.map

import android.graphics.PointF
import com.yandex.mapkit.geometry.Circle
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.geometry.Polyline
import com.yandex.runtime.image.ImageProvider

/** Stand-in: called when a map object is tapped; returning true consumes the tap. */
fun interface MapObjectTapListener {
    fun onMapObjectTap(mapObject: MapObject, point: Point): Boolean
}

/** Stand-in base of every map object. */
abstract class MapObject internal constructor(val parent: MapObjectCollection) {
    var isVisible: Boolean = true

    // Both `zIndex = x` and `setZIndex(x)` are used by the app, as with the Java original.
    @set:JvmName("assignZIndex")
    var zIndex: Float = 0f

    fun setZIndex(value: Float) {
        zIndex = value
    }

    private val tapListeners = mutableListOf<MapObjectTapListener>()

    fun addTapListener(listener: MapObjectTapListener) {
        if (listener !in tapListeners) tapListeners.add(listener)
    }

    fun removeTapListener(listener: MapObjectTapListener) {
        tapListeners.remove(listener)
    }

    /** Hands a tap to the listeners, newest first, until one consumes it. */
    internal fun dispatchTap(point: Point): Boolean =
        tapListeners.toList().asReversed().any { it.onMapObjectTap(this, point) }
}

/** Stand-in: anchor and rotation of a placemark icon; the setters return the style itself. */
class IconStyle {
    var anchor: PointF? = null
        private set
    var rotationType: RotationType = RotationType.NO_ROTATION
        private set

    fun setAnchor(anchor: PointF): IconStyle = apply { this.anchor = anchor }

    fun setRotationType(type: RotationType): IconStyle = apply { rotationType = type }
}

enum class RotationType { NO_ROTATION, ROTATE }

class PlacemarkMapObject internal constructor(parent: MapObjectCollection, var geometry: Point) :
    MapObject(parent) {
    var direction: Float = 0f
    var icon: ImageProvider? = null
        private set
    var iconStyle: IconStyle = IconStyle()
        private set

    fun setIcon(image: ImageProvider) {
        icon = image
    }

    fun setIconStyle(style: IconStyle) {
        iconStyle = style
    }
}

class PolylineMapObject internal constructor(parent: MapObjectCollection, var geometry: Polyline) :
    MapObject(parent) {
    var strokeColor: Int = 0xFF0066FF.toInt()
    var strokeWidth: Float = 5f
    var turnRadius: Float = 10f
}

class CircleMapObject internal constructor(parent: MapObjectCollection, var geometry: Circle) :
    MapObject(parent) {
    var fillColor: Int = 0
    var strokeColor: Int = 0
    var strokeWidth: Float = 1f
}

/** Stand-in: keeps the objects added to it, in insertion order. */
class MapObjectCollection internal constructor() {
    private val objects = mutableListOf<MapObject>()

    /** What is on the map now (read by tests; the real collection offers traverse()). */
    val children: List<MapObject> get() = objects.toList()

    // A placemark created without a point sits at 0,0 until the app sets its geometry.
    fun addPlacemark(): PlacemarkMapObject = addPlacemark(Point(0.0, 0.0))

    fun addPlacemark(point: Point): PlacemarkMapObject =
        PlacemarkMapObject(this, point).also { objects.add(it) }

    fun addPolyline(polyline: Polyline): PolylineMapObject =
        PolylineMapObject(this, polyline).also { objects.add(it) }

    fun addCircle(circle: Circle): CircleMapObject =
        CircleMapObject(this, circle).also { objects.add(it) }

    fun remove(mapObject: MapObject) {
        objects.remove(mapObject)
    }
}
