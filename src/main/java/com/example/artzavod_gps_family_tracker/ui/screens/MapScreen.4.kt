/*
 * Builds the body of the map screen's bottom sheet as a ColumnScope composable, driven entirely by
 * the parameters it receives. When a member is selected, it draws a card and hands most of the
 * passed state to memberSurfaceContent. Otherwise it shows a group header with a picker and an
 * invite action, then either empty-state text or buttons, a fixed-height member list that
 * crossfades when the sheet expands, and a status line. The sheet's target value is read once per
 * composition and controls both the crossfade and whether the status line appears. The
 * MutableState holders are passed unchanged to child composables, so they are shared with the
 * caller, and clicks go to the caller's callbacks.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.BottomSheetScaffoldState
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.locale.localized
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

// Content of the map bottom sheet: the selected member surface, the group header,
// the empty-state buttons and the crossfaded member list.
@Composable
private fun ColumnScope.sheetContent(
    showContent: Boolean,
    scaffoldState: BottomSheetScaffoldState,
    peekHeight: Dp,
    selectedMember: GroupMember?,
    surfaceColor: Color,
    groups: List<GroupInfo>,
    groupInfo: GroupInfo?,
    members: List<GroupMember>,
    showEmptyState: Boolean,
    statusText: String?,
    memberItems: List<GroupMember>,
    memberIndex: Int?,
    trackDay: TrackDay?,
    title: String?,
    followState: MutableState<Any?>,
    zoomState: MutableState<Any?>,
    selectionState: MutableState<Any?>,
    selectedDate: LocalDate?,
    canInvite: Boolean,
    ownerName: String?,
    groupId: String?,
    scope: CoroutineScope,
    pendingMessage: String?,
    mapState4: MutableState<Any?>,
    mapState5: MutableState<Any?>,
    mapState6: MutableState<Any?>,
    mapState7: MutableState<Any?>,
    mapState8: MutableState<Any?>,
    mapState9: MutableState<Any?>,
    snackbarHostState: SnackbarHostState,
    mapState11: MutableState<Any?>,
    mapState12: MutableState<Any?>,
    mapState13: MutableState<Any?>,
    tabIndex: Int,
    mapState14: MutableState<Any?>,
    mapState15: MutableState<Any?>,
    onSelectGroup: () -> Unit,
    onInfoClick: () -> Unit,
    onJoinClick: () -> Unit,
    lastUpdated: Long?,
    offlineHint: String?,
    emptyHint: String?,
    context: Context,
    labels: Map<String, Any?>
) {
    // When showContent is false the function emits nothing, not even the peek-height box, so the
    // sheet gets no height from this content.
    if (!showContent) {
        return
    }
    // Material3's targetValue is the state the sheet is moving toward, so the crossfade and status
    // line switch as soon as an expand gesture or animation begins, not once it settles.
    val sheetExpanded = scaffoldState.bottomSheetState.targetValue == SheetValue.Expanded
    // The minimum height of peekHeight keeps the collapsed sheet at least as tall as its peek area
    // even when the column below draws little or nothing.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = peekHeight),
        contentAlignment = Alignment.TopStart
    ) {
        // The 6dp spacing applies between every visible child, so branches that emit nothing add
        // no gap.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // A selected member takes priority: only the card is drawn, and the whole
            // selectedMember == null block further down is skipped too.
            if (selectedMember != null) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.medium,
                    color = surfaceColor,
                    tonalElevation = 0.dp,
                    shadowElevation = 0.dp
                ) {
                    memberSurfaceContent(
                        selectedMember = selectedMember,
                        memberItems = memberItems,
                        memberIndex = memberIndex,
                        trackDay = trackDay,
                        title = title,
                        followState = followState,
                        zoomState = zoomState,
                        selectionState = selectionState,
                        groupInfo = groupInfo,
                        selectedDate = selectedDate,
                        canInvite = canInvite,
                        ownerName = ownerName,
                        groupId = groupId,
                        scope = scope,
                        pendingMessage = pendingMessage,
                        mapState4 = mapState4,
                        mapState5 = mapState5,
                        mapState6 = mapState6,
                        mapState7 = mapState7,
                        mapState8 = mapState8,
                        mapState9 = mapState9,
                        snackbarHostState = snackbarHostState,
                        mapState11 = mapState11,
                        mapState12 = mapState12,
                        mapState13 = mapState13,
                        tabIndex = tabIndex,
                        mapState14 = mapState14,
                        mapState15 = mapState15
                    )
                }
            } else {
                // The header appears only when at least one group exists; with an empty list, the
                // two empty-state buttons below may appear instead.
                if (groups.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives the picker all width left after the fixed 48dp invite
                        // box, and the whole row (icon, name, arrow) is one click target for
                        // onSelectGroup.
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .clickable(onClick = { onSelectGroup() })
                                .padding(end = 8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Groups,
                                contentDescription = null,
                                modifier = Modifier
                                    .padding(end = 8.dp)
                                    .size(22.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            // Shows the prompt string when no group is selected. weight(1f, fill =
                            // false) lets a long name shrink and end in an ellipsis while the
                            // arrow icon stays right after the text instead of being pushed to the
                            // far edge.
                            Text(
                                text = groupInfo?.name ?: stringResource(R.string.map_select_group),
                                modifier = Modifier.weight(1f, fill = false),
                                style = MaterialTheme.typography.titleMedium,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            Icon(
                                imageVector = Icons.Filled.KeyboardArrowDown,
                                contentDescription = stringResource(R.string.map_select_group),
                                modifier = Modifier
                                    .padding(start = 2.dp)
                                    .size(22.dp)
                            )
                        }
                        // The invite box exists only when canInvite is true, but it is still drawn
                        // while groupInfo is null, with its click disabled through the enabled
                        // flag.
                        if (canInvite) {
                            // Inviting is only possible once a group is selected.
                            Box(
                                modifier = Modifier
                                    .size(48.dp)
                                    .clickable(
                                        enabled = groupInfo != null,
                                        onClick = { inviteClick(groupInfo, onInfoClick) }
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                // The 0.38 alpha tint gives a disabled look and follows the same
                                // groupInfo != null condition as the clickable's enabled flag, so
                                // the look and the behaviour always agree.
                                val inviteTint = if (groupInfo != null) {
                                    MaterialTheme.colorScheme.onSurface
                                } else {
                                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                                }
                                Icon(
                                    painter = painterResource(R.drawable.ic_invite_member),
                                    contentDescription = stringResource(R.string.map_add_member),
                                    modifier = Modifier.size(20.dp),
                                    tint = inviteTint
                                )
                            }
                        }
                    }
                }
            }
            // This check is separate from the header branch above, so the empty-state text,
            // buttons, list and status line all appear below the header in the same column.
            if (selectedMember == null) {
                // A selected group with no members shows only this text. Because of the else-if,
                // the empty-state buttons never appear at the same time, and the list below is
                // skipped because members is empty.
                if (groupInfo != null && members.isEmpty()) {
                    Text(
                        text = stringResource(R.string.map_no_members),
                        style = MaterialTheme.typography.bodySmall
                    )
                } else if (groups.isEmpty() && !showEmptyState) {
                    // Reached only when no group is selected and no groups exist, and only if
                    // showEmptyState is false. For example, groups empty and showEmptyState true
                    // draws neither the text nor the buttons here.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Routes the click through firstButtonClick with onSelectGroup; both
                        // buttons use weight(1f), so each takes half of the row after the 8dp gap.
                        Button(
                            onClick = { firstButtonClick(onSelectGroup) },
                            modifier = Modifier.weight(1f)
                        ) {
                        }
                        // Routes the click through secondButtonClick with onJoinClick, next to the
                        // first button in the same row.
                        Button(
                            onClick = { secondButtonClick(onJoinClick) },
                            modifier = Modifier.weight(1f)
                        ) {
                        }
                    }
                }
                // Fixed offset passed to crossfadeContent along with the list content; it is not
                // applied to any modifier in this function.
                val topPadding = 40.dp
                // The list is drawn only when members is non-empty, whether or not a group header
                // is shown above it.
                if (members.isNotEmpty()) {
                    // The box has a fixed 215dp height, so the sheet's content height does not
                    // change between the collapsed and expanded list layouts.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(215.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Must match the box height above so crossfadeContent gets the same 215dp
                        // the box actually provides.
                        val listHeight = 215.dp
                        // Crossfade keeps both old and new content on screen while fading.
                        // crossfadeContent must therefore use the lambda's expanded value, not
                        // sheetExpanded, or the outgoing layout would flip early. The enclosing
                        // BoxScope is passed as this@Box because the Crossfade lambda does not
                        // provide it.
                        Crossfade(
                            targetState = sheetExpanded,
                            modifier = Modifier.fillMaxWidth()
                        ) { expanded ->
                            crossfadeContent(
                                boxScope = this@Box,
                                surfaceColor = surfaceColor,
                                members = members,
                                lastUpdated = lastUpdated,
                                canInvite = canInvite,
                                offlineHint = offlineHint,
                                emptyHint = emptyHint,
                                scope = scope,
                                pendingMessage = pendingMessage,
                                context = context,
                                title = title,
                                listHeight = listHeight,
                                labels = labels,
                                snackbarHostState = snackbarHostState,
                                mapState11 = mapState11,
                                followState = followState,
                                mapState14 = mapState14,
                                mapState15 = mapState15,
                                mapState6 = mapState6,
                                mapState7 = mapState7,
                                mapState8 = mapState8,
                                mapState9 = mapState9,
                                topPadding = topPadding,
                                expanded = expanded
                            )
                        }
                    }
                }
                // The status line appears only while the sheet targets Expanded, so a collapsed
                // sheet never shows it.
                if (sheetExpanded) {
                    // Status texts starting with "Offline:" are not shown here.
                    val resolvedStatus = statusText
                    // A null status draws nothing. For example, "Offline: no network" is skipped,
                    // while any other string such as "Synced" is passed through localized before
                    // display.
                    if (resolvedStatus != null && !resolvedStatus.startsWith("Offline:")) {
                        Text(
                            text = localized(resolvedStatus),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}
