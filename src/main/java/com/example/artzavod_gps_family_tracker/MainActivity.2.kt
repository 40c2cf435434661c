/*
 * Private helpers behind the main screen: they flip shared MutableState flags to move between the
 * profile editor, settings, group picker, group creation and group joining, and they start server
 * work in a CoroutineScope. The returnToSettings and returnToGroupSettings flags record where a
 * screen was opened from, so the matching close helper reopens that screen. Each submit helper
 * sets its loading state synchronously and then launches the suspend call, so progress shows
 * before any network work begins. OfflineBanner reads offlineBusy to gate its retry button, and
 * the SOS helpers route an incoming alert to the map.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.profile.UserProfile
import com.example.artzavod_gps_family_tracker.push.SosAlerts
import com.example.artzavod_gps_family_tracker.ui.MainViewModel
import com.example.artzavod_gps_family_tracker.update.AppRelease
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Closes the profile editor and returns to the settings screen when it was opened from there.
internal fun closeProfileEditor(
    showProfileEditor: MutableState<Boolean>,
    returnToSettings: MutableState<Boolean>,
    showSettings: MutableState<Boolean>
) {
    // The editor flag is cleared first. Settings reopen only when returnToSettings was set, and
    // that flag is reset so a later close does not jump back to settings.
    showProfileEditor.value = false
    if (returnToSettings.value) {
        returnToSettings.value = false
        showSettings.value = true
    }
}

// Saves the edited profile in the background; nothing happens without a token.
internal fun saveProfile(
    token: String,
    scope: CoroutineScope,
    profileSaving: MutableState<Boolean>,
    viewModel: MainViewModel,
    profile: UserProfile?,
    context: Context,
    memberNames: Map<Long, List<GroupMember>>,
    groupId: Long?,
    name: String,
    email: String,
    phone: String?,
    phoneCountry: String?,
    password: String?
) {
    // A whitespace-only token also returns here, so profileSaving is never raised and no coroutine
    // starts.
    if (token.isBlank()) return
    // This is raised before launch so the saving indicator appears at once. Nothing in this
    // function lowers it again; the flag is handed on to profileSaveTimeout.
    profileSaving.value = true
    scope.launch {
        profileSaveTimeout(
            viewModel, token, name, email, phone.orEmpty(), phoneCountry, password, profile,
            context, scope, memberNames, groupId, profileSaving
        )
    }
}

/**
 * The editor is hidden before the action runs, so the action can open another screen without the
 * editor still showing.
 */
internal fun closeProfileEditorThen(action: () -> Unit, showProfileEditor: MutableState<Boolean>) {
    showProfileEditor.value = false
    action()
}

/**
 * Shows a warning icon, the offline text and a retry button in one row.
 */
@Composable
internal fun OfflineBanner(
    scope: CoroutineScope,
    token: String,
    viewModel: MainViewModel,
    trackingEnabled: Boolean,
    hasLocationPermission: Boolean,
    baseUrl: String,
    context: Context,
    offlineBusy: Boolean
) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Icon(
            imageVector = Icons.Default.Warning,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error
        )
        Text(
            stringResource(R.string.banner_offline),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium
        )
        // Each tap launches runBackendCheck in the given scope. While offlineBusy is true the button is
        // disabled, so taps during a retry start nothing.
        IconButton(
            onClick = {
                scope.launch {
                    runBackendCheck(
                        token, viewModel, viewModel.backendAvailable, viewModel.tokenValid,
                        viewModel.backendStatus.orEmpty(), context
                    )
                }
            },
            enabled = !offlineBusy
        ) {
            // While busy, a small spinner replaces the refresh icon, and only the icon carries the
            // retry content description.
            if (offlineBusy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp
                )
            } else {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = stringResource(R.string.action_retry),
                    tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f)
                )
            }
        }
    }
}

internal fun closeGroupPicker(showGroupPicker: MutableState<Boolean>) {
    showGroupPicker.value = false
}

internal fun selectGroup(
    viewModel: MainViewModel,
    context: Context,
    showGroupPicker: MutableState<Boolean>,
    groupId: Long
) {
    // The selection is stored through the view model with the context before the picker closes.
    viewModel.setSelectedGroup(context, groupId)
    showGroupPicker.value = false
}

