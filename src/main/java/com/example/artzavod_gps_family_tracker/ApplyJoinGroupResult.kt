/*
 * Turns a nested join-group result into view model updates and closes the join and picker dialogs
 * on success, handling outcomes the same way as create-group.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.ui.MainViewModel
import com.example.artzavod_gps_family_tracker.ui.util.ErrorSanitizer
import kotlinx.coroutines.CoroutineScope

/** Applies join-group result on main thread. */
internal fun applyJoinGroupResult(
    result: Result<Result<GroupInfo>>,
    viewModel: MainViewModel,
    authToken: String,
    backendAvailable: Boolean,
    tokenValid: Boolean,
    scope: CoroutineScope,
    context: Context,
    showJoinGroup: MutableState<Boolean>,
    showGroupPicker: MutableState<Boolean>
) {
    // Cleared before any branch so that every outcome ends the loading state.
    viewModel.updateGroupsLoading(false)
    // Outer success only means nothing was thrown; the inner Result decides between joined and
    // rejected.
    result.onSuccess { inner ->
        inner.onSuccess { g ->
            viewModel.updateGroupsStatus("Group joined")
            refreshGroups(authToken, backendAvailable, tokenValid, scope, viewModel, context)
            viewModel.setSelectedGroup(context, g.id)
            // Only these two dialogs close; on failure they stay open so the user can retry with
            // another code.
            showJoinGroup.value = false
            showGroupPicker.value = false
        }
        inner.onFailure { e ->
            viewModel.updateGroupsStatus(ErrorSanitizer.sanitize(e.message, "Failed to join group"))
        }
    }
    // A thrown exception also marks the backend as unavailable.
    result.onFailure { e ->
        viewModel.setBackendStatus(false, true, ErrorSanitizer.sanitize(e.message, "Backend unavailable"), false)
        viewModel.updateGroupsStatus(ErrorSanitizer.sanitize(e.message, "Failed to join group"))
    }
}
