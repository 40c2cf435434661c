/*
 * Cleanup returned from a DisposableEffect that unregisters a lifecycle observer once the effect
 * leaves composition.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverRemover(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {

    override fun dispose() {
        // The owner's lifecycle is looked up at dispose time rather than captured at construction.
        owner.lifecycle.removeObserver(observer)
    }
}
