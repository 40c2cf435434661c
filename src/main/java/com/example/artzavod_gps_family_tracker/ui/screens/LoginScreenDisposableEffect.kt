/*
 * A DisposableEffect result whose dispose callback does nothing on disposal.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.runtime.DisposableEffectResult

class LoginScreenDisposableEffect : DisposableEffectResult {
    override fun dispose() {}
}
