/*
 * Applies a nested delete-group outcome to the view model and the screen's state flags. Full
 * success posts a status and clears the selection if it pointed at the deleted group. It then
 * closes the editor, shows the groups list and refreshes groups. A repository failure only posts a
 * status, and a thrown exception also marks the backend unavailable.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.ui.MainViewModel
import com.example.artzavod_gps_family_tracker.ui.util.ErrorSanitizer

/**
 * Handle delete group result
 */
internal suspend fun handleDeleteGroupResult(
    result: Result<Result<Unit>>,
    viewModel: MainViewModel,
    selectedGroupId: Long?,
    editGroup: GroupInfo,
    context: Context,
    showGroupEdit: MutableState<Boolean>,
    editingGroupId: MutableState<Long?>,
    showGroupsList: MutableState<Boolean>,
) {
    result.onSuccess { inner ->
        inner.onSuccess {
            viewModel.updateGroupsStatus("Group deleted")
            // A null selectedGroupId never matches, so the selection is cleared only when the
            // deleted group was the selected one.
            if (selectedGroupId == editGroup.id) {
                viewModel.setSelectedGroup(context, null)
            }
            showGroupEdit.value = false
            editingGroupId.value = null
            showGroupsList.value = true
            viewModel.refreshGroups(context)
        }.onFailure { e ->
            viewModel.updateGroupsStatus(ErrorSanitizer.sanitize(e.message, "Failed to delete group"))
        }
    }.onFailure { e ->
        viewModel.setBackendStatus(false, true, ErrorSanitizer.sanitize(e.message, "Backend unavailable"), false)
        viewModel.updateGroupsStatus(ErrorSanitizer.sanitize(e.message, "Failed to delete group"))
    }
}
