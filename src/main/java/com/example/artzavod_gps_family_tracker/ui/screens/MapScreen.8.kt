/*
 * Builds the map screen's member list: a vertical lazy list of member rows with a hand-drawn
 * scrollbar laid over its right edge, plus a horizontal lazy-row variant. MapScreenListContent
 * hosts the LazyColumn and fills it through buildMemberItems. buildMemberItems emits one keyed
 * Surface per member and sends clicks to memberItemContent with the same shared arguments. The
 * caller owns the resolved* MutableState holders, the snackbar host and the coroutine scope, and
 * they are passed down unchanged, so the caller sees whatever the downstream calls write into
 * them. memberRowContent feeds a LazyRow through a remembered lambda that delegates to
 * memberRowItems.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import kotlinx.coroutines.CoroutineScope

// Scrollable member list with a scrollbar drawn beside it.
@Composable
private fun MapScreenListContent(
    memberListState: LazyListState,
    sortedMembers: List<GroupMember>,
    selectedTargetUserId: Long?,
    isSharingEnabled: Boolean,
    groupId: String,
    myUserId: String,
    mapScope: CoroutineScope,
    language: String,
    context: Context,
    activeGroupName: String,
    memberListHeight: Dp,
    members: Map<String, Any?>,
    snackbarHostState: SnackbarHostState,
    resolvedNameState: MutableState<String?>,
    resolvedPlaceIdState: MutableState<String?>,
    resolvedAddressState: MutableState<String?>,
    resolvedRoadState: MutableState<String?>,
    resolvedPoiState: MutableState<String?>,
    resolvedLatState: MutableState<Double?>,
    resolvedLonState: MutableState<Double?>,
    resolvedTimestampState: MutableState<Long?>,
    resolvedSpeedState: MutableState<Float?>,
    memberRowMinHeight: Dp
) {
    // The Box stacks its children, so the scrollbar, emitted after the list, is drawn on top of
    // it. Because the scrollbar is a sibling and not a list item, it does not scroll away with the
    // rows.
    Box {
        LazyColumn(
            state = memberListState,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp)
        ) {
            // Item emission is delegated, so this composable owns only layout and the scrollbar.
            // The arguments are positional, and their order differs from this function's
            // parameters: members and snackbarHostState come before the resolved states, and
            // activeGroupName goes last.
            buildMemberItems(
                sortedMembers,
                selectedTargetUserId,
                isSharingEnabled,
                groupId,
                myUserId,
                mapScope,
                language,
                context,
                members,
                snackbarHostState,
                resolvedNameState,
                resolvedPlaceIdState,
                resolvedAddressState,
                resolvedRoadState,
                resolvedPoiState,
                resolvedLatState,
                resolvedLonState,
                resolvedTimestampState,
                resolvedSpeedState,
                memberRowMinHeight,
                activeGroupName
            )
        }

        // All scrollbar math uses the list's current layout info. LazyListState exposes it as
        // snapshot state, so this block recomposes as the list scrolls or its items change.
        val density = LocalDensity.current
        val totalItems = memberListState.layoutInfo.totalItemsCount
        val visibleItems = memberListState.layoutInfo.visibleItemsInfo
        val visibleCount = visibleItems.size

        // Don't show scrollbar if all items fit on screen
        val allItemsFit = totalItems <= visibleCount && 
                         !memberListState.canScrollForward && 
                         !memberListState.canScrollBackward

        // The visibleCount check also keeps the average item height below from dividing by zero,
        // as before the first layout pass when no item is visible yet.
        if (!allItemsFit && visibleCount > 0 && totalItems > 0) {
            val firstItem = visibleItems.firstOrNull()
            val lastItem = visibleItems.lastOrNull()

            if (firstItem != null && lastItem != null) {
                // Track height comes from the memberListHeight parameter, not from measurement.
                // The scrollbar lines up with the list only when the caller passes the height it
                // actually gives the list.
                val listHeightDp = memberListHeight
                val listHeightPx = with(density) { listHeightDp.toPx() }
                // The average is taken over the visible span, so it includes the 8 dp gaps between
                // items. Example: 10 items, 4 visible, first offset 0, last offset 300 px and size
                // 80 px give a span of 380 and an average of 95. The estimated total is then 950,
                // and with a 400 px list maxScrollPx is 550.
                val avgItemHeight = (lastItem.offset + lastItem.size - firstItem.offset).toFloat() / visibleCount
                val estimatedTotalHeight = totalItems * avgItemHeight
                // The coerceAtLeast(1f) keeps the next division finite when the estimated content
                // is no taller than the list.
                val maxScrollPx = (estimatedTotalHeight - listHeightPx).coerceAtLeast(1f)
                // Scroll position is estimated the same way: the whole items above the viewport
                // times the average height, plus the pixels the first visible item is scrolled
                // past. Continuing the example, index 2 with offset 10 gives 200, so
                // thumbOffsetFraction is about 0.36.
                val currentScroll = (memberListState.firstVisibleItemIndex * avgItemHeight + memberListState.firstVisibleItemScrollOffset)

                val thumbOffsetFraction = (currentScroll / maxScrollPx).coerceIn(0f, 1f)
                // Thumb length is the visible share of the estimated content, 400 / 950 ≈ 0.42 in
                // the example. It is clamped to at least 15% so it stays visible on long lists.
                val thumbHeightFraction = (listHeightPx / estimatedTotalHeight).coerceIn(0.15f, 1f)

                // Draw the scrollbar on top
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)  // Position at end of parent Box
                        .padding(end = 4.dp)
                        .width(4.dp)
                        .height(listHeightDp)
                ) {
                    // Track
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f),
                                RoundedCornerShape(2.dp)
                            )
                    )
                    // Thumb
                    val thumbHeightDp = (listHeightDp.value * thumbHeightFraction).dp
                    // The thumb travels only over the track length left after its own height, so
                    // at fraction 1 its bottom meets the track's bottom. With a 200 dp track and
                    // an 84 dp thumb, a fraction of 0.36 puts it about 42 dp down.
                    val thumbOffsetDp = ((listHeightDp.value - thumbHeightDp.value) * thumbOffsetFraction).dp
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(thumbHeightDp)
                            .offset(y = thumbOffsetDp)
                            .background(
                                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
                                RoundedCornerShape(2.dp)
                            )
                    )
                }
            }
        }
    }
}

/**
 * Adds one item per member to the enclosing lazy list, in the order of sortedMembers. The click
 * path and the row content each get only what they use.
 */
