/*
 * Renames a group on the IO dispatcher, then on the main thread clears the saving flag and reports
 * the outcome through the view model's group status.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.example.artzavod_gps_family_tracker.ui.MainViewModel
import com.example.artzavod_gps_family_tracker.ui.util.ErrorSanitizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveGroupName(
    authToken: String?, editGroup: GroupInfo, newName: String,
    isSavingGroupName: MutableState<Boolean>, viewModel: MainViewModel, context: Context
) {
    // The repository call returns its own Result, so the outer failure means the call threw and
    // the inner failure means it reported an error.
    val result = withContext(Dispatchers.IO) { runCatching { GroupRepository.updateGroup(authToken.orEmpty(), editGroup.id, newName) } }
    withContext(Dispatchers.Main) {
        // Cleared before any branch runs, so saving stops on success and on both failures.
        isSavingGroupName.value = false
        result.onSuccess {
            // Only a successful save refreshes the group list.
            it.onSuccess { viewModel.updateGroupsStatus("Saved"); viewModel.refreshGroups(context) }
            it.onFailure { t -> viewModel.updateGroupsStatus(ErrorSanitizer.sanitize(t.message, "Failed to update group")) }
        }.onFailure { t ->
            viewModel.setBackendStatus(false, true, ErrorSanitizer.sanitize(t.message, "Backend unavailable"), false)
            viewModel.updateGroupsStatus(ErrorSanitizer.sanitize(t.message, "Failed to update group"))
        }
    }
}
