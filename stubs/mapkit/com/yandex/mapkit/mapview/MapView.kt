/*
 * Stand-in for com.yandex.mapkit.mapview.MapView of Yandex MapKit (not served by any registry
 * here). A plain Android view that draws a flat background instead of map tiles; its Map keeps
 * the camera, objects and listeners in memory. A tap on the view is passed to the Map, which
 * finds the tapped object or tells the input listeners.
 */
package com.yandex.mapkit.mapview

import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.yandex.mapkit.map.Map
import kotlin.math.abs

class MapView(context: Context) : FrameLayout(context) {
    val mapWindow: MapWindow = MapWindow(this)

    val map: Map get() = mapWindow.map

    var isStarted: Boolean = false
        private set

    private var downX = 0f
    private var downY = 0f
    private var downTime = 0L

    init {
        setBackgroundColor(Color.rgb(0xE8, 0xE6, 0xDF))
        isClickable = true
    }

    fun onStart() {
        isStarted = true
    }

    fun onStop() {
        isStarted = false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                downTime = event.eventTime
            }
            MotionEvent.ACTION_UP -> {
                val slop = ViewConfiguration.get(context).scaledTouchSlop
                if (abs(event.x - downX) <= slop && abs(event.y - downY) <= slop) {
                    val longTap = event.eventTime - downTime >= ViewConfiguration.getLongPressTimeout()
                    map.tap(event.x, event.y, longTap)
                }
            }
        }
        return true
    }
}

/** Stand-in: the window a MapView renders into; its size is the view's size in pixels. */
class MapWindow internal constructor(private val view: MapView) {
    val map: Map = Map(this)

    internal val density: Float get() = view.resources.displayMetrics.density

    fun width(): Int = view.width

    fun height(): Int = view.height
}
