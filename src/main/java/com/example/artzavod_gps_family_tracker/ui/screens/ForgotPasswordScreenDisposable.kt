/*
 * Supplies an effect result whose dispose does nothing, so there is nothing to clean up.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.runtime.DisposableEffectResult

private class ForgotPasswordScreenDisposable : DisposableEffectResult {
    override fun dispose() {}
}
