/*
 * Runs the main screen's backend health check, the SOS countdown and the group refresh, and holds
 * many small handlers that change Compose MutableState flags passed in by the caller.
 * runBackendCheck and refreshGroups read and write status held in MainViewModel; the other
 * handlers only touch the state objects they receive. runBackendCheck sets a checking flag before
 * the request and clears it in a finally block. startSos stores its countdown Job in sosJob, so a
 * later call can cancel the earlier countdown before starting a new one.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.Place
import com.example.artzavod_gps_family_tracker.ui.MainViewModel
import com.example.artzavod_gps_family_tracker.ui.screens.SettingsSection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Returns the model's success result, which runBackendCheck uses to decide the status after the
 * backend comes back.
 */
private suspend fun refreshAllData(model: MainViewModel, context: Context): Boolean =
    model.refreshAllData(context)

/**
 * Does nothing when the token is blank. The caller passes in its last known status, and
 * backendAvailable is compared with the new result to spot recovery. For example, if
 * backendAvailable was false and the check now reports available with a valid token, all data is
 * reloaded. If that reload fails, the status becomes unavailable, with the token still marked
 * valid.
 */
internal suspend fun runBackendCheck(
    authToken: String,
    model: MainViewModel,
    backendAvailable: Boolean,
    tokenValid: Boolean,
    backendStatus: String,
    context: Context
) {
    if (authToken.isBlank()) return
    // Keeps the caller's previous values and sets only the fourth argument to true; the finally
    // block later passes false in that position.
    model.setBackendStatus(backendAvailable, tokenValid, backendStatus, true)
    try {
        val result = checkBackendAvailability(authToken)
        val available = result.available
        val validToken = result.tokenValid
        val message = result.message
        // When the backend is unreachable, the group status text is also updated, so group screens
        // show the outage.
        if (!available) {
            model.setBackendStatus(false, validToken, message, false)
            model.updateGroupsStatus("Backend unavailable")
        } else if (validToken) {
            if (!backendAvailable) {
                // The backend has just come back: reload everything before reporting it as available
                val refreshed = refreshAllData(model, context)
                if (!refreshed) {
                    model.setBackendStatus(false, true, "Backend unavailable", false)
                } else {
                    model.setBackendStatus(true, true, message, false)
                }
            } else {
                model.setBackendStatus(true, true, message, false)
            }
        } else {
            // The backend answered but rejected the token, so it is marked available with an
            // invalid token.
            model.setBackendStatus(true, false, message, false)
        }
    } finally {
        // Always clear the checking flag, keeping whatever status was set
        model.setBackendStatus(
            model.backendAvailable,
            model.tokenValid,
            model.backendStatus,
            false
        )
    }
}

internal fun action153(screenFlag2: MutableState<Boolean>): Unit { writeFlag99(screenFlag2, true); return Unit }

internal fun action155(screenFlag8: MutableState<Boolean>): Unit { writeFlag45(screenFlag8, true); return Unit }

internal fun action157(screenFlag11: MutableState<Boolean>): Unit { writeFlag48(screenFlag11, true); return Unit }

internal fun action159(screenFlag20: MutableState<Boolean>): Unit { writeFlag57(screenFlag20, true); return Unit }

/**
 * The snackbar text is three pipe-separated fields: a level, a title and the message; startSos
 * uses the same format.
 */
internal fun action161(scope: CoroutineScope, snackbarHostState: SnackbarHostState, infoPermissionMessage: String): Unit { showGlobalSnackbar(scope, snackbarHostState, "INFO|Information|$infoPermissionMessage"); return Unit }

internal fun action163(screenTarget: MutableState<Long?>): Unit { clearScreenTarget(screenTarget, null); return Unit }

/**
 * Passes false for screenFlag2 and true for screenFlag19 and screenFlag92, and selects the Hub
 * section of settings.
 */
internal fun action174(screenFlag2: MutableState<Boolean>, screenFlag19: MutableState<Boolean>, settingsSection: MutableState<SettingsSection>, screenFlag92: MutableState<Boolean>): Unit { writeFlag99(screenFlag2, false); writeFlag102(screenFlag19, true); writeSection93(settingsSection, SettingsSection.Hub); writeFlag90(screenFlag92, true); return Unit }

internal fun action176(screenFlag2: MutableState<Boolean>, infoMessage: MutableState<Boolean>, screenFlag12: MutableState<Boolean>): Unit { writeFlag99(screenFlag2, false); writeFlag102(infoMessage, true); writeFlag96(screenFlag12, true); return Unit }

internal fun action165(groupId: Long?, context: Context, scope: CoroutineScope, snackbarHostState: SnackbarHostState, sosJob: MutableState<Job?>, sosSent: MutableState<Boolean>, sosCountdown: MutableState<Boolean>, sosSeconds: MutableIntState, authToken: String): Unit { startSos(groupId, context, scope, snackbarHostState, sosJob, sosSent, sosCountdown, sosSeconds, authToken); return Unit }

