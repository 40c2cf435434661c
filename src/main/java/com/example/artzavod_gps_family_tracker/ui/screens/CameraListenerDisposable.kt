/*
 * Returned from a Compose DisposableEffect so that leaving composition or changing keys detaches
 * the camera listener from the map.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.yandex.mapkit.map.CameraListener
import com.yandex.mapkit.mapview.MapView

class CameraListenerDisposable(
    private val mapView: MapView,
    private val cameraListener: CameraListener
) : DisposableEffectResult {

    override fun dispose() {
        mapView.map.removeCameraListener(cameraListener)
    }
}
