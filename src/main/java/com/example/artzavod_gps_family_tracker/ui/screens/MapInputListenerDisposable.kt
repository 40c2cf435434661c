/*
 * Compose effect cleanup that detaches the tap listener from the map when the effect is disposed.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import com.yandex.mapkit.mapview.MapView

class MapInputListenerDisposable(
    private val mapView: MapView,
    private val inputListener: MapTapInputListener,
) : DisposableEffectResult {
    override fun dispose() {
        // If the map view no longer has a map window, nothing is removed and nothing is logged.
        mapView.mapWindow?.let { mapWindow ->
            mapWindow.map.removeInputListener(inputListener)
            Log.d("PlaceMapPicker", "InputListener removed")
        }
    }
}
