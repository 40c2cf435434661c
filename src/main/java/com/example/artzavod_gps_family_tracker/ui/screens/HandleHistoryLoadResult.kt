/*
 * Applies the outcome of a member history request to the map screen's state. The loading flag is
 * always cleared first. On success the date and points are stored, camera centering and follow
 * tracking are reset so the new track starts fresh, and history mode may be switched on. A failure
 * with code "limit_history" opens the limit paywall dialog; any other failure shows a
 * pipe-separated INFO snackbar.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.example.artzavod_gps_family_tracker.groups.MemberTrackPoint
import com.example.artzavod_gps_family_tracker.network.ApiException

import java.time.LocalDate

private suspend fun handleHistoryLoadResult(
    result: Result<List<MemberTrackPoint>>,
    isHistoryLoading: MutableState<Boolean>,
    date: LocalDate,
    activateModeOnSuccess: Boolean,
    historyDate: MutableState<LocalDate>,
    historyPoints: MutableState<List<MemberTrackPoint>>,
    historyCameraCentered: MutableState<Boolean>,
    lastHistoryFollowPointId: MutableState<Long?>,
    historyFollowArmed: MutableState<Boolean>,
    isHistoryMode: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    lockedTitle: String,
    isOwner: Boolean,
    historyLimitOwnerBody: String,
    historyLimitMemberBody: String,
    historyLimitDialog: MutableState<Pair<String, Boolean>?>,
) {
    isHistoryLoading.value = false
    result.onSuccess { points ->
        historyDate.value = date
        historyPoints.value = points
        // These three resets also happen when the same date is loaded again, so the camera
        // re-centers and following must be armed again.
        historyCameraCentered.value = false
        lastHistoryFollowPointId.value = null
        historyFollowArmed.value = false
        // A failure never touches the mode, the stored date or the points, so the previous track
        // stays on screen.
        if (activateModeOnSuccess) {
            isHistoryMode.value = true
        }
    }.onFailure { error ->
        val apiErr = error as? ApiException
        // A failure that is not an ApiException gives null here, so it goes to the snackbar
        // branch.
        if (apiErr?.code == "limit_history") {
            showHistoryLimitPaywall(
                isVipOwner = isOwner,
                vipHistoryLimitBody = historyLimitOwnerBody,
                vipHistoryLimitMemberBody = historyLimitMemberBody,
                historyLimitDialog = historyLimitDialog,
                serverError = apiErr.message,
                isVip = apiErr.canPurchase,
            )
        } else {
            // showSnackbar suspends until the snackbar is dismissed. A null or blank error message
            // falls back to "Failed to load history".
            snackbarHostState.showSnackbar(
                "INFO|$lockedTitle|${error.message?.takeIf { it.isNotBlank() } ?: "Failed to load history"}"
            )
        }
    }
}
