/*
 * Runs FindPhoneScreen by itself, against the backend that BackendStub starts, with two users set
 * up through the real repositories: Ann creates a group and Bob joins it with its invite code. The
 * screen gets Ann's token and member id. Every snackbar it reports through onMessage goes into a
 * list, so each attempt to ring a phone is judged by the newest entry. There are three attempts,
 * in a fixed order: ringing yourself, ringing Bob before he has a push token, and ringing Bob
 * after he registers one.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.auth.AuthRepository
import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.example.artzavod_gps_family_tracker.push.PushRepository
import com.example.artzavod_gps_family_tracker.ui.components.AppSnackbarType
import com.example.artzavod_gps_family_tracker.withBackendAndHostActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.backend.BackendStub

/** The find-phone screen (job 43) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class FindPhoneScreenTest {
    /**
     * The rule is not annotated on its own. It is handed to withBackendAndHostActivity, and the
     * returned chain decides where it runs relative to the backend setup.
     */
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withBackendAndHostActivity(compose)

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun ringsAMemberAndAnswersForYourselfAndAnUnreachablePhone() {
        // The repository calls below talk to the backend, so it has to be running before the first
        // register.
        BackendStub.start()
        // Builds the email addresses from nanoTime, so repeated runs against the same backend
        // never register the same address twice.
        val stamp = System.nanoTime()
        val annToken = AuthRepository.register("Ann Find", "annf$stamp@example.org", "secret1", "secret1").getOrThrow()
        val group = GroupRepository.createGroup(annToken, "Find family").getOrThrow()
        val bobToken = AuthRepository.register("Bob Find", "bobf$stamp@example.org", "secret1", "secret1").getOrThrow()
        GroupRepository.joinGroupByCode(bobToken, group.inviteCode).getOrThrow()
        // Ann's member id comes from the member list, not from the registration result; first
        // throws if no member is named "Ann Find".
        val ann = GroupRepository.listMembers(annToken, group.id).getOrThrow().first { it.name == "Ann Find" }

        // Each entry pairs a snackbar type with its text; ringAndAwait finds new entries by
        // comparing the list size before and after a tap.
        val messages = mutableListOf<Pair<AppSnackbarType, String>>()
        compose.setContent {
            FindPhoneScreen(
                authToken = annToken,
                currentUserId = ann.id,
                onBackClick = {},
                onMessage = { type, message -> messages += type to message },
            )
        }
        val ring = context.getString(R.string.map_find_phone)
        // Waits up to 30 s for the member row, which loads asynchronously, then taps it, then taps
        // the ring button, then waits for one more message and returns the newest. The button
        // matcher also needs a click action, so a label with the same text is never tapped by
        // mistake.
        fun ringAndAwait(name: String): Pair<AppSnackbarType, String> {
            val before = messages.size
            // runCatching turns a failing assertExists into false, so waitUntil keeps polling
            // instead of failing at once.
            compose.waitUntil(30_000) { runCatching { compose.onNodeWithText(name, substring = true).assertExists() }.isSuccess }
            compose.onNodeWithText(name, substring = true).performClick()
            compose.onNode(hasText(ring) and hasClickAction()).performClick()
            compose.waitUntil(30_000) { messages.size > before }
            return messages.last()
        }

        // Ann is the signed-in user, so selecting her own row must give the error, not a ring.
        assertEquals(AppSnackbarType.ERROR to "You cannot ring your own phone.", ringAndAwait("Ann Find"))
        // Bob has no push token yet, so the stand-in cannot reach his phone.
        assertEquals(AppSnackbarType.ERROR to "This phone cannot be reached right now.", ringAndAwait("Bob Find"))
        // The same request as just before now succeeds only because Bob has a push token.
        PushRepository.registerToken(bobToken, "bob-device-$stamp").getOrThrow()
        assertEquals(AppSnackbarType.SUCCESS to "The phone will ring for 10 seconds.", ringAndAwait("Bob Find"))
        // While the phone rings the button counts down.
        val ringing = context.getString(R.string.map_find_phone_countdown, "\u0000").substringBefore("\u0000")
        // ringing is the countdown string formatted with a NUL character as its argument and cut
        // before that character, which leaves the fixed text ahead of the number. For a format
        // such as "Ringing %s" it becomes "Ringing ", and that matches whatever number of seconds
        // is showing.
        compose.onNodeWithText(ringing, substring = true).assertExists()
    }
}