// Opens group creation from the picker, so closing it leads back to the picker.
internal fun openCreateGroupFromPicker(
    showGroupPicker: MutableState<Boolean>,
    returnToGroupSettings: MutableState<Boolean>,
    showCreateGroup: MutableState<Boolean>
) {
    showGroupPicker.value = false
    // Clearing this makes closeCreateGroup fall back to the picker rather than group settings.
    returnToGroupSettings.value = false
    showCreateGroup.value = true
}

/**
 * Join keeps no return flag, because closeJoinGroup always reopens the picker.
 */
internal fun openJoinGroupFromPicker(
    showGroupPicker: MutableState<Boolean>,
    showJoinGroup: MutableState<Boolean>
) {
    showGroupPicker.value = false
    showJoinGroup.value = true
}

// Closes group creation and returns to the screen it was opened from.
internal fun closeCreateGroup(
    showCreateGroup: MutableState<Boolean>,
    returnToGroupSettings: MutableState<Boolean>,
    showGroupSettings: MutableState<Boolean>,
    showGroupPicker: MutableState<Boolean>
) {
    showCreateGroup.value = false
    // For example, when creation was opened from the picker the flag is false and the picker is
    // shown. When the flag is true, group settings reopen and the flag is reset.
    if (returnToGroupSettings.value) {
        returnToGroupSettings.value = false
        showGroupSettings.value = true
    } else {
        showGroupPicker.value = true
    }
}

internal fun createGroup(
    viewModel: MainViewModel,
    scope: CoroutineScope,
    token: String,
    context: Context,
    trackingEnabled: Boolean,
    hasLocationPermission: Boolean,
    showCreateGroup: MutableState<Boolean>,
    returnToGroupSettings: MutableState<Boolean>,
    showGroupSettings: MutableState<Boolean>,
    showGroupPicker: MutableState<Boolean>,
    nameTrim: String
) {
    // Loading and the status text are set before the coroutine starts, so the UI shows them
    // immediately. Closing the create screen is left to createGroupAndApply, which receives all
    // the navigation flags; the group list is refreshed only while the backend and token are good.
    viewModel.updateGroupsLoading(true)
    viewModel.updateGroupsStatus("Creating group...")
    scope.launch {
        createGroupAndApply(
            token, nameTrim, viewModel, context, viewModel.backendAvailable, viewModel.tokenValid,
            scope, showCreateGroup, returnToGroupSettings, showGroupPicker, showGroupSettings
        )
    }
}

internal fun closeJoinGroup(
    showJoinGroup: MutableState<Boolean>,
    showGroupPicker: MutableState<Boolean>
) {
    showJoinGroup.value = false
    showGroupPicker.value = true
}

internal fun joinGroup(
    viewModel: MainViewModel,
    scope: CoroutineScope,
    token: String,
    context: Context,
    trackingEnabled: Boolean,
    hasLocationPermission: Boolean,
    showJoinGroup: MutableState<Boolean>,
    showGroupPicker: MutableState<Boolean>,
    code: String
) {
    // This mirrors createGroup. joinGroupAndApply gets showJoinGroup and showGroupPicker so it can
    // change screens after the join.
    viewModel.updateGroupsLoading(true)
    viewModel.updateGroupsStatus("Joining group...")
    scope.launch {
        joinGroupAndApply(
            token, code, viewModel, context, viewModel.backendAvailable, viewModel.tokenValid,
            scope, showJoinGroup, showGroupPicker
        )
    }
}

// Opens the map on the member who sent the incoming SOS alert.
internal fun openSosAlert(
    viewModel: MainViewModel,
    context: Context,
    incoming: SosAlerts.Incoming,
    closeAllScreens: () -> Unit,
    pendingRelease: MutableState<AppRelease?>,
    focusedMemberId: MutableState<Long?>
) {
    // Every screen is closed and any pending release prompt is dropped, so nothing covers the map.
    // The group is switched before focusedMemberId is set, so the focus is applied within the
    // alert's group.
    closeAllScreens()
    pendingRelease.value = null
    viewModel.setSelectedGroup(context, incoming.groupId)
    focusedMemberId.value = incoming.userId
    // The alert is dismissed only after the map has been pointed at the sender.
    SosAlerts.dismiss()
}

/**
 * Calls only SosAlerts.silence. Unlike openSosAlert, it neither dismisses the alert nor changes
 * any screen state.
 */
internal fun silenceSosAlert() {
    SosAlerts.silence()
}
