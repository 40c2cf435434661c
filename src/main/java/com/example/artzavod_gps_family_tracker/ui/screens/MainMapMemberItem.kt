/*
 * Draws one row of the member list on the main map screen and sends taps on that row to
 * MainMapMemberRowClick.followMember. The class holds everything the row needs: the members, the
 * viewer's id and owner flag, the hint and title strings, and the coroutine scope, context and
 * snackbar host. It also holds the MutableState holders for follow, history and trips mode, which
 * it passes straight to the click action. It changes none of that state itself. invoke is called
 * once per list index, reads the member at that index and draws the avatar, the name and email,
 * and either the battery and a details arrow or a lock icon.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.ui.components.BatteryStatus
import com.example.artzavod_gps_family_tracker.ui.components.UserAvatar
import kotlinx.coroutines.CoroutineScope

/**
 * The state holders passed in here are the same objects the screen observes, so a write made by
 * the click action is seen by the rest of the screen. This row keeps no state of its own.
 */
internal class MainMapMemberItem(
    private val items: List<GroupMember>,
    private val currentUserId: Long?,
    private val isOwner: Boolean,
    private val members: List<GroupMember>,
    private val lockedOwnerHint: String,
    private val lockedMemberHint: String,
    private val scope: CoroutineScope,
    private val lockedTitle: String,
    private val context: Context,
    private val followEnabledByMember: MutableMap<Long, Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val followedMemberIdState: MutableState<Long?>,
    private val isHistoryModeState: MutableState<Boolean>,
    private val isTripsModeState: MutableState<Boolean>,
    private val selectedTripIndexState: MutableState<Int?>,
    private val historyPointsState: MutableState<List<com.example.artzavod_gps_family_tracker.groups.MemberTrackPoint>>,
    private val historyCameraCenteredState: MutableState<Boolean>,
    private val lastHistoryFollowPointIdState: MutableState<Long?>,
    private val historyFollowArmedState: MutableState<Boolean>,
    private val memberAvatarSize: Dp,
    private val authToken: String
) {
    @Composable
    fun invoke(it: LazyItemScope, index: Int) {
        val member = items[index]
        // When currentUserId is null, no row counts as the viewer's own, because the null check
        // short-circuits before the ids are compared.
        val isMe = currentUserId != null && member.id == currentUserId
        val isLocked = isOwner && !isMe && member.role == "owner"
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The click lambda is remembered under the listed keys, so it is rebuilt only when one
            // of them changes, such as this row getting a different member or a new follow map.
            // Values not in the key list are read as they stood when the lambda was last built.
            val onClick = remember(members, isOwner, lockedOwnerHint, lockedMemberHint, scope, lockedTitle, context, member, followEnabledByMember) {
                {
                // Every row tap goes through this single call, with the tapped member and all of
                // the screen's mode state, and it runs whether or not the member allows viewing.
                MainMapMemberRowClick.followMember(
                    member = member,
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
                    historyFollowArmedState = historyFollowArmedState
                )
                }
            }
            // weight(1f) lets the avatar and text take all the width left over by the trailing
            // battery and icon, so the whole left part of the row responds to a tap.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = onClick),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // isSelected is always false in this list. The avatar lock follows viewAllowed,
                // and its tracking badge follows isOnline.
                UserAvatar(
                    name = member.name,
                    size = memberAvatarSize,
                    avatarUrl = member.avatarUrl,
                    authToken = authToken,
                    userId = member.id,
                    isOnline = member.isOnline,
                    isLocked = !member.viewAllowed
                )
                Column(
                    modifier = Modifier.padding(start = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Color.Unspecified keeps the inherited text colour for viewable members.
                        // Members that cannot be viewed are drawn in the muted onSurfaceVariant
                        // colour instead.
                        Text(
                            text = member.name,
                            color = if (member.viewAllowed) Color.Unspecified
                                    else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // The role string must be exactly "owner" for the suffix to show; any
                        // other value, including different casing, shows nothing.
                        if (member.role == "owner") {
                            Text(
                                text = stringResource(R.string.map_owner_suffix),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    Text(
                        text = member.email,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Battery data and the details arrow are shown only for viewable members. Other
            // members get a lock icon only, so a hidden member's battery level is never drawn in
            // this row.
            if (member.viewAllowed) {
                BatteryStatus(
                    level = member.lastBatteryPercent,
                    modifier = Modifier.padding(end = 8.dp),
                    isCharging = member.lastIsCharging
                )
                Icon(
                    imageVector = Icons.Filled.KeyboardArrowRight,
                    contentDescription = stringResource(R.string.map_member_details)
                )
            } else {
                // The end padding keeps the lock icon off the row edge, in the same way the
                // battery widget is padded in the other branch.
                Icon(
                    imageVector = Icons.Filled.Lock,
                    contentDescription = stringResource(R.string.premium_locked_cd),
                    modifier = Modifier.padding(end = 4.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
