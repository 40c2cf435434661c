/*
 * Holds the map screen's history-panel controls and the state changes behind them. Day stepping
 * and the today reload all pass through loadHistoryFor, and differ only in the target date and the
 * isToday flag. dayActions reads the panel-open and trip-selection flags during composition to
 * choose which pair of buttons to show. Each button's lambda calls resetForTrips, onTripsAction,
 * refreshToday or clearAll, and those write the same MutableState holders the screen reads. Every
 * state change goes through the shared setter helpers rather than writing .value directly.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.groups.MemberTrackPoint
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

// Date-navigation, history-loading, error-filter and day-action helpers used by the map screen.
// The state accessors below are declared elsewhere in this file:
//   fun isPanelOpen(state: MutableState<Boolean>): Boolean
//   fun setPanelOpen(state: MutableState<Boolean>, value: Boolean)
//   fun selectedDate(state: MutableState<LocalDate>): LocalDate
//   fun isDatePickerShown(state: MutableState<Boolean>): Boolean
//   fun setDatePickerShown(state: MutableState<Boolean>, value: Boolean)
//   fun isConfirmShown(state: MutableState<Boolean>): Boolean
//   fun setConfirmShown(state: MutableState<Boolean>, value: Boolean)
//   fun setTripsVisible(state: MutableState<Boolean>, value: Boolean)
//   fun setErrorShown(state: MutableState<Boolean>, value: Boolean)
//   fun showDatePicker(state: MutableState<Boolean>, millis: MutableState<Long?>, panel: MutableState<Boolean>)
//   fun setPickerMillis(state: MutableState<Long?>, value: Long?)
//   fun setTrackPoints(state: MutableState<List<MemberTrackPoint>>, list: List<MemberTrackPoint>)
//   fun setErrorCount(state: MutableState<Int?>, value: Int?)
//   fun setRangeStartMillis(state: MutableState<Long?>, value: Long?)
// loadHistoryFor is also called here and declared elsewhere.
internal fun loadPreviousDay(
    member: GroupMember,
    selectedDate: MutableState<LocalDate>,
    groupInfo: GroupInfo?,
    myDeviceId: String,
    today: LocalDate,
    switchesEnabled: Boolean,
    scope: CoroutineScope,
    historyErrorText: String,
    historyEmptyText: String,
    loadingHistory: MutableState<Boolean>,
    historyError: MutableState<Boolean>,
    trackPoints: MutableState<List<MemberTrackPoint>>,
    tripsVisible: MutableState<Boolean>,
    rangeStartMillis: MutableState<Long?>,
    errorFilterEnabledState: MutableState<Boolean>,
    panelOpen: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    errFilterWord: String,
) = loadHistoryFor(
    groupInfo, myDeviceId, today, switchesEnabled, scope, historyErrorText, historyEmptyText,
    loadingHistory, historyError, selectedDate, trackPoints, tripsVisible,
    rangeStartMillis, errorFilterEnabledState, panelOpen, snackbarHostState, errFilterWord, member.id,
    targetDate = selectedDate.value.minusDays(1), isToday = false,
)

/** Opens the calendar picker. */
internal fun openDatePicker(
    datePickerShown: MutableState<Boolean>,
    pickerMillis: MutableState<Long?>,
    panelOpen: MutableState<Boolean>,
) = showDatePicker(datePickerShown, pickerMillis, panelOpen)

/** Icon for the step forward to the next day; greyed out when [isToday] is set. */
@Composable
internal fun nextDayIcon(isToday: Boolean): @Composable () -> Unit = {
    Icon(
        Icons.Default.KeyboardArrowRight,
        stringResource(R.string.map_next_day),
        tint = if (isToday) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
               else MaterialTheme.colorScheme.onSurface,
    )
}

/**
 * The target is the selected date plus one day: from day N it asks for day N+1. isToday is always
 * false here, even when N+1 equals today, and this function does not compare the result against
 * today itself. selectedDate is read once, when the call is made.
 */
internal fun loadNextDay(
    member: GroupMember,
    selectedDate: MutableState<LocalDate>,
    groupInfo: GroupInfo?,
    myDeviceId: String,
    today: LocalDate,
    switchesEnabled: Boolean,
    scope: CoroutineScope,
    historyErrorText: String,
    historyEmptyText: String,
    loadingHistory: MutableState<Boolean>,
    historyError: MutableState<Boolean>,
    trackPoints: MutableState<List<MemberTrackPoint>>,
    tripsVisible: MutableState<Boolean>,
    rangeStartMillis: MutableState<Long?>,
    errorFilterEnabledState: MutableState<Boolean>,
    panelOpen: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    errFilterWord: String,
) = loadHistoryFor(
    groupInfo, myDeviceId, today, switchesEnabled, scope, historyErrorText, historyEmptyText,
    loadingHistory, historyError, selectedDate, trackPoints, tripsVisible,
    rangeStartMillis, errorFilterEnabledState, panelOpen, snackbarHostState, errFilterWord, member.id,
    targetDate = selectedDate.value.plusDays(1), isToday = false,
)

