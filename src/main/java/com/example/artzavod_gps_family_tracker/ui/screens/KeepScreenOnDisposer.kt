/*
 * Clears keepScreenOn on the host view when the Compose effect that returned it is disposed.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposer(private val hostView: View) : DisposableEffectResult {
    override fun dispose() {
        hostView.keepScreenOn = false
    }
}
