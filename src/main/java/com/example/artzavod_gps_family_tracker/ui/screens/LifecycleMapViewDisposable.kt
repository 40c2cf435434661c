/*
 * Cleanup returned from a DisposableEffect that ties a MapView to a lifecycle: disposing
 * unregisters the lifecycle observer and stops the map view.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.yandex.mapkit.mapview.MapView

class LifecycleMapViewDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView
) : DisposableEffectResult {

    override fun dispose() {
        lifecycle.removeObserver(observer)
        // The observer is removed first, so no lifecycle event reaches it after the map view is
        // stopped.
        mapView.onStop()
    }
}
