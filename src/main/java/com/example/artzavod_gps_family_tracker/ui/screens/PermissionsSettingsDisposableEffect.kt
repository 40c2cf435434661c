/*
 * Serves as the cleanup result of a Compose DisposableEffect, detaching a lifecycle observer from
 * its owner's lifecycle when the effect is disposed.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class PermissionsSettingsDisposableEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removing the observer here stops lifecycle events from reaching it after the effect leaves
     * composition.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
