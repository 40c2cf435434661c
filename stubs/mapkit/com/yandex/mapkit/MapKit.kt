/*
 * Stand-in for Yandex MapKit (com.yandex.android:maps.mobile), which no registry here serves.
 * Only the members the app calls exist. No map is rendered: MapKitFactory keeps the API key and
 * the started/stopped state in memory.
 */
package com.yandex.mapkit

import android.content.Context

/** Stand-in: keeps the key and one MapKit instance; initialize needs a key, as the real one does. */
object MapKitFactory {
    private var apiKey: String? = null
    private var instance: MapKit? = null

    @JvmStatic
    fun setApiKey(key: String) {
        apiKey = key
    }

    @JvmStatic
    fun initialize(context: Context) {
        check(!apiKey.isNullOrBlank()) { "MapKitFactory.setApiKey must be called before initialize" }
        if (instance == null) instance = MapKit()
    }

    @JvmStatic
    fun getInstance(): MapKit =
        instance ?: throw UnsatisfiedLinkError("MapKitFactory is not initialized")
}

/** Stand-in: counts onStart/onStop so the started state can be read. */
class MapKit internal constructor() {
    var isStarted: Boolean = false
        private set

    fun onStart() {
        isStarted = true
    }

    fun onStop() {
        isStarted = false
    }
}

/** Stand-in for camera animations; moves in the stand-in are applied at once. */
class Animation(val type: Type, val duration: Float) {
    enum class Type { SMOOTH, LINEAR }
}

/** Stand-in: a point on the screen, in pixels. */
class ScreenPoint(val x: Float, val y: Float)

/** Stand-in: a screen rectangle, in pixels. */
class ScreenRect(val topLeft: ScreenPoint, val bottomRight: ScreenPoint)