/**
 * Reads the current picker flag and writes its negation, so each call flips it: shown becomes
 * hidden and hidden becomes shown.
 */
internal fun toggleDatePicker(datePickerShown: MutableState<Boolean>) =
    setDatePickerShown(datePickerShown, !isDatePickerShown(datePickerShown))

/** Error-filter label; shows the count when it is above zero. */
@Composable
internal fun errorFilterText(errorFilterCount: Int) {
    // Any count of zero or less gets the plain label, while a count of 3 gets the formatted label
    // with 3 in it. maxLines = 1 keeps either label to a single line inside the row.
    Text(
        if (errorFilterCount > 0) stringResource(R.string.map_errfilter_count, errorFilterCount)
        else stringResource(R.string.map_errfilter),
        maxLines = 1,
    )
}

/**
 * Passing null clears the shown count; both resetForTrips and the selection-leaving path of
 * onTripsAction use it that way.
 */
internal fun updateErrorCount(errorCountShown: MutableState<Int?>, count: Int?) =
    setErrorCount(errorCountShown, count)

/**
 * Day actions in the history FlowRow. With the panel open: a button that starts trip selection
 * (only when not already selecting and the day has trips) and a button that leaves selection or
 * closes the panel. Otherwise: a button that loads today's track and one that resets everything.
 */
@Composable
internal fun FlowRowScope.dayActions(
    day: TrackDay,
    groupInfo: GroupInfo?,
    myDeviceId: String,
    today: LocalDate,
    switchesEnabled: Boolean,
    historyErrorText: String,
    historyEmptyText: String,
    scope: CoroutineScope,
    errFilterWord: String,
    member: GroupMember,
    panelOpen: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
    errorCountShown: MutableState<Int?>,
    tripsVisible: MutableState<Boolean>,
    rangeStartMillis: MutableState<Long?>,
    errorFilterEnabledState: MutableState<Boolean>,
    trackPoints: MutableState<List<MemberTrackPoint>>,
    loadingHistory: MutableState<Boolean>,
    historyError: MutableState<Boolean>,
    selectedDate: MutableState<LocalDate>,
    snackbarHostState: SnackbarHostState,
    pickerMillis: MutableState<Long?>,
) {
    // This is read during composition, so when an action flips panelOpen the FlowRow recomposes
    // and swaps in the other pair of buttons.
    if (isPanelOpen(panelOpen)) {
        // A day with no trips gets only the second button. The first button also vanishes once
        // selection is active, because resetForTrips sets the confirm flag this condition checks.
        if (!isConfirmShown(confirmDelete) && day.trips.isNotEmpty()) {
            // remember has no keys, so the lambda is built on first composition and keeps the
            // state holders it captured then; it sees current values because it reads them through
            // those holders at click time.
            val onReset = remember { { resetForTrips(confirmDelete, errorCountShown, tripsVisible, rangeStartMillis, errorFilterEnabledState) } }
            Button(onClick = onReset) { Text(stringResource(R.string.map_suspicious_delete)) }
        }
        // The same button serves both purposes, and the confirm flag at click time decides which
        // path onTripsAction takes.
        val onTripsAction = remember { { onTripsAction(confirmDelete, errorCountShown, tripsVisible, rangeStartMillis, errorFilterEnabledState, panelOpen, trackPoints) } }
        Button(onClick = onTripsAction) {
            Text(stringResource(R.string.map_track_hide))
        }
    } else {
        // The keys are the plain values the reload needs, so a change of member, date, texts or
        // scope rebuilds the lambda. The MutableState holders are not keys because they are read
        // through at click time.
        val onRefresh = remember(groupInfo, myDeviceId, today, switchesEnabled, historyErrorText, historyEmptyText, scope, errFilterWord, member) { { refreshToday(member, groupInfo, myDeviceId, today, switchesEnabled, scope, historyErrorText, historyEmptyText, loadingHistory, historyError, selectedDate, trackPoints, tripsVisible, rangeStartMillis, errorFilterEnabledState, panelOpen, snackbarHostState, errFilterWord) } }
        Button(onClick = onRefresh, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
            Text(stringResource(R.string.map_today))
        }
        // Also keyless: the captured holders stay fixed after first composition, as with the
        // trip-selection lambda.
        val onClear = remember { { clearAll(pickerMillis, panelOpen, confirmDelete, trackPoints, tripsVisible, rangeStartMillis, errorFilterEnabledState) } }
        // softWrap = false together with maxLines = 1 keeps the clear label on one line rather
        // than wrapping it inside the FlowRow.
        Button(onClick = onClear, contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
            Text(stringResource(R.string.map_clear), maxLines = 1, softWrap = false)
        }
    }
}

