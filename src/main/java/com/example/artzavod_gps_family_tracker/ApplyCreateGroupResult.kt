/*
 * Turns a nested create-group result into view model updates and dialog flags, telling a thrown
 * exception apart from a failure the repository reported.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.ui.MainViewModel
import com.example.artzavod_gps_family_tracker.ui.util.ErrorSanitizer
import kotlinx.coroutines.CoroutineScope

/** Applies create-group result on main thread. */
internal fun applyCreateGroupResult(
    result: Result<Result<GroupInfo>>,
    viewModel: MainViewModel,
    authToken: String,
    backendAvailable: Boolean,
    tokenValid: Boolean,
    scope: CoroutineScope,
    context: Context,
    showCreateGroup: MutableState<Boolean>,
    createGroupFromGroupsList: MutableState<Boolean>,
    showGroupPicker: MutableState<Boolean>,
    showGroupsList: MutableState<Boolean>
) {
    // Cleared first so that every outcome ends the loading state.
    viewModel.updateGroupsLoading(false)
    // Outer success only means nothing was thrown; the inner Result still decides between created
    // and rejected.
    result.onSuccess { inner ->
        inner.onSuccess { g ->
            viewModel.updateGroupsStatus("Group created")
            refreshGroups(authToken, backendAvailable, tokenValid, scope, viewModel, context)
            viewModel.setSelectedGroup(context, g.id)
            // The four dialog flags are reset only on success, so after any failure the dialogs
            // stay open showing the status message.
            showCreateGroup.value = false
            createGroupFromGroupsList.value = false
            showGroupPicker.value = false
            showGroupsList.value = false
        }
        inner.onFailure { e ->
            viewModel.updateGroupsStatus(ErrorSanitizer.sanitize(e.message, "Failed to create group"))
        }
    }
    // A thrown exception also marks the backend as unavailable, not just the groups status.
    result.onFailure { e ->
        viewModel.setBackendStatus(false, true, ErrorSanitizer.sanitize(e.message, "Backend unavailable"), false)
        viewModel.updateGroupsStatus(ErrorSanitizer.sanitize(e.message, "Failed to create group"))
    }
}
