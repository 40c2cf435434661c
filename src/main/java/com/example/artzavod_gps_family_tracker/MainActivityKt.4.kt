/*
 * Turns main-screen events into changes of Compose state flags, MainViewModel calls and coroutine
 * launches. Most helpers only flip MutableState values the caller owns, so which dialogs and
 * screens are visible is set entirely by which of those states are passed in. Network actions
 * first check for a selected group and a non-blank token, then launch on the given scope, and
 * their success and error callbacks report status and reload data through the model. One flag set
 * when the group editor opens is read by several close helpers, which clear it and raise a confirm
 * state.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.groups.Place
import com.example.artzavod_gps_family_tracker.profile.UserProfile
import com.example.artzavod_gps_family_tracker.ui.MainViewModel
import com.example.artzavod_gps_family_tracker.ui.components.AppSnackbarType
import com.example.artzavod_gps_family_tracker.ui.screens.SettingsSection
import com.example.artzavod_gps_family_tracker.update.AppRelease
import com.example.artzavod_gps_family_tracker.update.AppUpdateManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Callbacks of the main screen: snackbar messages, dialog flag handling,
// group and place editing, update prompts and profile saving.

internal fun infoSnackbar(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    message: String
) {
    // The snackbar text is a type, a title and the message joined by pipes, handed to
    // showGlobalSnackbar.
    showGlobalSnackbar(scope, snackbarHostState, "INFO|Information|$message")
}

internal fun feedbackSnackbar(
    context: Context,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    message: String
) {
    // A message counts as success only when it exactly equals one of these three localized
    // strings; any other text, including an empty message, is shown as an error.
    val isSuccess = message == context.getString(R.string.contact_sent) ||
        message == context.getString(R.string.feedback_reply_sent) ||
        message == context.getString(R.string.feedback_closed)
    val snackbarMessage = if (isSuccess) "SUCCESS|Success|$message" else "ERROR|Operation failed|$message"
    showGlobalSnackbar(scope, snackbarHostState, snackbarMessage)
}

/**
 * Clears the first flag and sets the other two to true.
 */
internal fun guardSettingsFlow(flagState: MutableState<Boolean>, showActiveState: MutableState<Boolean>, showPendingState: MutableState<Boolean>) {
    flagState.value = false
    showActiveState.value = true
    showPendingState.value = true
}

internal fun resetSelection(selectionActiveState: MutableState<Boolean>, selectedGroupState: MutableState<Long?>) {
    selectionActiveState.value = false
    selectedGroupState.value = null
}

/**
 * Clears the selection the same way as resetSelection, then shows the groups list.
 */
internal fun resetSelectionAndShowGroups(
    selectionActiveState: MutableState<Boolean>,
    selectedGroupState: MutableState<Long?>,
    showGroupsState: MutableState<Boolean>
) {
    selectionActiveState.value = false
    selectedGroupState.value = null
    showGroupsState.value = true
}

internal fun clearFlag(flagState: MutableState<Boolean>) {
    flagState.value = false
}

internal fun setTab(selectedTabState: MutableState<Int>, value: Int) {
    selectedTabState.value = value
}

/**
 * Hides the first state and shows the second.
 */
internal fun clearFlagAndOpen(showActiveState: MutableState<Boolean>, showPendingState: MutableState<Boolean>) {
    showActiveState.value = false
    showPendingState.value = true
}

// Closes a dialog; if the second flag is set, clears it and raises the third one.
internal fun dismissDialogWithPending(confirmFlag: MutableState<Boolean>, discardFlag: MutableState<Boolean>, showConfirmState: MutableState<Boolean>) {
    confirmFlag.value = false
    if (discardFlag.value) {
        discardFlag.value = false
        showConfirmState.value = true
    }
}

/**
 * The section goes back to Hub, so the next time settings opens it starts from there and not from
 * the section last seen.
 */
internal fun closeSettings(
    showSettingsState: MutableState<Boolean>,
    settingsSectionState: MutableState<SettingsSection>,
    discardFlag: MutableState<Boolean>,
    showConfirmState: MutableState<Boolean>
) {
    showSettingsState.value = false
    settingsSectionState.value = SettingsSection.Hub
    // This flag is set to true by openGroupEditor, so closing settings after the group editor was
    // opened raises the confirm state once and then clears the flag.
    if (discardFlag.value) {
        discardFlag.value = false
        showConfirmState.value = true
    }
}