/** Enters trip selection and resets the error count, trip view, range start and error filter. */
internal fun resetForTrips(
    confirmDelete: MutableState<Boolean>,
    errorCountShown: MutableState<Int?>,
    tripsVisible: MutableState<Boolean>,
    rangeStartMillis: MutableState<Long?>,
    errorFilterEnabledState: MutableState<Boolean>,
) {
    // Turning the confirm flag on is what makes dayActions drop the selection button and route the
    // remaining button through onTripsAction's first branch.
    setConfirmShown(confirmDelete, true)
    // The count is cleared at the start of selection so that a value left from an earlier
    // selection is not shown.
    updateErrorCount(errorCountShown, null)
    setTripsVisible(tripsVisible, false)
    setRangeStartMillis(rangeStartMillis, null)
    setErrorShown(errorFilterEnabledState, false)
}

/**
 * Leaves trip selection if it is active; otherwise closes the panel and clears the track points.
 * Both paths also reset the trip view, range start and error filter.
 */
internal fun onTripsAction(
    confirmDelete: MutableState<Boolean>,
    errorCountShown: MutableState<Int?>,
    tripsVisible: MutableState<Boolean>,
    rangeStartMillis: MutableState<Long?>,
    errorFilterEnabledState: MutableState<Boolean>,
    panelOpen: MutableState<Boolean>,
    trackPoints: MutableState<List<MemberTrackPoint>>,
) {
    // Confirm on means trip selection is active. The first click only leaves selection, and a
    // second click, with confirm now off, closes the panel.
    if (isConfirmShown(confirmDelete)) {
        // This path leaves panelOpen and the loaded track points untouched, so the same day stays
        // on screen after leaving selection.
        setConfirmShown(confirmDelete, false)
        updateErrorCount(errorCountShown, null)
        setTripsVisible(tripsVisible, false)
        setRangeStartMillis(rangeStartMillis, null)
        setErrorShown(errorFilterEnabledState, false)
    } else {
        // Closing the panel makes dayActions show the today and clear buttons on its next
        // composition.
        setPanelOpen(panelOpen, false)
        // An empty list removes the drawn track. On this path the error count is left as it was.
        setTrackPoints(trackPoints, emptyList())
        setTripsVisible(tripsVisible, false)
        setRangeStartMillis(rangeStartMillis, null)
        setErrorShown(errorFilterEnabledState, false)
    }
}

/** Loads today's track for this member. */
internal fun refreshToday(
    member: GroupMember,
    groupInfo: GroupInfo?,
    myDeviceId: String,
    today: LocalDate,
    switchesEnabled: Boolean,
    scope: CoroutineScope,
    historyErrorText: String,
    historyEmptyText: String,
    loadingHistory: MutableState<Boolean>,
    historyError: MutableState<Boolean>,
    selectedDate: MutableState<LocalDate>,
    trackPoints: MutableState<List<MemberTrackPoint>>,
    tripsVisible: MutableState<Boolean>,
    rangeStartMillis: MutableState<Long?>,
    errorFilterEnabledState: MutableState<Boolean>,
    panelOpen: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    errFilterWord: String,
) = loadHistoryFor(
    groupInfo, myDeviceId, today, switchesEnabled, scope, historyErrorText, historyEmptyText,
    loadingHistory, historyError, selectedDate, trackPoints, tripsVisible,
    rangeStartMillis, errorFilterEnabledState, panelOpen, snackbarHostState, errFilterWord, member.id,
    targetDate = LocalDate.now(), isToday = true,
)

/** Full reset of the picker, panel, track and filter state. */
internal fun clearAll(
    pickerMillis: MutableState<Long?>,
    panelOpen: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
    trackPoints: MutableState<List<MemberTrackPoint>>,
    tripsVisible: MutableState<Boolean>,
    rangeStartMillis: MutableState<Long?>,
    errorFilterEnabledState: MutableState<Boolean>,
) {
    // Clearing the picker millis drops any previously chosen calendar day, in addition to the
    // panel, track and filter resets that the other actions also do.
    setPickerMillis(pickerMillis, null)
    setPanelOpen(panelOpen, false)
    // The confirm flag is reset here too, so the next opening of the panel does not start in trip
    // selection.
    setConfirmShown(confirmDelete, false)
    setTrackPoints(trackPoints, emptyList())
    setTripsVisible(tripsVisible, false)
    setRangeStartMillis(rangeStartMillis, null)
    setErrorShown(errorFilterEnabledState, false)
}

/**
 * Calls action only when info is non-null; with null nothing runs and nothing is reported.
 */
private fun runIfInfo(info: GroupInfo?, action: () -> Unit) { if (info != null) action() }
/**
 * Calls the given lambda at once and returns its Unit result; invokeClose and invokeDismiss below
 * do exactly the same.
 */
private fun invokeAction(action: () -> Unit) = action()
private fun invokeClose(action: () -> Unit) = action()
private fun invokeDismiss(action: () -> Unit) = action()
