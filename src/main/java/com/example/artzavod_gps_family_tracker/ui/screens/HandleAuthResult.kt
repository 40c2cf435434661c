/*
 * Applies an authentication Result to the login screen state. Loading always ends. A success
 * records a status text and passes the token to onLoginSuccess, and a failure clears the status
 * and shows a snackbar.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun handleAuthResult(
    result: Result<String>,
    isLoading: MutableState<Boolean>,
    onLoginSuccess: (String) -> Unit,
    isRegister: MutableState<Boolean>,
    status: MutableState<String?>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState
) {
    isLoading.value = false
    if (result.isSuccess) {
        val token = result.getOrThrow()
        status.value = if (isRegister.value) "Register success" else "Login success"
        onLoginSuccess(token)
    }
    val err = result.exceptionOrNull()
    if (err != null) {
        // Falls back to a generic text when the exception has no message.
        val msg = err.message ?: if (isRegister.value) "Register failed" else "Login failed"
        status.value = null
        scope.launch {
            val title = if (isRegister.value) {
                "Registration failed"
            } else {
                "Login failed"
            }
            // The snackbar text is one pipe-separated string of ERROR, the title and the message.
            snackbarHostState.showSnackbar("ERROR|$title|$msg")
        }
    }
}
