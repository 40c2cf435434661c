/*
 * Drives MainActivity under Robolectric through what a signed-out user can do: the login and
 * register forms, password reset, the language picker, the ways into the updates screen, and the
 * first signed-in launch and logout. Each test starts from prepareAppStart and launches the
 * activity inside use, so it is closed when the body ends. Accounts are set up through the real
 * AuthRepository and ProfileRepository calls against BackendStub. UI steps go through field, click
 * and waitForText, which wait up to 30 seconds for a node before acting, and the stored session is
 * read through the activity with token and userId.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.example.artzavod_gps_family_tracker.auth.AuthRepository
import com.example.artzavod_gps_family_tracker.auth.GuestAuthDraft
import com.example.artzavod_gps_family_tracker.locale.AppCurrency
import com.example.artzavod_gps_family_tracker.locale.AppLanguage
import com.example.artzavod_gps_family_tracker.profile.ProfileRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.backend.BackendStub

/** The app's start and signed-out flow, driven through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class GuestFlowTest {
    /**
     * createEmptyComposeRule starts no activity itself; each test launches MainActivity, and the
     * rule then finds that activity's composition.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * This is read afresh on each access; under Robolectric it is the FamilyTrackerApp instance,
     * which the cast in appInitAppliesSavedLanguageAndCurrency relies on.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startBackend() {
        prepareAppStart()
    }

    @After
    fun resetLocale() {
        // Language and currency are put back after every test, because AppCurrency keeps a current
        // code in memory and the text matchers in these tests are English.
        AppLanguage.save(context, "en")
        AppCurrency.apply(context, AppCurrency.DEFAULT)
    }

    /**
     * A plain launch intent is the default, and tests that need an extra pass their own.
     */
    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent)

    private fun newUser(password: String = "secret1"): String {
        val email = "u${System.nanoTime()}@example.com"
        // The password goes in twice, as password and confirmation; getOrThrow fails the test here
        // if BackendStub refuses the registration.
        AuthRepository.register("Test User", email, password, password).getOrThrow()
        return email
    }

    /**
     * compose.waitUntil re-checks the condition while the UI advances, and it throws after 30 000
     * ms, which fails the test.
     */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(30_000, condition)

    // Read through the activity: under Robolectric its (language-wrapped) context holds its own
    // SharedPreferences instance, which the application context sees only after a reload.
    private fun ActivityScenario<MainActivity>.token(): String? {
        var token: String? = null
        // onActivity runs the block on the main thread and returns only after it, so token already
        // holds the value read when it is returned.
        onActivity { token = AuthPreferences.getToken(it) }
        return token
    }

    private fun ActivityScenario<MainActivity>.userId(): Long? {
        var id: Long? = null
        onActivity { id = AuthPreferences.getUserId(it) }
        return id
    }

    private fun waitForText(text: String, substring: Boolean = false) = waitUntil {
        // With substring set to true, a node also counts when its text only contains the given
        // text, such as a label inside a longer sentence.
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    // Nodes in the login form's scrolling column are scrolled into view; the bar and pickers do not scroll.
    private fun SemanticsNodeInteraction.scrolledTo() = apply { runCatching { performScrollTo() } }

    /**
     * hasText also matches a text field's label, so the label finds the field both before and
     * after text is typed; hasSetTextAction keeps out buttons and labels that show the same words.
     */
    private fun field(label: String): SemanticsNodeInteraction =
        compose.onNode(hasSetTextAction() and hasText(label)).scrolledTo()

    private fun click(text: String, substring: Boolean = false) {
        // Only clickable nodes count. When several match, the first in tree order is taken, so a
        // heading that reads the same as its button is never the one clicked.
        val matcher = hasText(text, substring) and hasClickAction()
        waitUntil { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(matcher)[0].scrolledTo().performClick()
    }

    private fun signIn(email: String, password: String) {
        // Typing appends to what the field already holds, so this needs the empty form of a fresh
        // launch.
        field("Email").performTextInput(email)
        field("Password").performTextInput(password)
        click("Sign in")
    }

    @Test
    fun appInitAppliesSavedLanguageAndCurrency() {
        // commit writes synchronously, so both values are stored before onCreate is called again
        // by hand; the application was already created before the test body ran.
        context.getSharedPreferences("app_language", Context.MODE_PRIVATE).edit().putString("tag", "de").commit()
        context.getSharedPreferences("app_currency", Context.MODE_PRIVATE).edit().putString("code", "EUR").commit()
        (context as FamilyTrackerApp).onCreate()
        // The currency takes effect at app start, before any activity exists, while the language
        // is checked on the configuration of the launched activity.
        assertEquals("EUR", AppCurrency.currentCode)
        launch().use { scenario ->
            scenario.onActivity { assertEquals("de", it.resources.configuration.locales[0].language) }
        }
    }

    @Test
    fun launchWithoutTokenShowsLoginAndBackMovesTaskToBack() {
        launch().use { scenario ->
            waitForText("No account yet? Register")
            scenario.onActivity {
                // Back on the login screen moves the whole task to the background, which the
                // Robolectric shadow records.
                it.onBackPressedDispatcher.onBackPressed()
                assertTrue(shadowOf(it).isTaskMovedToBack)
            }
        }
    }

    @Test
    fun loginStoresTokenAndTheNextLaunchIsSignedIn() {
        val email = newUser()
        launch().use { scenario ->
            signIn(email, "secret1")
            // The id and the token are read separately, so both are awaited before the profile's
            // id is compared with the stored one.
            waitUntil { scenario.token() != null && scenario.userId() != null }
            val profile = ProfileRepository.getProfile(scenario.token()!!).getOrThrow()
            assertEquals(profile.id, scenario.userId())
        }
        // This second launch finds the stored token, and the register prompt is absent once the UI
        // settles, so the login screen was skipped.
        launch().use {
            compose.waitForIdle()
            compose.onAllNodesWithText("No account yet? Register").assertCountEquals(0)
        }
    }

    @Test
    fun openingTheLanguagePickerWhileSigningInStillSignsIn() {
        val email = newUser()
        launch().use { scenario ->
            field("Email").performTextInput(email)
            field("Password").performTextInput("secret1")
            // Both nodes are fetched before either tap so their click actions can be called
            // directly; performClick would let the UI settle between the taps and give the sign-in
            // request time to answer.
            val signIn = compose.onNode(hasText("Sign in") and hasClickAction()).scrolledTo().fetchSemanticsNode()
            val language = compose.onAllNodes(hasText("English", substring = true) and hasClickAction())[0].fetchSemanticsNode()
            // Both taps, then the frame that replaces the form with the picker, before the main
            // thread can take the request's answer.
            compose.runOnUiThread {
                signIn.config[SemanticsActions.OnClick].action!!()
                language.config[SemanticsActions.OnClick].action!!()
                // This publishes the state changes of both taps so the next frame recomposes with
                // them.
                Snapshot.sendApplyNotifications()
            }
            compose.mainClock.advanceTimeByFrame()
            // A token is still stored even though the form that sent the request has left the
            // screen.
            waitUntil { scenario.token() != null }
        }
    }

    @Test
    fun afterSigningInANewIntentAskingForUpdatesOpensTheUpdatesScreen() {
        val email = newUser()
        // Without this, the signed-in screen would prompt for the newer release that BackendStub
        // offers.
        postponeOfferedUpdate()
        launch().use { scenario ->
            signIn(email, "secret1")
            waitUntil { scenario.token() != null }
            // The test waits until the login form is gone, so the intent reaches the signed-in
            // screen.
            waitUntil { compose.onAllNodesWithText("No account yet? Register").fetchSemanticsNodes().isEmpty() }
            scenario.onActivity {
                // The intent goes to the running activity's onNewIntent instead of starting a new
                // activity.
                InstrumentationRegistry.getInstrumentation()
                    .callActivityOnNewIntent(it, Intent(context, MainActivity::class.java).putExtra("type", "app_update"))
            }
            waitForText("New version 0.4.1090")
        }
    }

    @Test
    fun wrongPasswordShowsTheServerMessageAndStoresNothing() {
        val email = newUser()
        launch().use { scenario ->
            signIn(email, "wrong-password")
            // This text is the server's error reply, shown as it came.
            waitForText("Invalid credentials.")
            assertNull(scenario.token())
        }
    }

    @Test
    fun emptyFormCannotBeSentAndShowsTheFieldMessages() {
        launch().use {
            waitForText("Sign in")
            // The button stays disabled while both fields are empty, so the messages below can
            // come only from the keyboard action.
            compose.onNode(hasText("Sign in") and hasClickAction()).assertIsNotEnabled()
            // The IME action on the password field validates both fields and shows a message under
            // each one.
            field("Password").performImeAction()
            waitForText("Enter a valid email")
            waitForText("Password must be at least 6 characters.")
        }
    }

    @Test
    fun registerWithPhoneCountryPickedFromTheList() {
        val email = "r${System.nanoTime()}@example.com"
        launch().use { scenario ->
            click("No account yet? Register")
            field("Name").performTextInput("Anna")
            click("Country code")
            // Typing part of the name narrows the list, and Germany is matched by substring
            // because its row holds more than the name.
            field("Search country").performTextInput("Germ")
            click("Germany", substring = true)
            field("Phone").performTextInput("1511 2345678")
            // Pasted again with its dialing prefix, it keeps the same national digits.
            field("Phone").performTextReplacement("+49 1511 2345678")
            field("Email").performTextInput(email)
            field("Password").performTextInput("secret1")
            field("Confirm password").performTextInput("secret1")
            click("Register")
            waitUntil { scenario.token() != null }
            val profile = ProfileRepository.getProfile(scenario.token()!!).getOrThrow()
            // Traced: +49 1511 2345678 gives country DE and phone 15112345678, the national digits
            // without the prefix or spaces.
            assertEquals("DE", profile.phoneCountry)
            assertEquals("15112345678", profile.phone)
        }
    }

    @Test
    fun forgotPasswordSendsACodeResetsAndReturnsToLogin() {
        val email = newUser()
        launch().use {
            field("Email").performTextInput(email)
            click("Forgot password?")
            click("Send code")
            // lastMail returns what BackendStub last sent to that address; here it is the reset
            // code, typed in unchanged below.
            waitUntil { BackendStub.lastMail(email) != null }
            waitForText("We sent a code", substring = true)
            // These are the set-text nodes in tree order: indexes 0, 1 and 2 are the code, the new
            // password and its confirmation.
            val fields = compose.onAllNodes(hasSetTextAction())
            // The e-mail field is locked (disabled) in this step, so the code field comes first.
            fields[0].performTextInput(BackendStub.lastMail(email)!!)
            fields[1].performTextInput("newpass1")
            fields[2].performTextInput("newpass1")
            click("Change password")
            waitForText("No account yet? Register")
            // A login with the new password at the server shows that the reset reached it.
            assertTrue(AuthRepository.login(email, "newpass1").isSuccess)
        }
    }

    @Test
    fun guestLanguageChoiceIsSavedAndApplied() {
        launch().use { scenario ->
            click("English", substring = true)
            click("Deutsch", substring = true)
            waitUntil { AppLanguage.savedTag(context) == "de" }
            compose.waitForIdle()
            // The activity's configuration is checked only after the UI has settled.
            scenario.onActivity { assertEquals("de", it.resources.configuration.locales[0].language) }
        }
    }

    @Test
    fun guestFormIsRestoredAfterRecreation() {
        launch().use { scenario ->
            click("No account yet? Register")
            field("Name").performTextInput("Anna")
            // The typed name reaches the saved state before the activity is recreated.
            compose.waitForIdle()
            scenario.recreate()
            // This link belongs to the register step, so the form came back on that step rather
            // than on the default login.
            waitForText("Already have an account? Sign in")
            compose.onNode(hasSetTextAction() and hasText("Anna")).assertExists()
        }
    }

    @Test
    fun guestUpdateHintOpensTheUpdatesScreen() {
        launch().use {
            // A guest reaches the updates screen without signing in.
            click("Update the app")
            waitUntil { compose.onAllNodesWithText("No account yet? Register").fetchSemanticsNodes().isEmpty() }
            waitForText("Updates")
        }
    }

    @Test
    fun launchIntentAndNewIntentAskingForUpdatesOpenTheUpdatesScreen() {
        val intent = Intent(context, MainActivity::class.java)
        // Intent(intent) copies the base intent, so this extra never lands on the intent reused
        // for the new-intent case.
        launch(Intent(intent).putExtra(MainActivity.EXTRA_OPEN_UPDATES, true)).use {
            waitForText("Updates")
            compose.onAllNodesWithText("No account yet? Register").assertCountEquals(0)
        }
        // The guest draft saved by the first launch is cleared, so the second launch starts from
        // the login form.
        GuestAuthDraft.clear(context)
        launch().use { scenario ->
            waitForText("No account yet? Register")
            scenario.onActivity {
                InstrumentationRegistry.getInstrumentation()
                    .callActivityOnNewIntent(it, Intent(intent).putExtra("type", "app_update"))
            }
            waitUntil { compose.onAllNodesWithText("No account yet? Register").fetchSemanticsNodes().isEmpty() }
            waitForText("Updates")
        }
    }

    @Test
    fun logoutEndsTheSessionOnTheServerAndReturnsToLogin() {
        val email = newUser()
        // The login happens outside the UI and the token is stored before launch, so the activity
        // starts signed in.
        val token = AuthRepository.login(email, "secret1").getOrThrow()
        AuthPreferences.setToken(context, token)
        launch().use { scenario ->
            compose.waitForIdle()
            // The launch's session sync (user id from the profile) stores the session again when it answers.
            waitUntil { scenario.userId() != null }
            scenario.onActivity {
                // handleLogout is private and is reached by reflection, which tests logout without
                // the drawer.
                MainActivity::class.java.getDeclaredMethod("handleLogout").apply { isAccessible = true }.invoke(it)
            }
            waitForText("No account yet? Register")
            assertNull(scenario.token())
            // The old token is retried until the server refuses the profile, showing that the
            // session ended on the server and not only on the device.
            waitUntil { ProfileRepository.getProfile(token).isFailure }
        }
    }
}
