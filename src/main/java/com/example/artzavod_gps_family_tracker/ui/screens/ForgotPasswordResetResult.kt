/*
 * Handles a password reset result: it clears the loading flag, then on success passes the message
 * to showInfo and calls onDone, or on failure passes an error text to showError.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class ForgotPasswordResetResult(
    private val result: Result<String>,
    private val isLoading: MutableState<Boolean>,
    private val onDone: () -> Unit,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) {
    fun handle() {
        // This is cleared first, so loading ends on success and on failure alike.
        isLoading.value = false
        result.onSuccess { msg ->
            snackbarHostState.showInfo(scope, msg)
            onDone()
        }
        result.onFailure {
            snackbarHostState.showError(scope, it.message ?: "The code is wrong or has expired.")
        }
    }
}
