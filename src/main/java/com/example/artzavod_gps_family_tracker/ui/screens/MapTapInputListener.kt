/*
 * Forwards single map taps to a callback with the tapped point and logs the coordinates.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.util.Log
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.InputListener
import com.yandex.mapkit.map.Map

class MapTapInputListener(
    private val onPointSelected: (Point) -> Unit,
) : InputListener {
    override fun onMapTap(map: Map, point: Point) {
        Log.d("PlaceMapPicker", "Map tapped at ${point.latitude}, ${point.longitude}")
        onPointSelected(point)
    }

    /**
     * Long taps do nothing, so only a short tap selects a point.
     */
    override fun onMapLongTap(map: Map, point: Point) {
    }
}