/**
 * Works like closeSettings, but also clears the update flag that startUpdate sets.
 */
internal fun closeUpdates(
    showUpdatesState: MutableState<Boolean>,
    updateFlagState: MutableState<Boolean>,
    discardFlag: MutableState<Boolean>,
    showConfirmState: MutableState<Boolean>
) {
    showUpdatesState.value = false
    updateFlagState.value = false
    if (discardFlag.value) {
        discardFlag.value = false
        showConfirmState.value = true
    }
}

// Callback that accepts a message and does nothing with it.
@Suppress("UNUSED_PARAMETER")
internal fun ignoreMessage(message: String) {
}

/**
 * Runs the given action directly on the calling thread.
 */
internal fun invokeAction(action: () -> Unit) {
    action()
}

internal fun showTypedSnackbar(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    type: AppSnackbarType,
    message: String
) {
    // Launched on the scope so this function returns at once instead of waiting while the snackbar
    // is shown.
    scope.launch {
        showTypedSnackbar(snackbarHostState, type, message)
    }
}

/**
 * Writes the release to both the AppUpdateManager cache and the Compose state so the two stay
 * equal; a null release clears both.
 */
internal fun cacheLatestRelease(latestReleaseState: MutableState<AppRelease?>, release: AppRelease?) {
    AppUpdateManager.cachedLatest = release
    latestReleaseState.value = release
}

internal fun startUpdate(
    release: AppRelease,
    pendingReleaseState: MutableState<AppRelease?>,
    showConfirmState: MutableState<Boolean>,
    discardFlag: MutableState<Boolean>,
    updateFlagState: MutableState<Boolean>,
    showUpdatesState: MutableState<Boolean>
) {
    // The prompt for this release is marked handled before the states change, and the pending
    // release is then cleared.
    AppUpdateManager.markPromptHandled(release)
    pendingReleaseState.value = null
    showConfirmState.value = false
    // Clearing this flag means the later closeUpdates call will not raise the confirm state again.
    discardFlag.value = false
    updateFlagState.value = true
    showUpdatesState.value = true
}

internal fun postponeUpdate(
    context: Context,
    release: AppRelease,
    pendingReleaseState: MutableState<AppRelease?>
) {
    // The release is passed to the manager to postpone, and the pending release is cleared.
    AppUpdateManager.postpone(context, release)
    pendingReleaseState.value = null
}

private suspend fun saveGroupName(
    input: String,
    group: GroupInfo,
    newName: String,
    savingState: MutableState<Boolean>,
    model: MainViewModel,
    context: Context
) {
    // Both callbacks reset the saving flag, so it never stays true after the request ends; only
    // success reloads the group list.
    updateGroupName(input, group.id, newName,
        onSuccess = {
            savingState.value = false
            model.updateGroupsStatus("Group updated")
            model.loadGroups()
        },
        onError = { error ->
            savingState.value = false
            model.updateGroupsStatus(error)
        }
    )
}

internal suspend fun removeMember(
    input: String,
    group: GroupInfo,
    memberId: Long,
    model: MainViewModel,
    context: Context
) {
    // Both paths clear the loading flag that removeMemberAction set; on success the member list of
    // this group and the group list are both reloaded.
    removeGroupMember(input, group.id, memberId,
        onSuccess = {
            model.updateGroupsLoading(false)
            model.updateGroupsStatus("Member removed")
            model.loadGroupMembers(group.id)
            model.loadGroups()
        },
        onError = { error ->
            model.updateGroupsLoading(false)
            model.updateGroupsStatus(error)
        }
    )
}

internal fun removeMemberAction(
    selectedGroup: GroupInfo?,
    authToken: String,
    model: MainViewModel,
    scope: CoroutineScope,
    context: Context,
    memberId: Long
) {
    // These guards run before the loading flag is set, so an early return leaves no loading state
    // behind.
    val group = selectedGroup ?: return
    if (authToken.isBlank()) return

    model.updateGroupsLoading(true)
    model.updateGroupsStatus("Removing member...")
    scope.launch {
        removeMember(authToken, group, memberId, model, context)
    }
}

internal fun resetFamilyState(
    model: MainViewModel,
    context: Context,
    selectionActiveState: MutableState<Boolean>,
    editorGroupIdState: MutableState<Long?>,
    selectedGroupState: MutableState<Long?>
) {
    // Clears the selection kept by the model as well as the local selection, editor and
    // selected-group states.
    model.setSelectedGroup(context, null)
    selectionActiveState.value = false
    editorGroupIdState.value = null
    selectedGroupState.value = null
}

