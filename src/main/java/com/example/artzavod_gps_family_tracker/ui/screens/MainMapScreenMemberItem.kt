/*
 * Renders one member of the map screen's member list as a tappable avatar. The class holds the
 * list data, the owner flag, the hint and title strings and the shared map state holders (follow,
 * history, trips and selected trip). Compose calls it once per row with a row index. Each call
 * builds a click handler from onMainMapScreenMemberClick with those holders and the row's member,
 * and shows the member's name, avatar, online dot and hidden badge through UserAvatar.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.groups.MemberTrackPoint
import com.example.artzavod_gps_family_tracker.ui.components.UserAvatar

import kotlinx.coroutines.CoroutineScope

internal class MainMapScreenMemberItem(
    private val items: List<*>,
    private val members: MutableList<GroupMember>,
    private val isOwner: Boolean,
    private val lockedOwnerHint: String,
    private val lockedMemberHint: String,
    private val coroutineScope: CoroutineScope,
    private val lockedTitle: String,
    private val context: Context,
    private val followEnabledByMember: MutableMap<Long, Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val followedMemberId: MutableState<Long?>,
    private val isHistoryMode: MutableState<Boolean>,
    private val isTripsMode: MutableState<Boolean>,
    private val selectedTripIndex: MutableState<Int?>,
    private val historyPoints: MutableState<List<MemberTrackPoint>>,
    private val historyCameraCentered: MutableState<Boolean>,
    private val lastHistoryFollowPointId: MutableState<Long?>,
    private val historyFollowArmed: MutableState<Boolean>,
    private val memberAvatarSize: Float,
    private val authToken: String,
) {
@Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The list is untyped, so every entry must be a GroupMember; any other entry makes this
        // cast throw when its row is composed.
        val member = items[index] as GroupMember
        // The handler is rebuilt only when one of these keys changes. Because member is a key,
        // each row keeps a handler tied to its own member. The state holders and the snackbar host
        // are not keys, so a kept handler still uses the ones it was built with.
        val onMemberItemClick = remember(
            members,
            isOwner,
            lockedOwnerHint,
            lockedMemberHint,
            coroutineScope,
            lockedTitle,
            context,
            member,
            followEnabledByMember,
        ) {
            // This runs during composition, not on tap. Since its result goes to clickable as
            // onClick, onMainMapScreenMemberClick must return the click lambda itself.
            onMainMapScreenMemberClick(
                member = member,
                members = members,
                isOwner = isOwner,
                lockedOwnerHint = lockedOwnerHint,
                lockedMemberHint = lockedMemberHint,
                coroutineScope = coroutineScope,
                followEnabledByMember = followEnabledByMember,
                context = context,
                snackbarHostState = snackbarHostState,
                lockedTitle = lockedTitle,
                followedMemberId = followedMemberId,
                isHistoryMode = isHistoryMode,
                isTripsMode = isTripsMode,
                selectedTripIndex = selectedTripIndex,
                historyPoints = historyPoints,
                historyCameraCentered = historyCameraCentered,
                lastHistoryFollowPointId = lastHistoryFollowPointId,
                historyFollowArmed = historyFollowArmed,
            )
        }
        Box(
            modifier = Modifier.clickable(onClick = onMemberItemClick),
            contentAlignment = Alignment.TopStart,
        ) {
            // The presence dot appears only when the member is online, and presenceOnline is
            // always true, so a shown dot is always the online kind. The hidden badge appears when
            // viewAllowed is false.
            UserAvatar(
                name = member.name,
                size = memberAvatarSize.dp,
                avatarUrl = member.avatarUrl,
                authToken = authToken,
                userId = member.id,
                isOnline = member.isOnline,
                isLocked = !member.viewAllowed,
            )
        }
    }
}