/**
 * closeAllScreens gets all 22 states first. The two calls after it run later, so screenState3 ends
 * up true even though closeAllScreens received it too.
 */
internal fun action167(screenState0: MutableState<Boolean>, screenState1: MutableState<Boolean>, screenState2: MutableState<Boolean>, screenState3: MutableState<Boolean>, screenState4: MutableState<Boolean>, screenState5: MutableState<Boolean>, screenState6: MutableState<Boolean>, screenState7: MutableState<Boolean>, screenState8: MutableState<Boolean>, screenState9: MutableState<Boolean>, screenState10: MutableState<Boolean>, screenState11: MutableState<Boolean>, screenState12: MutableState<Boolean>, screenState13: MutableState<Place?>, screenState14: MutableState<PlaceEditSource?>, screenState15: MutableState<Boolean>, screenState16: MutableState<SettingsSection>, screenState17: MutableState<Boolean>, screenState18: MutableState<Boolean>, screenState19: MutableState<Boolean>, screenState20: MutableState<Boolean>, screenState21: MutableState<Boolean>): Unit { closeAllScreens(screenState0, screenState1, screenState2, screenState3, screenState4, screenState5, screenState6, screenState7, screenState8, screenState9, screenState10, screenState11, screenState12, screenState13, screenState14, screenState15, screenState16, screenState17, screenState18, screenState19, screenState20, screenState21); writeFlag102(screenState21, false); writeFlag69(screenState3, true); return Unit }

internal fun action169(screenFlag2: MutableState<Boolean>): Unit { writeFlag99(screenFlag2, false); return Unit }

/**
 * This and the next three handlers clear one flag. They pass true for screenFlag2 only when
 * infoMessage reads true, and clear infoMessage in that case. Handlers such as action176 set
 * infoMessage to true while passing false for screenFlag2.
 */
internal fun action196(screenFlag7: MutableState<Boolean>, infoMessage: MutableState<Boolean>, screenFlag2: MutableState<Boolean>): Unit { writeFlag39(screenFlag7, false); if (readFlag101(infoMessage)) { writeFlag102(infoMessage, false); writeFlag99(screenFlag2, true) }; return Unit }

internal fun action198(screenFlag11: MutableState<Boolean>, infoMessage: MutableState<Boolean>, screenFlag2: MutableState<Boolean>): Unit { writeFlag39(screenFlag11, false); if (readFlag101(infoMessage)) { writeFlag102(infoMessage, false); writeFlag99(screenFlag2, true) }; return Unit }

internal fun action200(screenFlag7: MutableState<Boolean>, infoMessage: MutableState<Boolean>, screenFlag2: MutableState<Boolean>): Unit { writeFlag42(screenFlag7, false); if (readFlag101(infoMessage)) { writeFlag102(infoMessage, false); writeFlag99(screenFlag2, true) }; return Unit }

internal fun action202(screenFlag11: MutableState<Boolean>, infoMessage: MutableState<Boolean>, screenFlag2: MutableState<Boolean>): Unit { writeFlag42(screenFlag11, false); if (readFlag101(infoMessage)) { writeFlag102(infoMessage, false); writeFlag99(screenFlag2, true) }; return Unit }

internal fun action186(screenFlag2: MutableState<Boolean>, infoMessage: MutableState<Boolean>, screenFlag14: MutableState<Boolean>): Unit { writeFlag99(screenFlag2, false); writeFlag102(infoMessage, true); writeFlag33(screenFlag14, true); return Unit }

internal fun action188(screenFlag2: MutableState<Boolean>, infoMessage: MutableState<Boolean>, screenFlag10: MutableState<Boolean>): Unit { writeFlag99(screenFlag2, false); writeFlag102(infoMessage, true); writeFlag39(screenFlag10, true); return Unit }

internal fun action172(screenFlag2: MutableState<Boolean>, infoMessage: MutableState<Boolean>, screenFlag13: MutableState<Boolean>): Unit { writeFlag99(screenFlag2, false); writeFlag102(infoMessage, true); writeFlag84(screenFlag13, true); return Unit }

/**
 * Passes false for showGroupRequired and true for groupRequiredMessage.
 */
internal fun action178(screenFlag2: MutableState<Boolean>, infoMessage: MutableState<Boolean>, showGroupRequired: MutableState<Boolean>, groupRequiredMessage: MutableState<Boolean>): Unit { writeFlag99(screenFlag2, false); writeFlag102(infoMessage, true); writeFlag114(showGroupRequired, false); writeFlag105(groupRequiredMessage, true); return Unit }

/**
 * A group is chosen only when none is selected; it takes the first group in the list. With an
 * empty list the selection stays null, but the flag is still set.
 */