/**
 * Opening an existing place from the group editor records FROM_GROUP_EDIT, so finishPlaceEditing
 * later reopens the group editor.
 */
internal fun openPlaceEditorForPlace(
    place: Place,
    selectedPlaceState: MutableState<Place?>,
    editSourceState: MutableState<PlaceEditSource?>,
    selectionActiveState: MutableState<Boolean>,
    showEditorState: MutableState<Boolean>
) {
    selectedPlaceState.value = place
    editSourceState.value = PlaceEditSource.FROM_GROUP_EDIT
    selectionActiveState.value = false
    showEditorState.value = true
}

internal fun savePlace(
    place: Place,
    groupInfo: GroupInfo?,
    authToken: String,
    scope: CoroutineScope,
    model: MainViewModel,
    context: Context,
    onSaved: () -> Unit
) {
    // Without a group or with a blank token nothing is launched, and onSaved is not called.
    groupInfo ?: return
    if (authToken.isBlank()) return

    scope.launch {
        savePlaceToGroup(
            authToken = authToken,
            group = groupInfo,
            place = place,
            model = model,
            context = context,
            onSaved = onSaved
        )
    }
}

internal fun renameGroupAction(
    selectedGroup: GroupInfo?,
    authToken: String,
    model: MainViewModel,
    scope: CoroutineScope,
    savingNameState: MutableState<Boolean>,
    context: Context,
    newName: String
) {
    val group = selectedGroup ?: return
    if (authToken.isBlank()) return

    // The saving flag is set before launching and is cleared in both callbacks of saveGroupName.
    savingNameState.value = true
    model.updateGroupsStatus("Saving...")
    scope.launch {
        saveGroupName(
            input = authToken,
            group = group,
            newName = newName,
            savingState = savingNameState,
            model = model,
            context = context
        )
    }
}

internal fun openPlaceEditorForGroup(
    selectedPlaceState: MutableState<Place?>,
    editSourceState: MutableState<PlaceEditSource?>,
    selectionActiveState: MutableState<Boolean>,
    showEditorState: MutableState<Boolean>
) {
    // A null selected place opens the editor with no existing place loaded.
    selectedPlaceState.value = null
    editSourceState.value = PlaceEditSource.FROM_GROUP_EDIT
    selectionActiveState.value = false
    showEditorState.value = true
}

internal fun deleteGroupAction(
    selectedGroup: GroupInfo?,
    authToken: String,
    scope: CoroutineScope,
    model: MainViewModel,
    selectedGroupId: Long?,
    context: Context,
    selectionActiveState: MutableState<Boolean>,
    editorGroupIdState: MutableState<Long?>,
    selectedGroupState: MutableState<Long?>
) {
    val group = selectedGroup ?: return
    if (authToken.isBlank()) return

    // selectedGroupId is the value captured when this action was called; for example, with 7
    // selected, deleting group 7 resets the selection, while deleting group 9 only reloads the
    // groups.
    scope.launch {
        deleteGroup(authToken, group.id,
            onSuccess = {
                if (selectedGroupId == group.id) {
                    // Resetting happens before the reload, so the new list is not shown with a
                    // selection that points at the deleted group.
                    resetFamilyState(model, context, selectionActiveState, editorGroupIdState, selectedGroupState)
                }
                model.loadGroups()
            },
            onError = { error -> model.updateGroupsStatus(error) }
        )
    }
}

internal fun leaveGroupAction(
    selectedGroup: GroupInfo?,
    authToken: String,
    scope: CoroutineScope,
    model: MainViewModel,
    selectedGroupId: Long?,
    context: Context,
    selectionActiveState: MutableState<Boolean>,
    editorGroupIdState: MutableState<Long?>,
    selectedGroupState: MutableState<Long?>
) {
    val group = selectedGroup ?: return
    if (authToken.isBlank()) return

    // Same flow as deleteGroupAction, except the request is leaveGroup.
    scope.launch {
        leaveGroup(authToken, group.id,
            onSuccess = {
                if (selectedGroupId == group.id) {
                    resetFamilyState(model, context, selectionActiveState, editorGroupIdState, selectedGroupState)
                }
                model.loadGroups()
            },
            onError = { error -> model.updateGroupsStatus(error) }
        )
    }
}

