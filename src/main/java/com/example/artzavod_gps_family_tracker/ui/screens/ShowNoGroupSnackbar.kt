/*
 * Shows an error snackbar; the message packs a kind tag, a title and the text, separated by pipe
 * characters.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.material3.SnackbarHostState

/**
 * Всплывающее сообщение об ошибке «нет группы».
 */
internal suspend fun showNoGroupSnackbar(snackbarHostState: SnackbarHostState, noGroupMessage: String) {
    snackbarHostState.showSnackbar("ERROR|Error|$noGroupMessage")
}
