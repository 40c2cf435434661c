/*
 * Shows a long-lasting snackbar for a given snackbar type.
 */
package com.example.artzavod_gps_family_tracker

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.example.artzavod_gps_family_tracker.ui.components.AppSnackbarType

internal suspend fun showTypedSnackbar(state: SnackbarHostState, type: AppSnackbarType, text: String) {
    // The message joins the type name, the fixed word Updates and the text with pipes.
    state.showSnackbar("${type.name}|Updates|$text", duration = SnackbarDuration.Long)
}
