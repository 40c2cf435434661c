/*
 * Compose effect cleanup that, when disposed, stops observing the lifecycle and then stops the map
 * view.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.yandex.mapkit.mapview.MapView

class MapViewLifecycleDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed before onStop, so it gets no further lifecycle events once the
        // map view is stopped.
        lifecycle.removeObserver(observer)
        mapView.onStop()
    }
}