private fun LazyListScope.buildMemberItems(
    sortedMembers: List<GroupMember>,
    selectedTargetUserId: Long?,
    isSharingEnabled: Boolean,
    groupId: String,
    myUserId: String,
    mapScope: CoroutineScope,
    language: String,
    context: Context,
    members: Map<String, Any?>,
    snackbarHostState: SnackbarHostState,
    resolvedNameState: MutableState<String?>,
    resolvedPlaceIdState: MutableState<String?>,
    resolvedAddressState: MutableState<String?>,
    resolvedRoadState: MutableState<String?>,
    resolvedPoiState: MutableState<String?>,
    resolvedLatState: MutableState<Double?>,
    resolvedLonState: MutableState<Double?>,
    resolvedTimestampState: MutableState<Long?>,
    resolvedSpeedState: MutableState<Float?>,
    memberRowMinHeight: Dp,
    activeGroupName: String
) {
    // Keys are member ids, so ids must be unique within sortedMembers, because lazy lists reject
    // duplicate keys. Keying keeps each item's state with its member when the sort order changes.
    items(
        count = sortedMembers.size,
        key = { sortedMembers[it].id },
        contentType = { null }
    ) { index ->
        val member = sortedMembers[index]
        // The current user's row is found by matching its id against myUserId. It gets a distinct
        // background and tonal and shadow elevation; other rows stay flat.
        val me = member.id == myUserId
        // A null or blank displayName falls back to the id, so a name of "  " shows the member's
        // id instead.
        val displayName = (member.displayName ?: "").ifBlank { member.id }
        val bgColor = if (me) {
            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.9f)
        } else {
            MaterialTheme.colorScheme.surface.copy(alpha = 0.92f)
        }
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = bgColor,
            tonalElevation = if (me) 3.dp else 0.dp,
            shadowElevation = if (me) 2.dp else 0.dp,
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = memberRowMinHeight)
                .clickable {
                    // The click passes the whole shared argument set to memberItemContent,
                    // including the caller-owned resolved* states. The row itself holds no state.
                    memberItemContent(
                        member,
                        selectedTargetUserId,
                        isSharingEnabled,
                        groupId,
                        myUserId,
                        mapScope,
                        language,
                        context,
                        members,
                        snackbarHostState,
                        resolvedNameState,
                        resolvedPlaceIdState,
                        resolvedAddressState,
                        resolvedRoadState,
                        resolvedPoiState,
                        resolvedLatState,
                        resolvedLonState,
                        resolvedTimestampState,
                        resolvedSpeedState,
                        memberRowMinHeight,
                        activeGroupName
                    )
                }
        ) {
            // The visible content gets only identity fields and the current selection. The shared
            // state holders are reachable only through the click path above.
            memberAvatarContent(
                me,
                selectedTargetUserId,
                displayName,
                member,
                activeGroupName
            )
        }
    }
}

/**
 * Horizontal counterpart of the list above. It shows the same members in a LazyRow whose items
 * come from memberRowItems.
 */
@Composable
private fun memberRowContent(
    sortedMembers: List<GroupMember>,
    isSharingEnabled: Boolean,
    groupId: String,
    myUserId: String,
    mapScope: CoroutineScope,
    language: String,
    context: Context,
    activeGroupName: String,
    members: Map<String, Any?>,
    snackbarHostState: SnackbarHostState,
    resolvedNameState: MutableState<String?>,
    resolvedPlaceIdState: MutableState<String?>,
    resolvedAddressState: MutableState<String?>,
    resolvedRoadState: MutableState<String?>,
    resolvedPoiState: MutableState<String?>,
    resolvedLatState: MutableState<Double?>,
    resolvedLonState: MutableState<Double?>,
    resolvedTimestampState: MutableState<Long?>,
    resolvedSpeedState: MutableState<Float?>,
    memberRowMinHeight: Dp
) {
    // Only the listed values are keys. members, the snackbar host, the resolved* states and
    // memberRowMinHeight are captured when the lambda is created, and are replaced only when one
    // of the keys changes.
    val rowScope = remember(
        sortedMembers,
        isSharingEnabled,
        groupId,
        myUserId,
        mapScope,
        language,
        context,
        activeGroupName
    ) {
        { lazyRowScope: LazyListScope ->
            memberRowItems(
                sortedMembers,
                isSharingEnabled,
                groupId,
                myUserId,
                mapScope,
                language,
                context,
                members,
                snackbarHostState,
                resolvedNameState,
                resolvedPlaceIdState,
                resolvedAddressState,
                resolvedRoadState,
                resolvedPoiState,
                resolvedLatState,
                resolvedLonState,
                resolvedTimestampState,
                resolvedSpeedState,
                memberRowMinHeight,
                activeGroupName,
                lazyRowScope
            )
        }
    }

    // The remembered lambda is passed as the LazyRow content, so memberRowItems receives this
    // row's LazyListScope as its last argument.
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        content = rowScope
    )
}
