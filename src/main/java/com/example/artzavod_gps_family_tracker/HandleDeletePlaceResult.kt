/*
 * Turns a nested delete-place outcome into view-model updates. Full success refreshes groups and
 * calls onSuccess. A repository failure sets a groups status message. A thrown exception also
 * marks the backend unavailable.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context
import com.example.artzavod_gps_family_tracker.ui.MainViewModel
import com.example.artzavod_gps_family_tracker.ui.util.ErrorSanitizer

/**
 * Handle delete place result
 */
internal suspend fun handleDeletePlaceResult(
    result: Result<Result<Unit>>,
    viewModel: MainViewModel,
    context: Context,
    onSuccess: () -> Unit,
) {
    result.onSuccess { inner ->
        inner.onSuccess {
            // The refresh is requested before the caller's callback runs.
            viewModel.refreshGroups(context)
            onSuccess()
        }.onFailure { e ->
            viewModel.updateGroupsStatus(ErrorSanitizer.sanitize(e.message, "Failed to delete place"))
        }
    }.onFailure { e ->
        viewModel.setBackendStatus(false, true, ErrorSanitizer.sanitize(e.message, "Backend unavailable"), false)
        viewModel.updateGroupsStatus(ErrorSanitizer.sanitize(e.message, "Failed to delete place"))
    }
}
