/*
 * Draws one group member's card for the map screen, switching between a live status summary and a
 * day-history view depending on whether the map details are open. Every piece of shared state
 * arrives as a MutableState owned by the caller. The card reads that state to decide what to show,
 * and it hands the same holders to the click handlers and to tripChipsRow, which mutate them.
 * Recomposition then redraws the card from the new values. The trip summary appears only when
 * history is open, the tail is visible and the trail has points.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.groups.MemberTrackPoint
import com.example.artzavod_gps_family_tracker.locale.UiText
import com.example.artzavod_gps_family_tracker.locale.localized
import com.example.artzavod_gps_family_tracker.ui.components.BatteryStatus
import com.example.artzavod_gps_family_tracker.ui.components.MotionActivityIcon
import com.example.artzavod_gps_family_tracker.ui.components.NetworkStatus
import com.example.artzavod_gps_family_tracker.ui.components.UserAvatar
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

// Member card: the avatar and status line, the history date row with its filter chip,
// and the trip summary for the chosen day.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun memberCard(
    member: GroupMember,
    trail: List<MemberTrackPoint>,
    showTail: Int?,
    trackDay: TrackDay,
    photoCacheKey: String,
    mapDetailsOpen: MutableState<Boolean>,
    addressState: MutableState<UiText>,
    pickedDate: MutableState<LocalDate>,
    info: GroupInfo,
    me: LocalDate,
    canView: Boolean,
    titlePause: String,
    titleContinue: String,
    scope: CoroutineScope,
    statusText: String,
    contextMenuOpen: MutableState<Boolean>,
    historyLoading: MutableState<Boolean>,
    tailSlider: MutableState<Int?>,
    dayAnimating: MutableState<Boolean>,
    memberMapDragActive: MutableState<Boolean>,
    historyPending: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    dateDialogOpen: MutableState<Boolean>,
    draftDate: MutableState<LocalDate>,
    exportFilterOn: MutableState<Boolean>,
    filterPointCount: Int,
    tailVisible: MutableState<Boolean>,
    selectedTripIndex: MutableState<Int?>,
) {
    // The outer column stacks the header row, the live summary or the date controls, the optional
    // trip summary and the chip row, with 6 dp between each.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The header row always shows, whichever mode is open, so identity and device status stay
        // visible in both.
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar is drawn greyscale when the member has not allowed viewing, so a
            // restricted member stands out even though the card is still drawn.
            UserAvatar(
                name = member.name,
                size = 44.dp,
                avatarUrl = member.avatarUrl,
                photoCacheKey = photoCacheKey,
                memberId = member.id,
                withBorder = false,
                isOnline = member.isOnline,
                showBadge = true,
                greyscale = !member.viewAllowed,
            )
            // Name and email sit in their own column so that the Spacer that follows can push the
            // status icons to the far edge.
            Column(Modifier.padding(start = 8.dp)) {
                Text(member.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                Text(
                    member.email,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The weighted Spacer takes up all the leftover width, which keeps the activity,
            // network and battery icons right-aligned however long the name or email is.
            Spacer(Modifier.weight(1f))
            MotionActivityIcon(
                member.lastActivityType,
                Modifier.padding(end = 4.dp),
            )
            NetworkStatus(
                networkType = member.lastNetworkType,
                vpnActive = member.lastVpnActive,
                modifier = Modifier.padding(end = 8.dp),
            )
            BatteryStatus(
                percent = member.lastBatteryPercent,
                charging = member.lastIsCharging,
            )
        }
        // With details closed, the card shows the last update age, the resolved address and the
        // step count; with details open, the date navigation row takes their place.
        if (!mapDetailsOpen.value) {
            Text(
                stringResource(R.string.map_last_update, relativeAge(member.lastTimestampMillis)),
                style = MaterialTheme.typography.bodySmall,
            )
            // addressState holds a UiText rather than a plain string, so the address is localized
            // at composition time through localized().
            Text(
                stringResource(R.string.map_address_line, addressState.value.localized()),
                style = MaterialTheme.typography.bodySmall,
            )
            // The step line is left out entirely when stepsToday is null. In a locale whose
            // grouping separator is a comma, 12345 formats as "12,345" and then becomes "12 345".
            member.stepsToday?.let { steps ->
                Text(
                    stringResource(R.string.map_steps_today, "%,d".format(steps).replace(',', ' ')),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else {
            // pickedDateStr is the ISO form of the chosen day, for example 2024-03-05, and it is
            // shown as the date label.
            val pickedDateStr = pickedDate.value.toString()
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val today = LocalDate.now()
                // isToday compares the chosen day with the device's current date and disables the
                // following IconButton, so the user cannot step past today.
                val isToday = pickedDate.value.isEqual(today)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The first button passes the full set of state holders to memberAction, which
                    // lets it change the date, the loading flags and the panel state together.
                    IconButton(
                        onClick = {
                            memberAction(member, pickedDate, info, photoCacheKey, me, canView, scope, titlePause, titleContinue, contextMenuOpen, historyLoading, tailSlider, dayAnimating, memberMapDragActive, historyPending, mapDetailsOpen, snackbarHostState, statusText)
                        },
                    ) {
                    }
                    // центр: текст даты + маленькая шеврон-иконка
                    Row(
                        Modifier
                            .clickable { onDateRowClick(mapDetailsOpen, dateDialogOpen, draftDate) }
                            .padding(horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Tapping this text-and-chevron row calls onDateRowClick with the details,
                        // dialog and draft-date states, so the picker can start from a draft copy
                        // rather than from pickedDate itself.
                        Text(pickedDateStr, style = MaterialTheme.typography.bodyMedium)
                        Icon(
                            Icons.Default.KeyboardArrowDown,
                            contentDescription = stringResource(R.string.map_select_date),
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        )
                    }
                    // Неактивна, когда выбрана сегодняшняя дата
                    IconButton(
                        onClick = { onDateIconClick(member, pickedDate, info, photoCacheKey, me, canView, scope, titlePause, titleContinue, contextMenuOpen, historyLoading, tailSlider, dayAnimating, memberMapDragActive, historyPending, mapDetailsOpen, snackbarHostState, statusText) },
                        enabled = !isToday,
                    ) {
                        // dateIconContent receives isToday so that its icon can match the button's
                        // disabled state.
                        dateIconContent(isToday)
                    }
                }
                // This Spacer pushes the filter chip to the right end of the row, opposite the
                // date controls.
                Spacer(Modifier.weight(1f))
                val filterOn = exportFilterOn.value
                // The chip shows a check icon only while exportFilterOn is true. Its label, from
                // filterChipLabel, is built from filterPointCount.
                FilterChip(
                    selected = filterOn,
                    onClick = { onFilterChipClick(exportFilterOn) },
                    label = { filterChipLabel(filterPointCount) },
                    leadingIcon = if (exportFilterOn.value) {
                        { Icon(Icons.Default.Check, contentDescription = null) }
                    } else {
                        null
                    },
                )
            }
            // The loading notice appears only while historyLoading is set, and only in the
            // details-open mode.
            if (historyLoading.value) {
                Text(
                    stringResource(R.string.map_loading_history),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // ─── trip strip + summary (только когда открыта история) ───
        if (mapDetailsOpen.value && tailVisible.value && trail.isNotEmpty()) {
            // showTail selects which trip is active. When it is null, the summary covers the whole
            // trail instead of a single trip.
            val activeTrip = showTail?.let { trackDay.trips[it] }
            // With an active trip, the start and end times come from that trip's first and last
            // points, and its distance comes from distanceMeters. Without one, they fall back to
            // the first and last trail points and to the day total. For example, showTail = 1
            // shows the bounds and distance of trips[1].
            val first = activeTrip?.points?.first()?.timestampMillis ?: trail.first().timestampMillis
            val last = activeTrip?.points?.last()?.timestampMillis ?: trail.last().timestampMillis
            val distM = activeTrip?.distanceMeters ?: trackDay.distanceMeters

            // The trip strip is skipped on a day with no trips, but the time and distance summary
            // below still shows.
            if (trackDay.trips.isNotEmpty()) {
                // Choosing a strip entry writes to selectedTripIndex through onTripSelect. The
                // card itself reads showTail, so the caller is what links the two values.
                HistoryTripStrip(
                    trips = trackDay.trips,
                    activeIndex = showTail,
                    onSelect = { idx -> onTripSelect(selectedTripIndex, idx) },
                )
            }
            // Start time, distance and end time get equal weights, so the distance stays centred
            // between the two clocks.
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    formatTrackClock(first),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    formatTrackKm(distM),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Text(
                    formatTrackClock(last),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.End,
                )
            }
        }
        // The FlowRow wraps the chips onto new lines when they do not fit and packs them toward
        // the end edge.
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // tripChipsRow receives the FlowRow's own scope as its last argument, along with the
            // shared state holders, so the chips it emits are laid out by this FlowRow.
            tripChipsRow(trackDay, info, photoCacheKey, me, canView, titlePause, titleContinue, scope, statusText, member, mapDetailsOpen, tailVisible, selectedTripIndex, dayAnimating, memberMapDragActive, historyPending, tailSlider, contextMenuOpen, historyLoading, pickedDate, snackbarHostState, dateDialogOpen, this)
        }
    }
}
