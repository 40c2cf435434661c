/*
 * Packages a tap handler for one group member as a plain no-argument function object. All the
 * screen state that the follow logic reads or changes is captured at construction. Invoking the
 * object later forwards exactly that snapshot of lists, flags and mutable state holders to
 * selectMemberToFollow, with the chosen member's id as the target. The mutable states are shared
 * references, so changes made during the call are seen by everything else that holds them.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.groups.MemberTrackPoint

import kotlinx.coroutines.CoroutineScope

/**
 * Implements () -> Unit so an instance can be passed wherever a click callback is expected; plain
 * values such as members and isOwner are fixed when it is built, while the MutableState holders
 * stay live.
 */
internal class MainMapScreenFollowAction(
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

/**
 * The member-row tap of the map screen's list (MainMapMemberItem): follows the tapped member
 * through MainMapScreenFollowAction.
 */
internal object MainMapMemberRowClick {
    fun followMember(
        member: GroupMember,
        members: List<GroupMember>,
        isOwner: Boolean,
        lockedOwnerHint: String,
        lockedMemberHint: String,
        scope: CoroutineScope,
        followEnabledByMember: MutableMap<Long, Boolean>,
        context: Context,
        snackbarHostState: SnackbarHostState,
        lockedTitle: String,
        followedMemberIdState: MutableState<Long?>,
        isHistoryModeState: MutableState<Boolean>,
        isTripsModeState: MutableState<Boolean>,
        selectedTripIndexState: MutableState<Int?>,
        historyPointsState: MutableState<List<MemberTrackPoint>>,
        historyCameraCenteredState: MutableState<Boolean>,
        lastHistoryFollowPointIdState: MutableState<Long?>,
        historyFollowArmedState: MutableState<Boolean>
    ) = MainMapScreenFollowAction(
        member, members, isOwner, lockedOwnerHint, lockedMemberHint, scope, followEnabledByMember, context,
        snackbarHostState, lockedTitle, followedMemberIdState, isHistoryModeState, isTripsModeState,
        selectedTripIndexState, historyPointsState, historyCameraCenteredState, lastHistoryFollowPointIdState,
        historyFollowArmedState
    ).invoke()
}
