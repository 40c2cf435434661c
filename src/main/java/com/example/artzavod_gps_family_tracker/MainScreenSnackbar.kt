/*
 * Keeps one shared composable lambda that draws each snackbar through AppSnackbar, so every use
 * reuses the same instance instead of creating a new lambda.
 */
package com.example.artzavod_gps_family_tracker

import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import com.example.artzavod_gps_family_tracker.ui.components.AppSnackbar

internal object MainScreenSnackbar {
    /**
     * Takes the SnackbarData it is given and passes it unchanged to AppSnackbar.
     */
    internal val appSnackbar: @Composable (SnackbarData) -> Unit = { data ->
        AppSnackbar(data)
    }
}
