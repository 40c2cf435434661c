/*
 * Builds the click handler of a member avatar on the map screen: a MainMapScreenFollowAction that
 * captures the member list, the owner flag, the hint and title strings, the coroutine scope, the
 * follow permissions per member id and every MutableState the follow step touches, and supplies
 * member.id as targetMemberId. Because the states are shared holders rather than copies, whatever
 * the call writes into them shows up for every other reader.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.groups.MemberTrackPoint

import kotlinx.coroutines.CoroutineScope

/** The click handler of a MainMapScreenMemberItem avatar: follows that member. */
internal fun onMainMapScreenMemberClick(
    member: GroupMember,
    members: List<GroupMember>,
    isOwner: Boolean,
    lockedOwnerHint: String,
    lockedMemberHint: String,
    coroutineScope: CoroutineScope,
    followEnabledByMember: MutableMap<Long, Boolean>,
    context: Context,
    snackbarHostState: SnackbarHostState,
    lockedTitle: String,
    followedMemberId: MutableState<Long?>,
    isHistoryMode: MutableState<Boolean>,
    isTripsMode: MutableState<Boolean>,
    selectedTripIndex: MutableState<Int?>,
    historyPoints: MutableState<List<MemberTrackPoint>>,
    historyCameraCentered: MutableState<Boolean>,
    lastHistoryFollowPointId: MutableState<Long?>,
    historyFollowArmed: MutableState<Boolean>,
): () -> Unit = MainMapScreenFollowAction(
    member, members, isOwner, lockedOwnerHint, lockedMemberHint, coroutineScope, followEnabledByMember, context,
    snackbarHostState, lockedTitle, followedMemberId, isHistoryMode, isTripsMode, selectedTripIndex, historyPoints,
    historyCameraCentered, lastHistoryFollowPointId, historyFollowArmed
)
