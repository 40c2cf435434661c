/*
 * Applies the nested result of a member removal to the view model, switching loading off first,
 * then refreshing the edited group's members on success or setting an ErrorSanitizer message with
 * a fallback text on failure.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.ui.MainViewModel
import com.example.artzavod_gps_family_tracker.ui.util.ErrorSanitizer

internal suspend fun handleRemoveMemberResult(
    viewModel: MainViewModel,
    result: Result<Result<Unit>>,
    context: Context,
    editGroup: GroupInfo
) {
    viewModel.updateGroupsLoading(false)
    result.onSuccess {
        it.onSuccess { viewModel.updateGroupsStatus("Member removed"); viewModel.refreshMembers(context, editGroup.id) }
        it.onFailure { t -> viewModel.updateGroupsStatus(ErrorSanitizer.sanitize(t.message, "Failed to remove member")) }
    }.onFailure { t ->
        viewModel.setBackendStatus(false, true, ErrorSanitizer.sanitize(t.message, "Backend unavailable"), false)
        viewModel.updateGroupsStatus(ErrorSanitizer.sanitize(t.message, "Failed to remove member"))
    }
}