internal fun finishPlaceEditing(
    showEditorState: MutableState<Boolean>,
    selectedPlaceState: MutableState<Place?>,
    editSourceState: MutableState<PlaceEditSource?>,
    showEditGroupState: MutableState<Boolean>,
    showPlacesState: MutableState<Boolean>
) {
    showEditorState.value = false
    selectedPlaceState.value = null
    // The source is read before it is cleared, so the editor returns to the screen that opened it;
    // a null source is treated like the places screen.
    when (editSourceState.value) {
        PlaceEditSource.FROM_GROUP_EDIT -> showEditGroupState.value = true
        PlaceEditSource.FROM_PLACES_SCREEN -> showPlacesState.value = true
        null -> showPlacesState.value = true
    }
    // The source is cleared so each opening of the editor must set it again.
    editSourceState.value = null
}

internal fun showDeleteMembersHint(context: Context, scope: CoroutineScope, snackbarHostState: SnackbarHostState) {
    showGlobalSnackbar(
        scope,
        snackbarHostState,
        "INFO|Information|" + context.getString(R.string.map_delete_members_first)
    )
}

internal fun openPlaceEditorFromPlaces(
    selectedPlaceState: MutableState<Place?>,
    editSourceState: MutableState<PlaceEditSource?>,
    showEditorState: MutableState<Boolean>
) {
    // Unlike the group-edit openers, this leaves the selection-active state as it is.
    selectedPlaceState.value = null
    editSourceState.value = PlaceEditSource.FROM_PLACES_SCREEN
    showEditorState.value = true
}

internal fun openPlaceFromList(
    place: Place,
    selectedPlaceState: MutableState<Place?>,
    editSourceState: MutableState<PlaceEditSource?>,
    showEditorState: MutableState<Boolean>
) {
    selectedPlaceState.value = place
    editSourceState.value = PlaceEditSource.FROM_PLACES_SCREEN
    showEditorState.value = true
}

internal fun openGroupEditor(
    model: MainViewModel,
    context: Context,
    scope: CoroutineScope,
    selectedGroupState: MutableState<Long?>,
    showGroupsState: MutableState<Boolean>,
    discardFlag: MutableState<Boolean>,
    selectionActiveState: MutableState<Boolean>,
    group: GroupInfo
) {
    // The id is stored locally in every case, but the model keeps it only when the group allows
    // viewing.
    selectedGroupState.value = group.id
    if (group.viewAllowed) {
        model.setSelectedGroup(context, group.id)
    }
    // Members load in a coroutine, so the flags below change before the load finishes.
    scope.launch {
        model.loadGroupMembers(group.id)
    }
    showGroupsState.value = false
    // Setting this flag makes the next closeSettings, closeUpdates or dismissDialogWithPending
    // call raise the confirm state.
    discardFlag.value = true
    selectionActiveState.value = true
}

internal fun onProfileSaved(
    profile: UserProfile?,
    model: MainViewModel,
    groupMembers: Map<Long, List<GroupMember>>,
    scope: CoroutineScope,
    selectedGroupId: Long?,
    context: Context,
    authToken: String,
    updated: UserProfile
) {
    // The old avatar URL is read before updateProfile so that clearUpdatedAvatarCaches still gets
    // the previous value.
    val previousAvatarUrl = profile?.avatarUrl
    model.updateProfile(updated)
    model.updateProfileStatus("Saved")
    // Show the new name, e-mail and avatar in every group the user is a member of
    val updatedMembers = groupMembers.mapValues { (_, members) ->
        members.map { member ->
            if (member.id == updated.id) {
                member.copy(name = updated.name, email = updated.email, avatarUrl = updated.avatarUrl)
            } else {
                member
            }
        }
    }
    model.updateGroupMembers(updatedMembers)
    // The local save runs on the IO dispatcher, separate from the notification coroutine, and
    // neither waits for the other.
    scope.launch(Dispatchers.IO) {
        upsertUpdatedProfile(context, updated)
    }
    scope.launch {
        clearUpdatedAvatarCaches(context, previousAvatarUrl, authToken, updated)
    }
    // Only the selected group is reloaded from its source; the other groups keep the locally
    // patched member lists built above.
    if (selectedGroupId != null) {
        scope.launch {
            model.loadGroupMembers(selectedGroupId)
        }
    }
}

internal fun showProfileStatus(model: MainViewModel, status: String) {
    model.updateProfileStatus(status)
}
