/*
 * Holds the map screen's state logic as top-level functions that read and write Compose
 * MutableState holders passed in by the caller, so the screen keeps ownership of all state. Most
 * members are one-line getters and setters over those holders. The real work is in following a
 * member, dismissing the member sheets, showing the history-limit paywall and loading a day of a
 * member's track. Following, dismissing and loading each reset the same group of history fields
 * (points, follow-armed flag, last followed point id, sheet visibility), so they must stay in step
 * when a field is added. History is fetched through GroupsApi on the IO dispatcher and applied on
 * the main dispatcher, and messages go to a SnackbarHostState as pipe-separated strings.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import android.view.View
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.groups.GroupsApi
import com.example.artzavod_gps_family_tracker.groups.MemberTrackPoint
import com.example.artzavod_gps_family_tracker.groups.Place
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.search.Session
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun onSnackbarTextChange(it: String) {}

fun onEmptyClickA() {}

fun onEmptyClickB() {}

fun onEmptyClickC() {}

/**
 * The dialog value pairs the message to show with whether the owner variant of the paywall
 * applies, as built by showHistoryLimitPaywall.
 */
private fun readHistoryLimitDialog(state: MutableState<Pair<String, Boolean>?>): Pair<String, Boolean>? =
    state.value

private fun readSliderValue(state: MutableState<Float>): Float = state.value

