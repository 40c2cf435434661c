/*
 * Top-level helpers for the main screen's Compose state: one-line readers and writers over
 * MutableState values, a reset of every screen flag, update-prompt gating, and SOS handling. The
 * SOS functions share three states: sosJob holds the running send, sosPending and sosSent track
 * its progress. cancelSos and finishSos both write them, and a send's cleanup only runs while its
 * own Job is still in sosJob. offerUpdate and rememberSos read the hosting MainActivity's launch
 * intent, and rememberSos removes its extra so the alert is handled once.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.artzavod_gps_family_tracker.groups.Place
import com.example.artzavod_gps_family_tracker.push.SosAlerts
import com.example.artzavod_gps_family_tracker.tracking.storage.TrackPoint
import com.example.artzavod_gps_family_tracker.ui.screens.SettingsSection
import com.example.artzavod_gps_family_tracker.ui.util.findActivity
import com.example.artzavod_gps_family_tracker.update.AppRelease
import com.example.artzavod_gps_family_tracker.update.AppUpdateManager
import com.example.artzavod_gps_family_tracker.update.UpdateNotifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Empty callback used as a default action.
internal fun emptyAction(): Unit = Unit

/**
 * Each accessor below only reads or writes the state's value with no added logic, so a write
 * through one acts exactly like a direct assignment for every Compose reader of that state.
 */
internal fun readText3(state: MutableState<String>): String { return state.value }

internal fun readTrackPoints6(state: MutableState<List<TrackPoint>>): List<TrackPoint> { return state.value }

