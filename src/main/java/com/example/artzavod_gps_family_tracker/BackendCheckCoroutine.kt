/*
 * Forwards its arguments unchanged to runBackendCheck, giving callers a suspend entry point that
 * checks the backend and token using the view model, the current status values and the context.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context

import com.example.artzavod_gps_family_tracker.ui.MainViewModel

private suspend fun backendCheckCoroutine(
    authToken: String?,
    viewModel: MainViewModel,
    backendAvailable: Boolean,
    tokenValid: Boolean,
    backendStatus: String,
    context: Context
) {
    runBackendCheck(
        authToken = authToken.orEmpty(),
        model = viewModel,
        backendAvailable = backendAvailable,
        tokenValid = tokenValid,
        backendStatus = backendStatus,
        context = context
    )
}
