/*
 * Callback-style group calls used by the main screen's handlers in MainActivity.kt: each runs
 * its repository request on the IO dispatcher and then calls onSuccess, or onError with a
 * sanitized message, back on the caller's dispatcher. Written from those callers; the requests
 * are GroupRepository's.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.example.artzavod_gps_family_tracker.groups.Place
import com.example.artzavod_gps_family_tracker.ui.MainViewModel
import com.example.artzavod_gps_family_tracker.ui.util.ErrorSanitizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun <T> groupCall(
    fallback: String,
    request: () -> Result<T>,
    onSuccess: suspend () -> Unit,
    onError: (String) -> Unit
) {
    // A thrown exception and a failed Result both end in onError.
    val result = withContext(Dispatchers.IO) { runCatching { request().getOrThrow() } }
    result.onSuccess { onSuccess() }
        .onFailure { onError(ErrorSanitizer.sanitize(it.message, fallback)) }
}

internal suspend fun updateGroupName(
    token: String,
    groupId: Long,
    name: String,
    onSuccess: suspend () -> Unit,
    onError: (String) -> Unit
) = groupCall("Failed to update group", { GroupRepository.updateGroup(token, groupId, name) }, onSuccess, onError)

internal suspend fun removeGroupMember(
    token: String,
    groupId: Long,
    memberId: Long,
    onSuccess: suspend () -> Unit,
    onError: (String) -> Unit
) = groupCall("Failed to remove member", { GroupRepository.removeMember(token, groupId, memberId) }, onSuccess, onError)

internal suspend fun deleteGroup(
    token: String,
    groupId: Long,
    onSuccess: suspend () -> Unit,
    onError: (String) -> Unit
) = groupCall("Failed to delete group", { GroupRepository.deleteGroup(token, groupId) }, onSuccess, onError)

internal suspend fun leaveGroup(
    token: String,
    groupId: Long,
    onSuccess: suspend () -> Unit,
    onError: (String) -> Unit
) = groupCall("Failed to leave group", { GroupRepository.leaveGroup(token, groupId) }, onSuccess, onError)

/**
 * Creates the place in the group when it has no server id yet, otherwise updates it; on success
 * the groups are reloaded and onSaved runs, on failure the groups status shows the error.
 */
internal suspend fun savePlaceToGroup(
    authToken: String,
    group: GroupInfo,
    place: Place,
    model: MainViewModel,
    context: Context,
    onSaved: () -> Unit
) = groupCall(
    "Failed to save place",
    {
        if (place.id <= 0L) {
            GroupRepository.createPlace(
                authToken, group.id, place.name, place.latitude, place.longitude,
                place.radiusMeters, place.iconName, place.groupIds.ifEmpty { listOf(group.id) }
            )
        } else {
            GroupRepository.updatePlace(
                authToken, group.id, place.id, place.name, place.latitude, place.longitude,
                place.radiusMeters, place.iconName, place.groupIds.ifEmpty { null }
            )
        }
    },
    onSuccess = {
        model.refreshGroups(context)
        onSaved()
    },
    onError = { model.updateGroupsStatus(it) }
)