internal fun action180(selectedGroupId: Long?, groups: List<GroupInfo>, model: MainViewModel, context: Context, screenFlag2: MutableState<Boolean>, infoMessage: MutableState<Boolean>, screenFlag17: MutableState<Boolean>): Unit { writeFlag99(screenFlag2, false); writeFlag102(infoMessage, true); if (selectedGroupId == null && groups.isNotEmpty()) { model.setSelectedGroup(context, groups.first().id) }; writeFlag66(screenFlag17, true); return Unit }

internal fun action182(screenFlag2: MutableState<Boolean>, infoMessage: MutableState<Boolean>, screenFlag4: MutableState<Boolean>): Unit { writeFlag99(screenFlag2, false); writeFlag102(infoMessage, true); writeFlag69(screenFlag4, true); return Unit }

internal fun action184(screenFlag2: MutableState<Boolean>, infoMessage: MutableState<Boolean>, screenFlag9: MutableState<Boolean>): Unit { writeFlag99(screenFlag2, false); writeFlag102(infoMessage, true); writeFlag42(screenFlag9, true); return Unit }

/**
 * The two flags are copied from the model only after the suspending load finishes inside the
 * coroutine. loadSuppressed runs only when loading returns false, and the copy happens whether or
 * not loading succeeded.
 */
internal fun action190(scope: CoroutineScope, model: MainViewModel, context: Context, loadSuppressed: () -> Unit, notificationPermissionLauncher: MutableState<Boolean>, screenFlag5: MutableState<Boolean>): Unit { scope.launch { if (!model.loadActivityPreferences(context)) { loadSuppressed() }; notificationPermissionLauncher.value = model.notifyPulse; screenFlag5.value = model.notifyMessages }; return Unit }

internal fun action192(screenFlag2: MutableState<Boolean>, infoMessage: MutableState<Boolean>, screenFlag16: MutableState<Boolean>): Unit { writeFlag99(screenFlag2, false); writeFlag102(infoMessage, true); writeFlag30(screenFlag16, true); return Unit }

internal fun action194(showPulse: MutableState<Boolean>): Unit { writeFlag99(showPulse, false); return Unit }

/**
 * With no group, the user sees a snackbar and no countdown starts. Otherwise any earlier countdown
 * is cancelled first, so only one runs at a time, and the sent flag is reset.
 */
internal fun startSos(
    groupId: Long?,
    context: Context,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    sosJob: MutableState<Job?>,
    sosSent: MutableState<Boolean>,
    sosCountdown: MutableState<Boolean>,
    sosSeconds: MutableIntState,
    authToken: String
) {
    if (groupId == null) {
        showGlobalSnackbar(
            scope,
            snackbarHostState,
            "INFO|Information|${context.getString(R.string.sos_need_group)}"
        )
        return
    }
    readJob134(sosJob)?.cancel()
    writeFlag138(sosSent, false)
    setSosCountdown(sosCountdown, true)
    setSosSeconds(sosSeconds, 10)
    // Count down ten seconds, then send the SOS
    val job = scope.launch {
        // The countdown shows 10, 9 and so on down to 1, each for about a second, so the SOS goes
        // out after about ten seconds and this loop never shows 0. If the job is cancelled during
        // a delay, finishSos is never reached.
        var i = 10
        while (i > 0) {
            setSosSeconds(sosSeconds, i)
            delay(1000)
            i -= 1
        }
        finishSos(scope, sosSent, sosCountdown, sosJob, authToken, context, snackbarHostState, groupId)
    }
    // The job is stored so the next startSos call can cancel it.
    setSosJob(sosJob, job)
}

/**
 * Sends at once, with no countdown. A null group returns silently, without the snackbar that
 * startSos shows.
 */
internal fun sendSosNow(
    groupId: Long?,
    scope: CoroutineScope,
    sosSent: MutableState<Boolean>,
    sosCountdown: MutableState<Boolean>,
    sosJob: MutableState<Job?>,
    authToken: String,
    context: Context,
    snackbarHostState: SnackbarHostState
) {
    val id = groupId ?: return
    finishSos(scope, sosSent, sosCountdown, sosJob, authToken, context, snackbarHostState, id)
}

/**
 * No coroutine is launched unless the token is non-blank and the caller's flags report the backend
 * available and the token valid. These flags come from the arguments, not from the model.
 */
internal fun refreshGroups(
    authToken: String,
    backendAvailable: Boolean,
    tokenValid: Boolean,
    scope: CoroutineScope,
    model: MainViewModel,
    context: Context
) {
    if (authToken.isBlank() || !backendAvailable || !tokenValid) return
    scope.launch {
        model.refreshGroups(context)
    }
}

/**
 * Returns the current value of the state.
 */
private fun readScreenFlag142(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing value triggers recomposition for Compose readers of this state.
 */
private fun setScreenFlag143(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * One-line writers for the focus target and the SOS countdown states used above.
 */
private fun clearScreenTarget(state: MutableState<Long?>, value: Long?) { state.value = value }

private fun setSosJob(state: MutableState<Job?>, value: Job?) { state.value = value }

private fun setSosCountdown(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setSosSeconds(state: MutableIntState, value: Int) { state.intValue = value }
