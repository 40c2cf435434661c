/*
 * Drives the group flows through the whole MainActivity. Each test creates users, groups and
 * places directly through the repositories, stores a token in AuthPreferences, launches the
 * activity, and then works the UI with semantics matchers. Results are confirmed mostly by reading
 * GroupRepository back, often as a different user, and not only from the screen. setUp runs
 * prepareAppStart before every test. tearDown clears the token, the user id and the selected
 * group, so the next launch does not start already signed in. Every UI wait goes through waitFor
 * with a 30 s limit.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.artzavod_gps_family_tracker.MainActivity
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.example.artzavod_gps_family_tracker.inWindow
import com.example.artzavod_gps_family_tracker.mapMenuButton
import com.example.artzavod_gps_family_tracker.postponeOfferedUpdate
import com.example.artzavod_gps_family_tracker.prepareAppStart
import com.example.artzavod_gps_family_tracker.registerUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The group jobs (issue 7) through MainActivity with a stored token, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class GroupScreensTest {
    /**
     * An empty rule, with no setContent: the activity that ActivityScenario launches supplies the
     * composition that the matchers search.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        prepareAppStart()
    }

    @After
    fun tearDown() {
        // Clears what signedIn and the running app stored, so no test starts with another test's
        // session.
        AuthPreferences.clearToken(context)
        AuthPreferences.clearUserId(context)
        // null removes the selection; one test sets it explicitly before launching.
        AuthPreferences.setSelectedGroupId(context, null)
    }

    /**
     * Labels are matched through the app's string resources, so these tests follow any change to
     * the text.
     */
    private fun s(id: Int) = context.getString(id)

    /** Ann owns "Home" and Bob has joined it. */
    private fun family(): Triple<String, String, GroupInfo> {
        // registerUser returns the new user's token, which every repository call here takes as its
        // first argument.
        val ann = registerUser("Ann")
        val bob = registerUser("Bob")
        val home = GroupRepository.createGroup(ann, "Home").getOrThrow()
        // After this join, Home has exactly two members: Ann, who owns it, and Bob.
        GroupRepository.joinGroupByCode(bob, home.inviteCode).getOrThrow()
        return Triple(ann, bob, home)
    }

    /** Launches MainActivity signed in with [token]. */
    private fun signedIn(token: String, block: (ActivityScenario<MainActivity>) -> Unit) {
        // The token is written before launch, so MainActivity starts signed in instead of showing
        // sign-in.
        AuthPreferences.setToken(context, token)
        postponeOfferedUpdate()
        // use closes the scenario when the block ends, including when an assertion in the block
        // throws.
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use { scenario ->
            block(scenario)
        }
    }

    /**
     * onActivity runs get on the main thread and returns only after it has finished, so value is
     * already set here. The unchecked cast allows a nullable T, such as a user id that is not
     * stored yet.
     */
    private fun <T> ActivityScenario<MainActivity>.read(get: (MainActivity) -> T): T {
        var value: T? = null
        onActivity { value = get(it) }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    /**
     * Every lookup is combined with inWindow, so stacked screens only match nodes that inWindow
     * accepts.
     */
    private fun nodes(m: SemanticsMatcher) = compose.onAllNodes(m and inWindow)
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000, condition)
    /**
     * Passes as soon as at least one node in the window matches.
     */
    private fun waitFor(m: SemanticsMatcher) = waitFor { nodes(m).fetchSemanticsNodes().isNotEmpty() }

    /** Taps the top-most enabled match: a dialog's first, else the last in the tree (screens lie over the map). */
    private fun tap(m: SemanticsMatcher) {
        // Requiring enabled stops the tap from landing on a button that is still disabled, for
        // example Join while the code is being checked.
        val target = m and hasClickAction() and isEnabled()
        waitFor(target)
        // When a dialog is open, its matches win over nodes in the screen beneath it.
        val inDialog = nodes(target and hasAnyAncestor(isDialog()))
        (if (inDialog.fetchSemanticsNodes().isNotEmpty()) inDialog else nodes(target)).onLast().performClick()
        // Lets the click's recomposition settle, so the next lookup sees the new state.
        compose.waitForIdle()
    }

    private fun tap(text: String) = tap(hasText(text))

    /** The drawer (the map's unlabelled top-left button) -> "Groups" -> the group's row -> the group editor. */
    private fun openEditor(group: String) {
        tap(mapMenuButton)
        tap(s(R.string.menu_groups))
        // A row must hold the group name exactly and also some text containing "member", such as a
        // count like "2 members". That keeps the map's group header, which has the same name, from
        // matching.
        tap(hasText(group) and hasText("member", substring = true))
    }

    @Test
    fun pickerSelectsTheActiveGroupAndSavesItForTheUser() {
        val ann = registerUser("Ann")
        GroupRepository.createGroup(ann, "Home").getOrThrow()
        val cottage = GroupRepository.createGroup(ann, "Cottage").getOrThrow()
        signedIn(ann) { scenario ->
            waitFor { scenario.read { AuthPreferences.getUserId(it) } != null }
            tap("Home") // the group header on the map
            // The picker row shows the member count in brackets; Cottage has only Ann, hence
            // "(1)".
            tap("Cottage (1)")
            // The choice must be saved in AuthPreferences, not just shown.
            waitFor { scenario.read { AuthPreferences.getSelectedGroupId(it) } == cottage.id }
            waitFor(hasText("Cottage") and hasClickAction())
        }
    }

    @Test
    fun createShowsTheNameMessagesAndCreatesTheGroup() {
        val ann = registerUser("Ann")
        GroupRepository.createGroup(ann, "Home").getOrThrow()
        signedIn(ann) {
            tap("Home")
            tap(s(R.string.map_add_group))
            // The create screen's name field is the last text field in the tree, because it lies
            // above the map.
            val name = nodes(hasSetTextAction()).onLast()
            // " home " differs from the existing "Home" only in case and in the spaces around it.
            // The duplicate message expected below therefore shows that the name check trims and
            // ignores case.
            name.performTextReplacement(" home ")
            // Leaving the field (focus moves to the back button) shows its message.
            nodes(hasContentDescription(s(R.string.settings_back))).onLast().performSemanticsAction(SemanticsActions.RequestFocus)
            waitFor(hasText(s(R.string.group_already_exists)))
            // Clearing the field switches the message to "name required".
            name.performTextReplacement("")
            waitFor(hasText(s(R.string.group_name_required)))
            name.performTextReplacement("Cottage")
            tap(s(R.string.action_create))
            // The group is confirmed on the backend, not only on screen.
            waitFor { GroupRepository.listGroups(ann).getOrThrow().any { it.name == "Cottage" } }
            // The new group becomes the active one on the map.
            waitFor(hasText("Cottage") and hasClickAction())
        }
    }

    @Test
    fun joinByCodeShowsAnUnknownCodeAndTheOwnerSeesTheNewMember() {
        val ann = registerUser("Ann")
        val home = GroupRepository.createGroup(ann, "Home").getOrThrow()
        signedIn(registerUser("Bob")) {
            tap(s(R.string.map_join_by_code))
            waitFor(hasSetTextAction())
            val code = nodes(hasSetTextAction()).onLast()
            val join = hasText(s(R.string.action_join)) and hasClickAction()
            // While the code is being checked, the Join button exposes a progress indicator; this
            // matcher finds that state.
            val checking = join and SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
            // Picks a six-letter code that cannot be Home's own code, so the code is sure to be
            // unknown.
            code.performTextReplacement(if (home.inviteCode == "ZZZZZZ") "YYYYYY" else "ZZZZZZ")
            val typed = System.currentTimeMillis()
            // Requires at least 1.5 s to pass since typing, as well as no check in progress.
            // Without the delay, the wait could pass before the check had even started.
            waitFor { System.currentTimeMillis() > typed + 1_500 && nodes(checking).fetchSemanticsNodes().isEmpty() }
            // An unknown code leaves Join disabled.
            nodes(join).onLast().assertIsNotEnabled()

            code.performTextReplacement(home.inviteCode)
            // tap waits for Join to become enabled, which happens once the real code has been
            // checked.
            tap(join)
            // Ann, the owner, sees two members after Bob joins.
            waitFor { GroupRepository.listMembers(ann, home.id).getOrThrow().size == 2 }
        }
    }

    @Test
    fun inviteCopiesTheCodeSendsItAndLeadsToJoin() {
        val ann = registerUser("Ann")
        val home = GroupRepository.createGroup(ann, "Home").getOrThrow()
        signedIn(ann) {
            tap(hasContentDescription(s(R.string.map_add_member)))
            tap(s(R.string.group_invite_copy))
            // The copy button must put exactly the invite code on the clipboard.
            val clipboard = context.getSystemService(ClipboardManager::class.java)!!
            assertEquals(home.inviteCode, clipboard.primaryClip!!.getItemAt(0).text.toString())

            tap(s(R.string.group_invite_send))
            // The Robolectric shadow returns the intent the app last started. Sending the code
            // must go through a chooser that wraps an ACTION_SEND intent.
            val chooser = shadowOf(context as Application).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // Uses the typed form of getParcelableExtra, which exists from API 33; the test runs
            // on SDK 35.
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            // The shared text only has to contain the code, not be equal to it.
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(home.inviteCode))

            // From the invite screen, "have a code" must lead to the join-by-code screen.
            tap(s(R.string.group_invite_have_code))
            waitFor(hasText(s(R.string.group_join_enter_code)))
        }
    }

    @Test
    fun ownerRenamesTheGroupAndTheMemberSeesTheNewName() {
        val (ann, bob, home) = family()
        signedIn(ann) {
            openEditor("Home")
            // Matches the editor's name field by its current text, "Home".
            nodes(hasSetTextAction() and hasText("Home")).onLast().performTextReplacement("Family")
            tap(s(R.string.action_save))
            // The new name is checked from Bob's side. single throws unless Bob sees exactly one
            // group with Home's id.
            waitFor { GroupRepository.listGroups(bob).getOrThrow().single { it.id == home.id }.name == "Family" }
        }
    }

    @Test
    fun aRenameTheBackendRefusesShowsItsMessage() {
        val ann = registerUser("Ann")
        GroupRepository.createGroup(ann, "Home").getOrThrow()
        GroupRepository.createGroup(ann, "Cottage").getOrThrow()
        signedIn(ann) {
            openEditor("Home")
            // "cottage" collides with Ann's existing "Cottage" group only when case is ignored.
            // The text waited for below is the backend's refusal shown to the user.
            nodes(hasSetTextAction() and hasText("Home")).onLast().performTextReplacement("cottage")
            tap(s(R.string.action_save))
            waitFor(hasText("You already have a group with this name."))
        }
    }

    @Test
    fun deletingTheSelectedGroupShowsTheOtherGroupOnTheMap() {
        val ann = registerUser("Ann")
        val home = GroupRepository.createGroup(ann, "Home").getOrThrow()
        val cottage = GroupRepository.createGroup(ann, "Cottage").getOrThrow()
        GroupRepository.joinGroupByCode(registerUser("Bob"), cottage.inviteCode).getOrThrow()
        // Selects Home before launch, so the group being deleted is the active one.
        AuthPreferences.setSelectedGroupId(context, home.id)
        signedIn(ann) {
            openEditor("Home")
            // The first tap opens the confirmation; action_delete below confirms it.
            tap(s(R.string.map_delete_group))
            tap(s(R.string.action_delete))
            // The map's header and members sheet follow the selection to Cottage (Bob's "B").
            waitFor(hasText("Cottage") and hasClickAction())
            waitFor(hasText("B"))
        }
    }

    @Test
    fun ownerRemovesTheMemberFirstThenDeletesTheGroup() {
        val (ann, bob, home) = family()
        signedIn(ann) {
            openEditor("Home")
            tap(s(R.string.map_delete_group))
            // A group that still has other members cannot be deleted; the editor shows this
            // message instead.
            waitFor(hasText(s(R.string.map_delete_members_first)))

            val remove = hasContentDescription(s(R.string.group_remove_member_cd))
            // Waits for both member rows, so that the index below refers to a loaded row.
            waitFor { nodes(remove).fetchSemanticsNodes().size == 2 }
            // Index 1 is Bob's row, because the owner's row comes first.
            nodes(remove)[1].performClick() // rows: the owner, then Bob
            tap(s(R.string.action_remove))
            // Success is seen from Bob's side: Home no longer appears among his groups.
            waitFor { GroupRepository.listGroups(bob).getOrThrow().none { it.id == home.id } }

            // With only the owner's row left, the second delete is allowed.
            waitFor { nodes(remove).fetchSemanticsNodes().size == 1 }
            tap(s(R.string.map_delete_group))
            tap(s(R.string.action_delete))
            waitFor { GroupRepository.listGroups(ann).getOrThrow().none { it.id == home.id } }
        }
    }

    @Test
    fun aMemberLeavesTheGroup() {
        val (ann, bob, home) = family()
        signedIn(bob) {
            openEditor("Home")
            tap(s(R.string.map_leave_group))
            // The confirmation button has the same label as the button that opened it, so the same
            // text is tapped twice.
            tap(s(R.string.map_leave_group)) // the confirmation
            waitFor { GroupRepository.listMembers(ann, home.id).getOrThrow().size == 1 }
        }
    }

    @Test
    fun ownerAttachesAPlaceOfAnotherGroupAndRemovesItAgain() {
        val ann = registerUser("Ann")
        val home = GroupRepository.createGroup(ann, "Home").getOrThrow()
        val cottage = GroupRepository.createGroup(ann, "Cottage").getOrThrow()
        // Park belongs only to Home at first; the test then attaches it to Cottage from Cottage's
        // editor.
        val park = GroupRepository.createPlace(ann, home.id, "Park", 55.75, 37.61, 150, "place").getOrThrow()
        signedIn(ann) {
            openEditor("Cottage")
            tap(s(R.string.group_attach_place))
            tap("Park")
            waitFor { GroupRepository.listPlaces(ann, cottage.id).getOrThrow().any { it.id == park.id } }

            // The detach control is found by its content description, because it is an icon.
            tap(hasContentDescription(s(R.string.group_detach_place_title)))
            tap(s(R.string.action_remove))
            waitFor { GroupRepository.listPlaces(ann, cottage.id).getOrThrow().isEmpty() }
            // Detaching from Cottage must not delete Park, which stays in Home.
            assertTrue(GroupRepository.listPlaces(ann, home.id).getOrThrow().any { it.id == park.id })
        }
    }
}
