/*
 * Deletes a group off the main thread: it posts a progress status, runs the repository delete on
 * the IO dispatcher, then passes the wrapped outcome to handleDeleteGroupResult on the main
 * dispatcher.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.example.artzavod_gps_family_tracker.ui.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun deleteGroupCoroutine(
    viewModel: MainViewModel,
    authToken: String,
    editGroup: GroupInfo,
    selectedGroupId: Long?,
    context: Context,
    showGroupEdit: MutableState<Boolean>,
    editingGroupId: MutableState<Long?>,
    showGroupsList: MutableState<Boolean>
) {
    viewModel.updateGroupsStatus("Deleting group...")
    // runCatching turns any exception from the repository call into a failed Result, so a network
    // error reaches the handler instead of escaping the coroutine.
    val res = withContext(Dispatchers.IO) { runCatching { GroupRepository.deleteGroup(authToken, editGroup.id) } }
    withContext(Dispatchers.Main) {
        // Switches back to Main because the handler receives Compose state flags it may write.
        handleDeleteGroupResult(res, viewModel, selectedGroupId, editGroup, context, showGroupEdit, editingGroupId, showGroupsList)
    }
}
