/*
 * Rebuilds the SOS wiring in a small composable, with the state holders and the startSos,
 * sendSosNow and cancelSos functions the app uses, and checks which snackbar message each path
 * ends with. show builds that composition for a given group id and token. family registers two
 * users in one group and registers a push token for the second, so a send has a recipient. Tests
 * press the SOS button, found by its hint description, then press send now or cancel on the
 * countdown.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.auth.AuthRepository
import com.example.artzavod_gps_family_tracker.cancelSos
import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.example.artzavod_gps_family_tracker.push.PushRepository
import com.example.artzavod_gps_family_tracker.sendSosNow
import com.example.artzavod_gps_family_tracker.startSos
import com.example.artzavod_gps_family_tracker.withBackendAndHostActivity
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.backend.BackendStub

/** The SOS screen (job 41) wired as MainScreen wires it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SosScreenTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withBackendAndHostActivity(compose)

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A field outside composition so assertions can read the message that startSos or sendSosNow
     * posted.
     */
    private val snackbar = SnackbarHostState()
    /**
     * Resolved on each access from string resources, so the lookup follows the current
     * configuration.
     */
    private val hint get() = context.getString(R.string.sos_hint)

    private fun show(groupId: Long?, token: String) {
        compose.setContent {
            val scope = rememberCoroutineScope()
            val ctx = LocalContext.current
            // These remembered states are handed to startSos, sendSosNow and cancelSos, which
            // change them to drive the countdown overlay below.
            val sosJob = remember { mutableStateOf<Job?>(null) }
            val sosSent = remember { mutableStateOf(false) }
            val sosCountdown = remember { mutableStateOf(false) }
            val sosSeconds = remember { mutableIntStateOf(0) }
            Box {
                SosButton(onClick = {
                    startSos(groupId, ctx, scope, snackbar, sosJob, sosSent, sosCountdown, sosSeconds, token)
                })
                // The countdown screen stays shown both while counting and while a send is in
                // progress.
                if (sosCountdown.value || sosSent.value) {
                    SosCountdownScreen(
                        seconds = sosSeconds.intValue,
                        sending = sosSent.value,
                        onSendNow = { sendSosNow(groupId, scope, sosSent, sosCountdown, sosJob, token, ctx, snackbar) },
                        onCancel = { cancelSos(sosJob, sosCountdown, sosSent) },
                    )
                }
            }
        }
    }

    private fun awaitSnackbar(): String {
        // Polls up to 30 000 ms for any snackbar and returns its message text, which carries a
        // type and title before the text, separated by '|'.
        compose.waitUntil(30_000) { snackbar.currentSnackbarData != null }
        return snackbar.currentSnackbarData!!.visuals.message
    }

    private fun family(): Pair<String, Long> {
        BackendStub.start()
        val stamp = System.nanoTime()
        val annToken = AuthRepository.register("Ann Sos", "anns$stamp@example.org", "secret1", "secret1").getOrThrow()
        val group = GroupRepository.createGroup(annToken, "Sos family").getOrThrow()
        val bobToken = AuthRepository.register("Bob Sos", "bobs$stamp@example.org", "secret1", "secret1").getOrThrow()
        // The second user joins through the invite code, so the group has a member besides the
        // sender.
        GroupRepository.joinGroupByCode(bobToken, group.inviteCode).getOrThrow()
        PushRepository.registerToken(bobToken, "bob-sos-device-$stamp").getOrThrow()
        return annToken to group.id
    }

    @Test
    fun countdownThenSendNowAlertsTheGroup() {
        val (token, groupId) = family()
        show(groupId, token)
        compose.onNodeWithContentDescription(hint).performClick()
        // The countdown starts at 10 right after the press.
        compose.onNodeWithText("10").assertExists()
        // Send now skips the remaining countdown.
        compose.onNodeWithText(context.getString(R.string.sos_send_now)).performClick()
        assertEquals("INFO|Information|The alert was sent.", awaitSnackbar())
    }

    @Test
    fun withoutAGroupItAsksForOne() {
        // With no group the token is never used, so any string works.
        show(null, "token")
        compose.onNodeWithContentDescription(hint).performClick()
        assertEquals("INFO|Information|${context.getString(R.string.sos_need_group)}", awaitSnackbar())
    }

    @Test
    fun cancelStopsTheCountdownBeforeAnythingIsSent() {
        val (token, groupId) = family()
        show(groupId, token)
        compose.onNodeWithContentDescription(hint).performClick()
        compose.onNodeWithText(context.getString(R.string.action_cancel)).performClick()
        // Moving the clock 12 s, past the 10 s countdown, means a send that cancel failed to stop
        // would already have posted a message.
        compose.mainClock.advanceTimeBy(12_000)
        compose.waitForIdle()
        assertNull(snackbar.currentSnackbarData)
    }
}
