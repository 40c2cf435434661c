/*
 * Handles a send-code result: it clears the loading flag, then on success sets codeSent and passes
 * the message to showInfo, or on failure passes an error text to showError.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class ForgotPasswordSendCodeResult(
    private val result: Result<String>,
    private val isLoading: MutableState<Boolean>,
    private val codeSent: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) {
    fun handle() {
        isLoading.value = false
        result.onSuccess { msg ->
            codeSent.value = true
            snackbarHostState.showInfo(scope, msg)
        }
        result.onFailure {
            // A fixed text is used when the exception carries no message.
            val err = it.message ?: "Could not send the email. Try again later."
            snackbarHostState.showError(scope, err)
        }
    }
}
