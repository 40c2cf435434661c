/*
 * Wraps a follow request for a single member in a reusable callback object. Construction captures
 * the member list, the owner flag, the hint and title strings, the coroutine scope, the follow
 * permissions per member id and every MutableState the follow step touches. Calling it passes all
 * of these unchanged to selectMemberToFollow and supplies member.id as targetMemberId. Because the
 * states are shared holders rather than copies, whatever the call writes into them shows up for
 * every other reader.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.groups.MemberTrackPoint

import kotlinx.coroutines.CoroutineScope

/**
 * Being a () -> Unit, an instance can serve directly as an event handler; only member decides the
 * target, while followEnabledByMember and the states are shared with the rest of the screen.
 */
internal class MainMapScreenFollowAction2(
    private val member: GroupMember,
    private val members: List<GroupMember>,
    private val isOwner: Boolean,
    private val lockedOwnerHint: String,
    private val lockedMemberHint: String,
    private val scope: CoroutineScope,
    private val followEnabledByMember: MutableMap<Long, Boolean>,
    private val context: Context,
    private val snackbarHostState: SnackbarHostState,
    private val lockedTitle: String,
    private val followedMemberIdState: MutableState<Long?>,
    private val isHistoryModeState: MutableState<Boolean>,
    private val isTripsModeState: MutableState<Boolean>,
    private val selectedTripIndexState: MutableState<Int?>,
    private val historyPointsState: MutableState<List<MemberTrackPoint>>,
    private val historyCameraCenteredState: MutableState<Boolean>,
    private val lastHistoryFollowPointIdState: MutableState<Long?>,
    private val historyFollowArmedState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectMemberToFollow(
            members = members,
            isOwner = isOwner,
            lockedOwnerHint = lockedOwnerHint,
            lockedMemberHint = lockedMemberHint,
            scope = scope,
            followEnabledByMember = followEnabledByMember,
            context = context,
            snackbarHostState = snackbarHostState,
            lockedTitle = lockedTitle,
            followedMemberIdState = followedMemberIdState,
            isHistoryModeState = isHistoryModeState,
            isTripsModeState = isTripsModeState,
            selectedTripIndexState = selectedTripIndexState,
            historyPointsState = historyPointsState,
            historyCameraCenteredState = historyCameraCenteredState,
            lastHistoryFollowPointIdState = lastHistoryFollowPointIdState,
            historyFollowArmedState = historyFollowArmedState,
            targetMemberId = member.id
        )
    }
}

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
): () -> Unit = MainMapScreenFollowAction2(
    member, members, isOwner, lockedOwnerHint, lockedMemberHint, coroutineScope, followEnabledByMember, context,
    snackbarHostState, lockedTitle, followedMemberId, isHistoryMode, isTripsMode, selectedTripIndex, historyPoints,
    historyCameraCentered, lastHistoryFollowPointId, historyFollowArmed
)