internal fun writeFlag10(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readFlag9(state: MutableState<Boolean>): Boolean { return state.value }

internal fun readCount12(state: MutableState<Int>): Int { return state.value }

internal fun writeCount13(state: MutableState<Int>, value: Int) { state.value = value }

internal fun readLong15(state: MutableState<Long?>): Long? { return state.value }

internal fun readFlag19(state: MutableState<Boolean>): Boolean { return state.value }

internal fun writeFlag20(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readText23(state: MutableState<String>): String { return state.value }

internal fun readText26(state: MutableState<String>): String { return state.value }

internal fun readFlag29(state: MutableState<Boolean>): Boolean { return state.value }

internal fun writeFlag30(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readFlag32(state: MutableState<Boolean>): Boolean { return state.value }

internal fun writeFlag33(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readCount35(state: MutableState<Int>): Int { return state.value }

internal fun writeCount36(state: MutableState<Int>, value: Int) { state.value = value }

internal fun readFlag38(state: MutableState<Boolean>): Boolean { return state.value }

internal fun writeFlag39(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readFlag41(state: MutableState<Boolean>): Boolean { return state.value }

internal fun writeFlag42(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readFlag44(state: MutableState<Boolean>): Boolean { return state.value }

internal fun writeFlag45(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readFlag47(state: MutableState<Boolean>): Boolean { return state.value }

internal fun writeFlag48(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readFlag50(state: MutableState<Boolean>): Boolean { return state.value }

internal fun writeFlag51(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readFlag53(state: MutableState<Boolean>): Boolean { return state.value }

internal fun writeFlag54(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readFlag56(state: MutableState<Boolean>): Boolean { return state.value }

internal fun writeFlag57(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readFlag59(state: MutableState<Boolean>): Boolean { return state.value }

internal fun writeFlag60(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readLong62(state: MutableState<Long?>): Long? { return state.value }

internal fun readFlag65(state: MutableState<Boolean>): Boolean { return state.value }

internal fun writeFlag66(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readFlag68(state: MutableState<Boolean>): Boolean { return state.value }

internal fun writeFlag69(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readFlag71(state: MutableState<Boolean>): Boolean { return state.value }

internal fun writeFlag72(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readPlace74(state: MutableState<Place?>): Place? { return state.value }

internal fun writePlace75(state: MutableState<Place?>, value: Place?) { state.value = value }

internal fun readEdit77(state: MutableState<PlaceEditSource?>): PlaceEditSource? { return state.value }

internal fun writeEdit78(state: MutableState<PlaceEditSource?>, value: PlaceEditSource?) { state.value = value }

internal fun readFlag80(state: MutableState<Boolean>): Boolean { return state.value }

internal fun writeFlag81(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readFlag83(state: MutableState<Boolean>): Boolean { return state.value }

internal fun writeFlag84(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readFlag86(state: MutableState<Boolean>): Boolean { return state.value }

internal fun writeFlag87(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readFlag89(state: MutableState<Boolean>): Boolean { return state.value }

internal fun writeFlag90(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readSection92(state: MutableState<SettingsSection>): SettingsSection { return state.value }

internal fun writeSection93(state: MutableState<SettingsSection>, value: SettingsSection) { state.value = value }

internal fun readFlag95(state: MutableState<Boolean>): Boolean { return state.value }

internal fun writeFlag96(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readFlag98(state: MutableState<Boolean>): Boolean { return state.value }

internal fun writeFlag99(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readFlag101(state: MutableState<Boolean>): Boolean { return state.value }

internal fun writeFlag102(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readFlag104(state: MutableState<Boolean>): Boolean { return state.value }

internal fun writeFlag105(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readRelease107(state: MutableState<AppRelease?>): AppRelease? { return state.value }

internal fun readRelease110(state: MutableState<AppRelease?>): AppRelease? { return state.value }

internal fun writeRelease111(state: MutableState<AppRelease?>, value: AppRelease?) { state.value = value }

internal fun readFlag113(state: MutableState<Boolean>): Boolean { return state.value }

internal fun writeFlag114(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readFlag116(state: MutableState<Boolean>): Boolean { return state.value }

internal fun writeFlag117(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Reads intValue, the primitive accessor of MutableIntState, rather than a boxed value.
 */
internal fun readIntCount119(state: MutableIntState): Int { return state.intValue }

internal fun readLong122(state: MutableState<Long?>): Long? { return state.value }

/**
 * Queues release into pendingUpdateRelease only when it is newer than the installed app and
 * nothing else already claims the prompt; otherwise the state is left as it was.
 */
internal fun offerUpdate(
    context: Context,
    updatePromptShown: androidx.compose.runtime.MutableState<Boolean>,
    pendingUpdateRelease: androidx.compose.runtime.MutableState<AppRelease?>,
    release: AppRelease?
) {
    // A missing or not-newer release also cancels through UpdateNotifier, so an update notice is
    // not left up once no newer build is offered.
    if (release == null || !release.isNewerThanInstalled) {
        UpdateNotifier.cancel(context)
        return
    }

    // When the activity is not a MainActivity, intent is null and the intent test below is skipped
    // rather than failing.
    val activity = context.findActivity()
    val intent = (activity as? MainActivity)?.intent
    // Any one condition skips the offer: the prompt was already shown, the launch intent asks for
    // updates, a release is already pending, or AppUpdateManager declines. Because of
    // short-circuiting, shouldPrompt is only called once the first three are all false.
    if (
        readFlag104(updatePromptShown) ||
        intent != null && MainActivity.intentWantsUpdates(intent) ||
        readRelease110(pendingUpdateRelease) != null ||
        !AppUpdateManager.shouldPrompt(context, release)
    ) {
        return
    }

    // Once stored, later calls find pendingUpdateRelease non-null and return at the check above,
    // so the first queued release is kept until something clears it.
    writeRelease111(pendingUpdateRelease, release)
}

/**
 * Returns the UI to its base screen in one call: every overlay or screen flag becomes false, the
 * selected place and edit source become null, and settings go back to the Hub section.
 */
internal fun closeAllScreens(
    flag99: MutableState<Boolean>,
    flag84: MutableState<Boolean>,
    flag66: MutableState<Boolean>,
    flag69: MutableState<Boolean>,
    flag96: MutableState<Boolean>,
    flag60: MutableState<Boolean>,
    flag72: MutableState<Boolean>,
    flag30: MutableState<Boolean>,
    flag45: MutableState<Boolean>,
    flag48: MutableState<Boolean>,
    flag51: MutableState<Boolean>,
    flag54: MutableState<Boolean>,
    flag57: MutableState<Boolean>,
    place75: MutableState<Place?>,
    edit78: MutableState<PlaceEditSource?>,
    flag90: MutableState<Boolean>,
    section93: MutableState<SettingsSection>,
    flag105: MutableState<Boolean>,
    flag39: MutableState<Boolean>,
    flag42: MutableState<Boolean>,
    flag33: MutableState<Boolean>,
    flag102: MutableState<Boolean>
) {
    writeFlag99(flag99, false)
    writeFlag84(flag84, false)
    writeFlag66(flag66, false)
    writeFlag69(flag69, false)
    writeFlag96(flag96, false)
    writeFlag60(flag60, false)
    writeFlag72(flag72, false)
    writeFlag30(flag30, false)
    writeFlag45(flag45, false)
    writeFlag48(flag48, false)
    writeFlag51(flag51, false)
    writeFlag54(flag54, false)
    writeFlag57(flag57, false)
    writePlace75(place75, null)
    writeEdit78(edit78, null)
    writeFlag90(flag90, false)
    writeSection93(section93, SettingsSection.Hub)
    writeFlag105(flag105, false)
    writeFlag39(flag39, false)
    writeFlag42(flag42, false)
    writeFlag33(flag33, false)
    writeFlag102(flag102, false)
}

// Stores the SOS alert passed in the launch intent and consumes it.
internal fun rememberSos(context: Context) {
    val activity = context.findActivity() as? MainActivity
    // A missing extra, or a host that is not a MainActivity, yields -1, and any id of zero or
    // below counts as no SOS.
    val groupId = activity?.intent?.getLongExtra("extra_sos_group", -1L) ?: -1L
    if (groupId <= 0L) return

    // Reaching this line needs the lookup above to have found a MainActivity, so this cast repeats
    // it.
    val mainActivity = context.findActivity() as MainActivity
    // The user id keeps -1 and the name an empty string when absent; both are passed on unchecked.
    val userId = mainActivity.intent.getLongExtra("extra_sos_user", -1L)
    val userName = mainActivity.intent.getStringExtra("extra_sos_name").orEmpty()
    SosAlerts.remember(groupId, userId, userName)

    // Only the group extra is removed, which is enough: a later call on the same intent reads -1
    // and returns before remembering the alert again.
    mainActivity.intent.removeExtra("extra_sos_group")
}

/**
 * showSnackbar suspends while its snackbar is on screen, so it is launched in scope to return to
 * the caller at once.
 */
internal fun showGlobalSnackbar(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    message: String
) {
    scope.launch {
        snackbarHostState.showSnackbar(message)
    }
}

internal fun readJob134(state: MutableState<Job?>): Job? { return state.value }

internal fun readFlag137(state: MutableState<Boolean>): Boolean { return state.value }

internal fun writeFlag138(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Cancels any running send and clears all three SOS states. A cancelled send's finally then sees
 * sosJob as null, not its own Job, and skips its reset, since this function already did it.
 */
internal fun cancelSos(
    sosJob: androidx.compose.runtime.MutableState<Job?>,
    sosPending: androidx.compose.runtime.MutableState<Boolean>,
    sosSent: androidx.compose.runtime.MutableState<Boolean>
) {
    val job = (sosJob).value
    (job) ?.cancel()
    (sosJob).value = null
    (sosPending).value = false
    writeFlag138(sosSent, false)
}

internal fun finishSos(
    scope: CoroutineScope,
    sosSent: MutableState<Boolean>,
    sosPending: MutableState<Boolean>,
    sosJob: MutableState<Job?>,
    authToken: String,
    context: Context,
    snackbarHostState: SnackbarHostState,
    groupId: Long
) {
    // While a send is in flight sosSent is true, so repeated triggers are ignored until that send
    // finishes or cancelSos runs.
    if ((readFlag137(sosSent))) return

    // Set before launching so a re-entrant call is blocked at once, not only after the coroutine
    // starts.
    writeFlag138(sosSent, true)
    (sosPending).value = false

    // The previous Job is kept and cancelled only after the new send is stored in sosJob, and only
    // if it is a different Job. Its finally then finds a newer Job in sosJob and leaves the new
    // send's state alone.
    val previous = (sosJob).value

    // Declared before launch so the coroutine's finally can compare sosJob with this send's own
    // Job.
    var sendJob: Job? = null
    sendJob = scope.launch {
        try {
            // The request runs on Dispatchers.IO. Its Result becomes one message: the success
            // value, else the exception message, else the sos_unreachable string when the
            // exception has no message.
            val result = withContext(Dispatchers.IO) {
                sendSosResult(authToken, groupId)
            }

            val message = result.fold(
                onSuccess = { it },
                onFailure = {
                    it.message ?: context.getString(R.string.sos_unreachable)
                }
            )

            // A blank message shows nothing; for example, a success value of "" ends the send
            // silently.
            if ((message).isNotBlank()) {
                // The message text is preceded by fixed pipe-separated fields in the snackbar
                // string.
                val stringValue = "INFO|Information|$message"
                showGlobalSnackbar(scope, snackbarHostState, (stringValue))
            }
        } finally {
            // Reset the SOS state only if this send is still the current one.
            val current = (sosJob).value
            // Identity check on the Job. Example: send A is replaced by send B, so sosJob holds B;
            // when A's finally runs it sees B, not A, and does not clear B's sosJob or sosSent.
            if (current === sendJob) {
                (sosJob).value = null
                writeFlag138(sosSent, false)
            }
        }
    }

    (sosJob).value = sendJob
    (previous) ?.takeIf { it !== sendJob }?.cancel()
}