fun setSliderValue(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun readZoomLevel(state: MutableState<Int>): Int = state.value

private fun setZoomLevel(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readKeepScreenOn(state: MutableState<Boolean>): Boolean = state.value

private fun setKeepScreenOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Applies the current keep-screen-on flag to the view once, when the effect runs. On disposal it
 * always sets the flag to false, whatever the state holds, so leaving the screen never leaves the
 * display forced on. Later changes to the state reach the view only if the caller restarts the
 * effect.
 */
fun keepScreenOnEffect(
    view: View,
    keepScreenOnState: MutableState<Boolean>,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    view.keepScreenOn = readKeepScreenOn(keepScreenOnState)
    return effectScope.onDispose {
        view.keepScreenOn = false
    }
}

fun readSelectedPointIndex(state: MutableState<Int>): Int = state.value

fun setSelectedPointIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readRoutePoints(state: MutableState<List<Point>>): List<Point> =
    state.value

private fun readBearingValue(state: MutableState<Float>): Float = state.value

fun setBearingValue(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun readTiltValue(state: MutableState<Float>): Float = state.value

fun setTiltValue(state: MutableState<Float>, value: Float) {
    state.value = value
}

/**
 * Null means no member is followed: showDatePicker refuses to open without one, and
 * selectMemberToFollow writes null to stop following.
 */
fun readFollowMemberId(state: MutableState<Long?>): Long? = state.value

fun readHistoryMode(state: MutableState<Boolean>): Boolean = state.value

fun setHistoryMode(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readHistoryDate(state: MutableState<LocalDate>): LocalDate = state.value

private fun readHistoryPoints(state: MutableState<List<MemberTrackPoint>>): List<MemberTrackPoint> =
    state.value

private fun readHistoryCameraCentered(state: MutableState<Boolean>): Boolean = state.value

private fun setHistoryCameraCentered(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelectedMemberIndex(state: MutableState<Int?>): Int? = state.value

private fun readOwnerSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setOwnerSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readHistoryLoading(state: MutableState<Boolean>): Boolean = state.value

fun setHistoryLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readHistoryFollowArmed(state: MutableState<Boolean>): Boolean = state.value

fun setHistoryFollowArmed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readLastHistoryFollowPointId(state: MutableState<Long?>): Long? = state.value

fun readMemberSheetVisible(state: MutableState<Boolean>): Boolean = state.value

fun setMemberSheetVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readPlaces(state: MutableState<List<Place>>): List<Place> = state.value

private fun readSearchText(state: MutableState<String>): String = state.value

fun readPinColorIndex(state: MutableState<Int>): Int = state.value

private fun setPinColorIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readSearchSession(state: MutableState<Session?>): Session? = state.value

private fun readMapCenter(state: MutableState<Point?>): Point? = state.value

private fun readSelectedMemberId(state: MutableState<Long?>): Long? = state.value

private fun readUserLocation(state: MutableState<Point?>): Point? = state.value

fun readHistoryTrackVisible(state: MutableState<Boolean>): Boolean = state.value

fun setHistoryTrackVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Dismissal works at two levels. With the owner sheet open, it only closes that sheet and drops
 * the selected member, keeping the followed member, history mode and loaded points. Otherwise it
 * leaves follow and history mode entirely and clears the points. Both paths disarm history
 * following, forget the last followed point and hide the member sheet.
 */
fun onSheetDismissed(
    ownerSheetOpen: MutableState<Boolean>,
    selectedMemberIndex: MutableState<Int?>,
    historyFollowArmed: MutableState<Boolean>,
    lastHistoryFollowPointId: MutableState<Long?>,
    memberSheetVisible: MutableState<Boolean>,
    followMemberId: MutableState<Long?>,
    historyMode: MutableState<Boolean>,
    historyPoints: MutableState<List<MemberTrackPoint>>,
) {
    if (readOwnerSheetOpen(ownerSheetOpen)) {
        setOwnerSheetOpen(ownerSheetOpen, false)
        setSelectedMemberIndex(selectedMemberIndex, null)
        setHistoryFollowArmed(historyFollowArmed, false)
        setLastHistoryFollowPointId(lastHistoryFollowPointId, null)
        setMemberSheetVisible(memberSheetVisible, false)
    } else {
        setFollowMemberId(followMemberId, null)
        setHistoryMode(historyMode, false)
        setOwnerSheetOpen(ownerSheetOpen, false)
        setHistoryPoints(historyPoints, emptyList())
        setHistoryFollowArmed(historyFollowArmed, false)
        setLastHistoryFollowPointId(lastHistoryFollowPointId, null)
        setMemberSheetVisible(memberSheetVisible, false)
    }
}

/**
 * A null memberId stops following and skips the permission check. A member found in the list with
 * viewAllowed false blocks the change: only a locked snackbar is launched and no state is touched,
 * with the body chosen by whether the viewer is the VIP owner. An id not present in members passes
 * through as if allowed.
 */
fun selectMemberToFollow(
    members: List<GroupMember>,
    isVipOwner: Boolean,
    vipFollowLockedBody: String,
    vipFollowLockedMemberBody: String,
    scope: CoroutineScope,
    followEnabled: MutableMap<Long, Boolean>,
    context: Context,
    snackbarHostState: SnackbarHostState,
    vipFollowLockedTitle: String,
    followMemberId: MutableState<Long?>,
    historyMode: MutableState<Boolean>,
    ownerSheetOpen: MutableState<Boolean>,
    selectedMemberIndex: MutableState<Int?>,
    historyPoints: MutableState<List<MemberTrackPoint>>,
    historyFollowArmed: MutableState<Boolean>,
    lastHistoryFollowPointId: MutableState<Long?>,
    memberSheetVisible: MutableState<Boolean>,
    memberId: Long?,
) {
    if (memberId != null) {
        val target = members.firstOrNull { it.id == memberId }
        if (target != null && !target.viewAllowed) {
            val body =
                if (isVipOwner) vipFollowLockedBody else vipFollowLockedMemberBody
            // Snackbar text is encoded as "LEVEL|title|body"
            scope.launch { snackbarHostState.showSnackbar("INFO|${vipFollowLockedTitle}|${body}") }
            return
        }
    }
    // Switching target always leaves history mode and drops any open sheet, selection and loaded
    // track, so the map returns to live following.
    setFollowMemberId(followMemberId, memberId)
    setHistoryMode(historyMode, false)
    setOwnerSheetOpen(ownerSheetOpen, false)
    setSelectedMemberIndex(selectedMemberIndex, null)
    setHistoryPoints(historyPoints, emptyList())
    setHistoryFollowArmed(historyFollowArmed, false)
    setLastHistoryFollowPointId(lastHistoryFollowPointId, null)
    setMemberSheetVisible(memberSheetVisible, false)
    // followEnabled acts as a cache: the stored preference is read only the first time an id is
    // followed. An entry already in the map, even false, is never overwritten here.
    if (memberId != null && memberId !in followEnabled) {
        followEnabled[memberId] =
            AuthPreferences.isMemberFollowEnabled(context, memberId)
    }
}

/**
 * isVip, when given, overrides isVipOwner in choosing the paywall variant, and a non-blank server
 * message overrides both body texts. For example, serverError of only spaces with isVip null and
 * isVipOwner true yields the owner body paired with true. A non-blank serverError with isVip false
 * yields that message paired with false.
 */
fun showHistoryLimitPaywall(
    isVipOwner: Boolean,
    vipHistoryLimitBody: String,
    vipHistoryLimitMemberBody: String,
    historyLimitDialog: MutableState<Pair<String, Boolean>?>,
    serverError: String? = null,
    isVip: Boolean? = null,
) {
    val useVipOwnerPaywall = isVip ?: isVipOwner
    val msg = serverError?.takeIf { it.isNotBlank() }
        ?: if (useVipOwnerPaywall) vipHistoryLimitBody else vipHistoryLimitMemberBody
    setHistoryLimitDialog(historyLimitDialog, msg to useVipOwnerPaywall)
}

/**
 * Loads one calendar day of a member's track. A null group, a blank token or a future date returns
 * silently without touching state, and dates before minHistoryDate go straight to the paywall with
 * no request. openHistoryUi decides whether a successful load also switches the map into history
 * mode and arms following of the track. With false, the points are replaced but history mode stays
 * as it was.
 */
private fun loadHistoryFor(
    group: GroupInfo?,
    authToken: String,
    minHistoryDate: LocalDate,
    isVipOwner: Boolean,
    scope: CoroutineScope,
    vipHistoryLimitBody: String,
    vipHistoryLimitMemberBody: String,
    historyLimitDialog: MutableState<Pair<String, Boolean>?>,
    historyLoading: MutableState<Boolean>,
    historyDate: MutableState<LocalDate>,
    historyPoints: MutableState<List<MemberTrackPoint>>,
    historyCameraCentered: MutableState<Boolean>,
    lastHistoryFollowPointId: MutableState<Long?>,
    historyFollowArmed: MutableState<Boolean>,
    historyMode: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    vipHistoryLimitTitle: String,
    memberId: Long,
    date: LocalDate,
    openHistoryUi: Boolean,
) {
    val g = group ?: return
    if (authToken.isBlank()) return
    if (date.isAfter(LocalDate.now())) return
    // Dates older than the allowed history range open the paywall instead of loading
    if (date.isBefore(minHistoryDate)) {
        showHistoryLimitPaywall(
            isVipOwner = isVipOwner,
            vipHistoryLimitBody = vipHistoryLimitBody,
            vipHistoryLimitMemberBody = vipHistoryLimitMemberBody,
            historyLimitDialog = historyLimitDialog,
            isVip = isVipOwner,
        )
        return
    }
    // The loading flag is raised before launching and lowered on the main dispatcher in both
    // result branches.
    setHistoryLoading(historyLoading, true)
    scope.launch {
        // The day is sent as local midnight in the device zone, in epoch milliseconds. For a
        // device at UTC+3, that instant is 21:00 UTC of the previous calendar day, so the request
        // carries the local day boundary.
        val dayStart = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val result =
            withContext(Dispatchers.IO) {
                GroupsApi.getHistory(authToken, g.id, memberId, dayStart)
            }
        withContext(Dispatchers.Main) {
            if (result.isSuccess) {
                setHistoryLoading(historyLoading, false)
                setHistoryDate(historyDate, date)
                // A successful result holding null becomes an empty list, so the history points
                // are never null. The camera-centered flag and the last followed point are also
                // reset for the new track.
                setHistoryPoints(historyPoints, result.getOrNull().orEmpty())
                setHistoryCameraCentered(historyCameraCentered, false)
                setLastHistoryFollowPointId(lastHistoryFollowPointId, null)
                setHistoryFollowArmed(historyFollowArmed, openHistoryUi)
                if (openHistoryUi) {
                    setHistoryMode(historyMode, true)
                }
            } else {
                setHistoryLoading(historyLoading, false)
                val err = result.exceptionOrNull()
                // Errors that are not GroupsApi.ApiException get code 0 and so always take the
                // warning path. Only code 402 opens the paywall, and it prefers the server's
                // non-blank message.
                val code = if (err is GroupsApi.ApiException) err.code else 0
                if (code == 402) {
                    val serverMsg = err?.message?.takeIf { it.isNotBlank() }
                    showHistoryLimitPaywall(
                        isVipOwner = isVipOwner,
                        vipHistoryLimitBody = vipHistoryLimitBody,
                        vipHistoryLimitMemberBody = vipHistoryLimitMemberBody,
                        historyLimitDialog = historyLimitDialog,
                        serverError = serverMsg,
                        isVip = isVipOwner,
                    )
                } else {
                    // Other failures show a WARNING snackbar with the history-limit title. When
                    // the error has no message, a fixed fallback text is used.
                    snackbarHostState.showSnackbar("WARNING|${vipHistoryLimitTitle}|${err?.message ?: "Ошибка"}")
                }
            }
        }
    }
}

private fun readDatePickerOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDatePickerOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Opening the picker needs history mode on and a followed member; otherwise the call does nothing.
 */
private fun showDatePicker(
    historyMode: MutableState<Boolean>,
    followMemberId: MutableState<Long?>,
    datePickerOpen: MutableState<Boolean>,
) {
    if (!readHistoryMode(historyMode)) return
    if (readFollowMemberId(followMemberId) == null) return
    setDatePickerOpen(datePickerOpen, true)
}

private fun readMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Renders the host for snackbarHostState, drawing each queued message with the stock Material
 * Snackbar.
 */
@Composable
fun snackbarHostSlot(
    snackbarHostState: SnackbarHostState,
    currentHostState: SnackbarHostState,
) {
    SnackbarHost(hostState = snackbarHostState, snackbar = { data -> Snackbar(data) })
}
