/*
 * Leaves a group and updates the UI: it posts a progress status, calls the repository on the IO
 * dispatcher, and returns to the main dispatcher to apply the outcome. On success it clears a
 * matching selection, closes the group editor, shows the group list and reloads groups.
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

private suspend fun leaveGroupCoroutine(
    viewModel: MainViewModel,
    authToken: String,
    editGroup: GroupInfo,
    selectedGroupId: Long?,
    context: Context,
    showGroupEdit: MutableState<Boolean>,
    editingGroupId: MutableState<Long?>,
    showGroupsList: MutableState<Boolean>
) {
    viewModel.updateGroupsStatus("Leaving group...")
    val result = withContext(Dispatchers.IO) { runCatching { GroupRepository.leaveGroup(authToken, editGroup.id) } }
    withContext(Dispatchers.Main) {
        // Outer result: the call itself failed; inner result: the backend rejected the request
        result.onSuccess { r ->
            r.onSuccess {
                viewModel.updateGroupsStatus("Left group")
                // The selection is cleared only when the left group is the selected one: selected
                // 5 and left 5 clears it, while selected 7 or null keeps it.
                if (selectedGroupId != null && selectedGroupId == editGroup.id) {
                    viewModel.setSelectedGroup(context, null)
                }
                // Closes the editor, clears the edited id and returns to the groups list.
                showGroupEdit.value = false
                editingGroupId.value = null
                showGroupsList.value = true
                // Reloads groups so the list reflects membership after leaving.
                viewModel.refreshGroups(context)
            }.onFailure { e ->
                viewModel.updateGroupsStatus(ErrorSanitizer.sanitize(e.message, "Failed to leave group"))
            }
        }.onFailure { e ->
            viewModel.setBackendStatus(false, true, ErrorSanitizer.sanitize(e.message, "Backend unavailable"), false)
            // Unlike a backend rejection, a thrown failure also reports through setBackendStatus.
            viewModel.updateGroupsStatus(ErrorSanitizer.sanitize(e.message, "Failed to leave group"))
        }
    }
}
