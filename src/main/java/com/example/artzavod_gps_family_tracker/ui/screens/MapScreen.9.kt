/*
 * Passes map-screen state down through layers of composables without reading or changing it.
 * MainMapScreenContent hands every argument, plus the scope it opens, to MainMapScreenBody.
 * mainMapScreenLazyRow hands each member, together with the whole members list and the shared
 * holders, to MainMapScreenMemberItem. The MutableState holders are passed by reference, so a
 * write made in one member item or in the body is seen by every other composable that holds the
 * same object. All calls use positional arguments. Many parameters share the type MutableState<*>,
 * so swapping two of them still compiles but silently wires the wrong state.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.BottomSheetScaffoldState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.profile.UserProfile
import com.yandex.mapkit.geometry.Point
import kotlinx.coroutines.CoroutineScope

// Content of the lazy row that lists group members, one item per member keyed by member id.
private fun LazyListScope.mainMapScreenLazyRow(
    members: List<GroupMember>,
    isMapReady: Boolean,
    currentUserId: String,
    languagePreference: String,
    coroutineScope: CoroutineScope,
    groupId: String,
    context: Context,
    userProfiles: Map<String, UserProfile>,
    snackbarHostState: SnackbarHostState,
    selectedMembers: MutableState<*>,
    selectedMemberForInfo: MutableState<*>,
    selectedMemberForProfile: MutableState<*>,
    followMode: MutableState<*>,
    centerOnMemberId: MutableState<*>,
    userLocation: MutableState<*>,
    hasCenteredOnUser: MutableState<*>,
    showMemberProfileDialog: MutableState<*>,
    calculatedScale: Float,
    uiMode: String,
) {
    // Stable keys let Compose keep each item's remembered state with its member when the list is
    // reordered or filtered. Keys must be unique: two members with the same id make the lazy
    // layout throw at runtime. Each item also receives the full members list, not just its own
    // member.
    items(members, key = { it.id }) { member ->
        MainMapScreenMemberItem(
            member,
            members,
            isMapReady,
            currentUserId,
            languagePreference,
            coroutineScope,
            groupId,
            context,
            userProfiles,
            snackbarHostState,
            selectedMembers,
            selectedMemberForInfo,
            selectedMemberForProfile,
            followMode,
            centerOnMemberId,
            userLocation,
            hasCenteredOnUser,
            showMemberProfileDialog,
            calculatedScale,
            uiMode
        )
    }
}

// Scaffold content: fills the available space and lays out the map screen body
// with access to the box constraints.
@Composable
private fun MainMapScreenContent(
    state: BottomSheetScaffoldState,
    calculatedScale: Float,
    isMapReady: Boolean,
    permissionsGranted: Boolean,
    groupDetails: GroupInfo?,
    inviteInput: String,
    liveMembers: List<GroupMember>,
    startTrackingTimestamp: Long?,
    finishTrackingTimestamp: Long?,
    manualLocation: Point?,
    userLocation: MutableState<*>,
    hasCenteredOnUser: MutableState<*>,
    isTracking: MutableState<*>,
    trackingGeneration: Int,
    lastKnownLocation: Point?,
    customMarkerEnabled: Boolean,
    markerSize: Int?,
    groupMembers: List<GroupMember>,
    centerTarget: Point?,
    followMode: MutableState<*>,
    centerOnMemberId: MutableState<*>,
    selectedMembers: MutableState<*>,
    selectedMemberForInfo: MutableState<*>,
    selectedMemberForProfile: MutableState<*>,
    showMemberProfileDialog: MutableState<*>,
    showDeleteDialog: MutableState<*>,
    showLeaveDialog: MutableState<*>,
    showRenameDialog: MutableState<*>,
    showTransferDialog: MutableState<*>,
    userProfile: UserProfile?,
    selectedTrackDay: TrackDay?,
    selectedMember: GroupMember?,
    rolesFeatureEnabled: Boolean,
    currentUserId: String,
    languagePreference: String,
    coroutineScope: CoroutineScope,
    groupId: String,
    context: Context,
    isRefreshing: Boolean,
    memberAccountSessions: MutableState<*>,
    memberSessionsError: MutableState<*>,
    isInitialRefresh: MutableState<*>,
    centerOnMemberIds: MutableState<*>,
    userProfiles: Map<String, UserProfile>,
    snackbarHostState: SnackbarHostState,
    clusterEnabled: MutableState<*>,
    onDismissTrackingError: () -> Unit,
    onShowLocationPermissionInstructions: () -> Unit,
    showCalendarDialog: MutableState<*>,
    innerPadding: PaddingValues,
) {
    // Filling the max size makes the constraints exposed inside this box equal the space the
    // scaffold gives its content. For example, on a 400x800 dp content area, maxWidth and
    // maxHeight read 400 and 800 before innerPadding is taken into account.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // The arguments follow the callee's order, not this function's: innerPadding moves to
        // third place, and the BoxWithConstraintsScope (this) goes last so the body can read the
        // constraints. Adding, removing or reordering a parameter here needs the same change in
        // MainMapScreenBody, because same-typed MutableState holders would otherwise shift
        // silently.
        MainMapScreenBody(
            state,
            calculatedScale,
            innerPadding,
            isMapReady,
            permissionsGranted,
            groupDetails,
            inviteInput,
            liveMembers,
            startTrackingTimestamp,
            finishTrackingTimestamp,
            manualLocation,
            userLocation,
            hasCenteredOnUser,
            isTracking,
            trackingGeneration,
            lastKnownLocation,
            customMarkerEnabled,
            markerSize,
            groupMembers,
            centerTarget,
            followMode,
            centerOnMemberId,
            selectedMembers,
            selectedMemberForInfo,
            selectedMemberForProfile,
            showMemberProfileDialog,
            showDeleteDialog,
            showLeaveDialog,
            showRenameDialog,
            showTransferDialog,
            userProfile,
            selectedTrackDay,
            selectedMember,
            rolesFeatureEnabled,
            currentUserId,
            languagePreference,
            coroutineScope,
            groupId,
            context,
            isRefreshing,
            memberAccountSessions,
            memberSessionsError,
            isInitialRefresh,
            centerOnMemberIds,
            userProfiles,
            snackbarHostState,
            clusterEnabled,
            onDismissTrackingError,
            onShowLocationPermissionInstructions,
            showCalendarDialog,
            this
        )
    }
}
