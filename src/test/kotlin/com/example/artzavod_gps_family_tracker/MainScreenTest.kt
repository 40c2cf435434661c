/*
 * Exercises the signed-in MainScreen inside MainActivity: the drawer and the screens it opens, the
 * group and member cache, offline mode with its banner and retry, intent extras that open screens,
 * logout, an SOS snackbar and a rejected token. Each test first calls signIn, which registers a
 * user at BackendStub, creates a group when given a name, stores the token and postpones the
 * offered update; only then does it launch the activity. Navigation uses the shared click, shown
 * and pressBack helpers, and leftColumnButton finds the map's unlabelled buttons by position.
 * tearDown brings BackendStub back online and clears the stored session and the selected group.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.example.artzavod_gps_family_tracker.auth.AuthRepository
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.example.artzavod_gps_family_tracker.ui.readCachedGroups
import com.example.artzavod_gps_family_tracker.ui.readCachedMembers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.backend.BackendStub

/** MainScreen (jobs 18, 19, 25) through MainActivity with a stored token, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class MainScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new instance for each test, so every test registers a fresh address.
     */
    private val email = "hub${System.nanoTime()}@example.org"

    @Before
    fun setUp() {
        prepareAppStart()
    }

    @After
    fun tearDown() {
        // This runs even after a failed test, so an offline BackendStub never carries over into
        // the next one.
        setBackendRunning(true)
        AuthPreferences.clearToken(context)
        AuthPreferences.clearUserId(context)
        AuthPreferences.setSelectedGroupId(context, null)
    }

    private fun signIn(groupName: String?): GroupInfo? {
        // Every call registers this test's one address, so signIn is meant to run once per test.
        val token = AuthRepository.register("Ann Hub", email, "secret1", "secret1").getOrThrow()
        // A null name skips the group, leaving the user with none, as the SOS snackbar test needs.
        val group = groupName?.let { GroupRepository.createGroup(token, it).getOrThrow() }
        AuthPreferences.setToken(context, token)
        postponeOfferedUpdate()
        return group
    }

    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent)

    private fun shown(text: String) = compose.shown(hasText(text))

    private fun waitForText(text: String) = compose.waitUntil(30_000) { shown(text) }

    private fun waitForCache(groupId: Long) = compose.waitUntil(30_000) {
        ShadowLooper.idleMainLooper() // runs the model's Dispatchers.Main steps
        // The Room cache is read on the IO dispatcher. The wait ends only when the group is cached
        // and its cached members include this test's user.
        runBlocking(Dispatchers.IO) {
            readCachedGroups(context).any { it.id == groupId } &&
                readCachedMembers(context, groupId).any { it.email == email }
        }
    }

    private fun click(text: String) = compose.click(hasText(text))

    /** The map's left column of buttons (they have no description), top to bottom: menu, star, SOS. */
    private fun leftColumnButton(index: Int) {
        // These are clickable nodes whose left edge lies between 10 and 20, sorted top to bottom:
        // index 0 is the menu, 1 the star and 2 SOS. An index past the column's size throws.
        val column = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInRoot.left in 10f..20f }.sortedBy { it.boundsInRoot.top }
        // A fetched SemanticsNode cannot be clicked, so the interaction is found again by that
        // node's id.
        compose.onAllNodes(hasClickAction()).filter(SemanticsMatcher("left column") { it.id == column[index].id })[0]
            .performClick()
        compose.waitForIdle()
    }

    private fun openDrawer() = leftColumnButton(0)

    private fun setBackendRunning(running: Boolean) = BackendStub.setOffline(!running)

    @Test
    fun drawerShowsTheProfileAndItsRowsOpenScreensThatGoBackToIt() {
        signIn("Family")
        launch().use { scenario ->
            openDrawer()
            // The e-mail shows that the drawer is open, and its leaving the window after the tap
            // on Places shows that the new screen replaced the drawer.
            waitForText(email)
            click(context.getString(R.string.menu_places))
            assertFalse(shown(email))
            compose.pressBack(scenario)
            assertTrue(shown(email))
        }
    }

    @Test
    fun groupsAndMembersLoadFromTheBackendAndAreCached() {
        val group = signIn("Family")!!
        launch().use {
            waitForCache(group.id)
            openDrawer()
            click(context.getString(R.string.menu_groups))
            waitForText("Family")
        }
    }

    @Test
    fun offlineShowsTheBannerAndCachedDataAndRetryRecovers() {
        val group = signIn("Family")!!
        // This first launch only fills the cache that the offline launch then reads.
        launch().use { waitForCache(group.id) }

        setBackendRunning(false)
        launch().use { scenario ->
            waitForText(context.getString(R.string.banner_offline))
            openDrawer()
            waitForText(email)
            click(context.getString(R.string.menu_groups))
            waitForText("Family")
            // The first back returns from groups to the drawer and the second closes the drawer.
            compose.pressBack(scenario)
            compose.pressBack(scenario)

            setBackendRunning(true)
            compose.onNodeWithContentDescription(context.getString(R.string.action_retry)).performClick()
            // The banner's disappearance shows that the retry reached BackendStub again.
            compose.waitUntil(30_000) { !shown(context.getString(R.string.banner_offline)) }
        }
    }

    @Test
    fun eachIntentTickOpensItsScreen() {
        signIn("Family")
        launch().use { scenario ->
            mapOf(
                MainActivity.EXTRA_OPEN_PERMISSION_SETTINGS to R.string.settings_permissions,
                MainActivity.EXTRA_OPEN_UPDATES to R.string.menu_updates,
                MainActivity.EXTRA_OPEN_FEEDBACK to R.string.feedback_list_title,
                MainActivity.EXTRA_OPEN_PREMIUM to R.string.premium_current_title,
            ).forEach { (extra, title) ->
                scenario.onActivity {
                    // mapOf keeps insertion order, so the extras reach the one running activity in
                    // the order listed.
                    InstrumentationRegistry.getInstrumentation()
                        .callActivityOnNewIntent(it, Intent(context, MainActivity::class.java).putExtra(extra, true))
                }
                // Each tick closes the screen before it.
                waitForText(context.getString(title))
            }
        }
    }

    @Test
    fun logoutFromTheDrawerEndsTheSession() {
        signIn("Family")
        launch().use { scenario ->
            openDrawer()
            click(context.getString(R.string.menu_logout))
            waitForText(context.getString(R.string.login_title))
            // The variable starts non-null, so a null afterwards can only come from the read.
            var token: String? = "unread"
            scenario.onActivity { token = AuthPreferences.getToken(it) }
            assertNull(token)
        }
    }

    @Test
    fun aHandlersSnackbarShowsItsTitleAndMessage() {
        signIn(groupName = null)
        launch().use {
            // SOS is pressed by a user with no group, so its handler answers with a snackbar.
            leftColumnButton(2)
            waitForText(context.getString(R.string.sos_need_group))
            assertTrue(shown("Information"))
            // The raw message with its INFO| prefix must not reach the screen.
            assertTrue(compose.onAllNodesWithText("INFO|", substring = true).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun aRejectedTokenEndsTheSession() {
        // BackendStub never issued this token, so the session sync at launch has it rejected.
        AuthPreferences.setToken(context, "no-such-session")
        launch().use {
            waitForText(context.getString(R.string.login_title))
            assertNull(AuthPreferences.getToken(context))
        }
    }
}
