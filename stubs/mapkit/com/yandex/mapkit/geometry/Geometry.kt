/*
 * Stand-in for the geometry classes of Yandex MapKit (not served by any registry here): plain
 * value holders with only the members the app calls.
 */
package com.yandex.mapkit.geometry

/** Stand-in: a WGS84 point. Two points with the same coordinates are equal. */
data class Point(val latitude: Double, val longitude: Double)

/** Stand-in: a latitude/longitude box given by its south-west and north-east corners. */
class BoundingBox(val southWest: Point, val northEast: Point)

/** Stand-in: a circle with its radius in meters. */
class Circle(val center: Point, val radius: Float)

/** Stand-in: a line through the given points. */
class Polyline(val points: List<Point>)

/** Stand-in: the geometry the app passes to Map.cameraPosition (a bounding box). */
class Geometry private constructor(val boundingBox: BoundingBox) {
    companion object {
        @JvmStatic
        fun fromBoundingBox(box: BoundingBox): Geometry = Geometry(box)
    }
}
