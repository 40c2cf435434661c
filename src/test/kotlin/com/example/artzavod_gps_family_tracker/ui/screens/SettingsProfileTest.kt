/*
 * Drives single SettingsScreen sections and ProfileEditorScreen in Robolectric, then checks that
 * each choice reaches both the backend (read back through ProfileRepository or PushRepository) and
 * local state (AppLanguage, AppCurrency, MainViewModel and the profile row in TrackingDatabase).
 * Every test signs in a fresh user through signIn, which stores the session in AuthPreferences the
 * way the app does. tearDown clears that session and restores the language and default locale, so
 * no test inherits another's settings. Saves happen asynchronously, so results are polled with
 * waitFor instead of being asserted right after a click.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.example.artzavod_gps_family_tracker.auth.AuthRepository
import com.example.artzavod_gps_family_tracker.locale.AppCurrency
import com.example.artzavod_gps_family_tracker.locale.AppLanguage
import com.example.artzavod_gps_family_tracker.profile.ProfileRepository
import com.example.artzavod_gps_family_tracker.push.PushRepository
import com.example.artzavod_gps_family_tracker.saveProfile
import com.example.artzavod_gps_family_tracker.tracking.storage.TrackingDatabase
import com.example.artzavod_gps_family_tracker.ui.MainViewModel
import com.example.artzavod_gps_family_tracker.withBackendAndHostActivity
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.backend.BackendStub

/** Settings pages and the profile editor (issue 12) driven standalone against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class SettingsProfileTest {
    /**
     * A getter, so each access returns the application context of the test currently running.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val compose = createComposeRule()
    /**
     * Captured when the test instance is built, before any language change, so tearDown can
     * restore the JVM default afterwards.
     */
    private val startLocale: Locale = Locale.getDefault()

    @get:Rule
    val rules: RuleChain = withBackendAndHostActivity(compose)

    @After
    fun tearDown() {
        // Runs after every test, passed or failed, so a language, locale or session saved in one
        // test does not carry into the next test in the same process.
        AppLanguage.save(context, AppLanguage.DEFAULT, syncFramework = false)
        Locale.setDefault(startLocale)
        AuthPreferences.clearToken(context)
        AuthPreferences.clearUserId(context)
    }

    /** Registers a user, stores the session as the app does, and returns the token. */
    private fun signIn(name: String = "Ann"): String {
        // System.nanoTime() makes each email unique, so several registrations against the same
        // backend do not collide on an address already taken.
        val token = AuthRepository.register(name, "${name.lowercase()}${System.nanoTime()}@example.org", "secret1", "secret1").getOrThrow()
        // register yields only the token, so the user id stored with it comes from a profile
        // fetch.
        AuthPreferences.setSession(context, token, ProfileRepository.getProfile(token).getOrThrow().id)
        return token
    }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000, condition)

    @Test
    fun languageChoiceReachesTheBackendAndIsStoredLocally() {
        val token = signIn()
        compose.setContent {
            SettingsScreen(
                section = remember { mutableStateOf(SettingsSection.Language) },
                isTracking = false, authToken = token, onStartTracking = {}, onStopTracking = {}, onBackClick = {},
            )
        }
        // Substring match because the option's label holds more than the language name.
        compose.onNodeWithText("Deutsch", substring = true).performScrollTo().performClick()
        // The backend update and the local save are awaited separately because they finish
        // independently.
        waitFor { ProfileRepository.getProfile(token).getOrThrow().appLanguage == "de" }
        waitFor { AppLanguage.savedTag(context) == "de" }
        // A restart reads the stored tag back through AppLanguage.wrap.
        assertEquals("de", AppLanguage.resourcesTag(AppLanguage.wrap(context)))
    }

    @Test
    fun currencyChoiceReachesTheBackendAndAppCurrency() {
        val token = signIn()
        compose.setContent {
            SettingsScreen(
                section = remember { mutableStateOf(SettingsSection.Currency) },
                isTracking = false, authToken = token, onStartTracking = {}, onStopTracking = {}, onBackClick = {},
            )
        }
        // Substring match because the option's label can hold more than the code and symbol.
        compose.onNodeWithText("EUR · €", substring = true).performScrollTo().performClick()
        waitFor { ProfileRepository.getProfile(token).getOrThrow().preferredCurrency == "EUR" }
        // Both the stored code and the in-memory AppCurrency.currentCode have to change before the
        // choice counts as applied.
        waitFor { AppCurrency.savedCode(context) == "EUR" && AppCurrency.currentCode == "EUR" }
    }

    @Test
    fun appNotificationSwitchIsSavedAndReadBack() {
        val token = signIn()
        // Held outside setContent so the test can reassign it later and force the page to open
        // again.
        val section = mutableStateOf(SettingsSection.Notifications)
        compose.setContent {
            SettingsScreen(
                section = section, isTracking = false, authToken = token,
                onStartTracking = {}, onStopTracking = {}, onBackClick = {},
            )
        }
        // The notification page loads its preferences from the backend first, so the entry is
        // awaited before it is clicked.
        waitFor { compose.onAllNodesWithText("App").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("App").performClick()
        waitFor { compose.onAllNodesWithText("Replies to my messages").fetchSemanticsNodes().isNotEmpty() }
        // Clicking the row toggles the feedback-reply preference from on to off.
        compose.onNodeWithText("Replies to my messages").performClick()
        waitFor { !PushRepository.fetchPreferences(token).getOrThrow().feedbackReply }
        // The other preference checked, appUpdate, is left on by that toggle.
        assertTrue(PushRepository.fetchPreferences(token).getOrThrow().appUpdate)

        // Going up and back in loads the page from the backend again.
        compose.runOnIdle { section.value = SettingsSection.Notifications }
        waitFor { compose.onAllNodesWithText("App").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("App").performClick()
        waitFor { compose.onAllNodesWithText("Replies to my messages").fetchSemanticsNodes().isNotEmpty() }
        // After the reload the switch reflects the backend value, so it has to read as off.
        compose.onNodeWithText("Replies to my messages").assertIsOff()
    }

    @Test
    fun savedProfileReachesTheBackendAndTheCache() {
        val token = signIn()
        // signIn stored the user id, so it is non-null here; it keys the cached profile row
        // checked at the end.
        val id = AuthPreferences.getUserId(context)!!
        // A real MainViewModel, built outside composition, holds the token and profile that
        // saveProfile reads and updates.
        val model = MainViewModel().apply {
            updateAuthToken(token)
            updateProfile(ProfileRepository.getProfile(token).getOrThrow())
        }
        compose.setContent {
            val scope = rememberCoroutineScope()
            val saving = remember { mutableStateOf(false) }
            // isSaving follows the remembered saving state, which the test passes on to
            // saveProfile together with the coroutine scope.
            ProfileEditorScreen(
                profile = model.profile, authToken = token, isSaving = saving.value,
                statusMessage = model.profileStatus, onBackClick = {},
                onSave = { name, email, phone, country, password ->
                    saveProfile(token, scope, saving, model, model.profile, context, model.groupMembers,
                        model.selectedGroupId, name, email, phone, country, password)
                },
                onProfileUpdated = {}, onStatusUpdate = {}, onAccountDeleted = {},
            )
        }
        // The name field is found by its label plus a set-text action, so plain "Name" texts
        // elsewhere are not matched.
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextReplacement("Ann Lee")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        // Looking at the screen lets the main looper run the save's result handling.
        waitFor { compose.onAllNodesWithText("Saved").fetchSemanticsNodes().isNotEmpty() }
        // Checks the backend first, then the view model that the screen reads.
        assertEquals("Ann Lee", ProfileRepository.getProfile(token).getOrThrow().name)
        assertEquals("Ann Lee", model.profile?.name)
        waitFor {
            // runBlocking on Dispatchers.IO keeps the DAO query off the main thread, where Room
            // rejects queries by default; the wait covers a cache write that can finish after the
            // UI says Saved.
            runBlocking(Dispatchers.IO) { TrackingDatabase.getInstance(context).profileDao().getProfile(id) }?.name == "Ann Lee"
        }
    }

    /** Real bitmap encoding, so the picked picture is a real PNG and the upload a real JPEG. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun avatarIsUploadedThenDeletedAndANonImageGetsItsMessage() {
        val token = signIn()
        // Only the profile is set on this model; the editor gets the token directly.
        val model = MainViewModel().apply { updateProfile(ProfileRepository.getProfile(token).getOrThrow()) }
        val picture = Uri.parse("content://test/picture.png")
        val text = Uri.parse("content://test/notes.txt")
        // Encodes a 64×48 single-colour bitmap as PNG so the picked file decodes as a genuine
        // image.
        val png = ByteArrayOutputStream().also { out ->
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
                .compress(Bitmap.CompressFormat.PNG, 100, out)
        }.toByteArray()
        // Each open of a URI gets a fresh stream from its supplier, so the same picture can be
        // picked again.
        shadowOf(context.contentResolver).registerInputStreamSupplier(picture) { ByteArrayInputStream(png) }
        shadowOf(context.contentResolver).registerInputStreamSupplier(text) { ByteArrayInputStream("hello".toByteArray()) }
        // Read when a launch happens rather than when the registry is built, so the test can
        // change what the picker returns between clicks.
        var next = picture
        // The photo picker answers with `next` at once.
        val owner = object : ActivityResultRegistryOwner {
            // The overridden onLaunch starts no activity; it answers the request at once.
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(
                    requestCode: Int,
                    contract: ActivityResultContract<I, O>,
                    input: I,
                    options: ActivityOptionsCompat?,
                ) {
                    // Delivers next as the launcher's result, so the editor's callback gets the
                    // URI synchronously inside the click.
                    dispatchResult(requestCode, next)
                }
            }
        }
        compose.setContent {
            // Launchers remembered in the editor take their registry from this local, so every
            // photo pick goes to the registry above.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                ProfileEditorScreen(
                    profile = model.profile, authToken = token, isSaving = false,
                    statusMessage = model.profileStatus, onBackClick = {}, onSave = { _, _, _, _, _ -> },
                    onProfileUpdated = { model.updateProfile(it) },
                    onStatusUpdate = { model.updateProfileStatus(it) },
                    onAccountDeleted = {},
                )
            }
        }
        // The picker answers with the PNG at once, so this click leads straight to an upload.
        compose.onNodeWithText("Change photo").performClick()
        waitFor { ProfileRepository.getProfile(token).getOrThrow().avatarUrl != null }
        waitFor { model.profileStatus == "Avatar updated" }

        // Here "Delete" removes the avatar; it is not the account deletion button.
        compose.onNodeWithText("Delete").performClick()
        waitFor { ProfileRepository.getProfile(token).getOrThrow().avatarUrl == null }
        waitFor { model.profileStatus == "Avatar deleted" }

        // The next pick returns the text file, which does not decode as an image.
        next = text
        compose.onNodeWithText("Change photo").performClick()
        waitFor { compose.onAllNodesWithText("Choose a photo file.").fetchSemanticsNodes().isNotEmpty() }
        // The rejected file leaves the avatar unset on the backend.
        assertEquals(null, ProfileRepository.getProfile(token).getOrThrow().avatarUrl)

        // With the backend unreachable the upload ends with a message, not a crash.
        next = picture
        // Saves the status as it stands so that any new message after the offline attempt is
        // detected.
        val refused = model.profileStatus
        // The try/finally brings the backend back online even when the wait times out, so later
        // tests are unaffected.
        BackendStub.setOffline(true)
        try {
            compose.onNodeWithText("Change photo").performClick()
            waitFor { model.profileStatus != refused }
        } finally {
            BackendStub.setOffline(false)
        }
    }

    @Test
    fun deletingTheAccountWithAWrongPasswordShowsItsMessage() {
        val token = signIn()
        var deleted = false
        compose.setContent {
            ProfileEditorScreen(
                profile = remember { ProfileRepository.getProfile(token).getOrThrow() }, authToken = token,
                isSaving = false, statusMessage = null, onBackClick = {}, onSave = { _, _, _, _, _ -> },
                onProfileUpdated = {}, onStatusUpdate = {}, onAccountDeleted = { deleted = true },
            )
        }
        compose.onNodeWithText("Delete account").performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("Enter your password to confirm")).performScrollTo()
            .performTextReplacement("wrong-1")
        // This "Delete" confirms the account deletion that the password field belongs to.
        compose.onNodeWithText("Delete").performScrollTo().performClick()
        waitFor { compose.onAllNodesWithText("Invalid credentials.").fetchSemanticsNodes().isNotEmpty() }
        // A wrong password must leave onAccountDeleted uncalled and the account still readable.
        assertFalse(deleted)
        assertTrue(ProfileRepository.getProfile(token).isSuccess)
    }
}
