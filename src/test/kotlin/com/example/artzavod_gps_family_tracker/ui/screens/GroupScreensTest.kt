package com.example.artzavod_gps_family_tracker.ui.screens

import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.example.artzavod_gps_family_tracker.auth.AuthRepository
import com.example.artzavod_gps_family_tracker.createGroup
import com.example.artzavod_gps_family_tracker.deletePlaceCoroutine
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.example.artzavod_gps_family_tracker.joinGroup
import com.example.artzavod_gps_family_tracker.leaveGroupAction
import com.example.artzavod_gps_family_tracker.removeMemberAction
import com.example.artzavod_gps_family_tracker.renameGroupAction
import com.example.artzavod_gps_family_tracker.selectGroup
import com.example.artzavod_gps_family_tracker.ui.MainViewModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.backend.BackendStub

/** The group screens (issue 7) driven standalone, with MainScreen's handlers, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class GroupScreensTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val compose = createComposeRule()

    /** The compose rule's host activity is not in the app's manifest (no manifest merging here). */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            BackendStub.start()
            shadowOf(context.packageManager)
                .addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    private fun user(name: String): String =
        AuthRepository.register(name, "${name.lowercase()}${System.nanoTime()}@example.org", "secret1", "secret1").getOrThrow()

    private fun model(token: String) = MainViewModel().apply {
        updateAuthToken(token)
        runBlocking { refreshGroups(context) }
    }

    private fun groupOf(token: String, id: Long): GroupInfo? =
        GroupRepository.listGroups(token).getOrThrow().firstOrNull { it.id == id }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000, condition)

    @Test
    fun pickerSelectsTheActiveGroupAndTheModelKeepsIt() {
        val ann = user("Ann")
        GroupRepository.createGroup(ann, "Home").getOrThrow()
        val cottage = GroupRepository.createGroup(ann, "Cottage").getOrThrow()
        val model = model(ann)
        val shown = mutableStateOf(true)
        compose.setContent {
            GroupPickerScreen(
                groups = model.groups,
                selectedGroupId = model.selectedGroupId,
                onSelectGroup = { selectGroup(model, context, shown, it) },
                onCreateClick = {},
                onJoinClick = {},
                onBackClick = {},
            )
        }
        compose.onNodeWithText("Cottage").performClick()
        assertEquals(cottage.id, model.selectedGroupId)
        assertEquals(cottage.id, AuthPreferences.getSelectedGroupId(context))
        assertEquals(false, shown.value)
    }

    @Test
    fun createRefusesADuplicateNameAndCreatesANewGroup() {
        val ann = user("Ann")
        GroupRepository.createGroup(ann, "Home").getOrThrow()
        val model = model(ann)
        compose.setContent {
            val scope = rememberCoroutineScope()
            CreateGroupScreen(
                groups = model.groups,
                isCreating = model.isGroupsLoading,
                statusMessage = model.groupsStatus,
                onBackClick = {},
                onCreate = { name ->
                    createGroup(
                        model, scope, ann, context, false, false, mutableStateOf(true),
                        mutableStateOf(false), mutableStateOf(false), mutableStateOf(false), name
                    )
                },
            )
        }
        compose.onNode(hasSetTextAction()).performTextReplacement(" home ")
        compose.onNodeWithText("Create").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement("Cottage")
        compose.onNodeWithText("Create").assertIsEnabled().performClick()
        waitFor { GroupRepository.listGroups(ann).getOrThrow().any { it.name == "Cottage" } }
    }

    @Test
    fun joinShowsAnUnknownCodeAsInvalidAndJoinsWithTheRightOne() {
        val ann = user("Ann")
        val bob = user("Bob")
        val group = GroupRepository.createGroup(ann, "Home").getOrThrow()
        val model = model(bob)
        compose.setContent {
            val scope = rememberCoroutineScope()
            JoinGroupScreen(
                authToken = bob,
                isLoading = model.isGroupsLoading,
                statusMessage = model.groupsStatus,
                onBackClick = {},
                onJoin = { code ->
                    joinGroup(model, scope, bob, context, false, false, mutableStateOf(true), mutableStateOf(false), code)
                },
            )
        }
        val unknown = if (group.inviteCode == "ZZZZZZ") "YYYYYY" else "ZZZZZZ"
        assertEquals(false, runBlocking { checkInvite(bob, unknown) }.getOrThrow())
        compose.onNode(hasSetTextAction()).performTextReplacement(unknown)
        Thread.sleep(1_000)
        compose.waitForIdle()
        compose.onNodeWithText("Join").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement(group.inviteCode)
        waitFor { runCatching { compose.onNodeWithText("Join").assertIsEnabled() }.isSuccess }
        compose.onNodeWithText("Join").performClick()
        // The owner sees the new member.
        waitFor { GroupRepository.listMembers(ann, group.id).getOrThrow().size == 2 }
    }

    @Test
    fun inviteCopiesSharesAndLeadsToJoin() {
        val ann = user("Ann")
        val group = GroupRepository.createGroup(ann, "Home").getOrThrow()
        var joinOpened = false
        compose.setContent { GroupCodeScreen(group = group, onBackClick = {}, onJoinClick = { joinOpened = true }) }

        compose.onNodeWithText("Copy code").performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(group.inviteCode, clipboard.primaryClip!!.getItemAt(0).text.toString())

        compose.onNodeWithText("Send invitation").performClick()
        val chooser = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(group.inviteCode))

        compose.onNodeWithText("Have a code? Join a group").performClick()
        assertTrue(joinOpened)
    }

    @Test
    fun ownerRenamesAndRemovesAMemberAndBothSeeIt() {
        val ann = user("Ann")
        val bob = user("Bob")
        val group = GroupRepository.createGroup(ann, "Home").getOrThrow()
        GroupRepository.joinGroupByCode(bob, group.inviteCode).getOrThrow()
        val model = model(ann)
        val members = GroupRepository.listMembers(ann, group.id).getOrThrow().sortedBy { it.role != "owner" }
        val saving = mutableStateOf(false)
        var deleteBlocked = false
        compose.setContent {
            val scope = rememberCoroutineScope()
            GroupEditScreen(
                group = model.groups.first { it.id == group.id },
                members = members,
                authToken = ann,
                isSavingName = saving.value,
                onBackClick = {},
                onRename = { renameGroupAction(model.groups.first { it.id == group.id }, ann, model, scope, saving, context, it) },
                onRemoveMember = { removeMemberAction(group, ann, model, scope, context, it) },
                onLeave = {},
                onDelete = {},
                onDeleteBlocked = { deleteBlocked = true },
                onAddPlace = {},
                onEditPlace = {},
                onDetachPlace = { _, _ -> },
            )
        }
        compose.onNodeWithText("Delete group").performClick()
        assertTrue(deleteBlocked)

        compose.onNode(hasSetTextAction()).performTextReplacement("Family")
        compose.onNodeWithText("Save").performClick()
        waitFor { groupOf(bob, group.id)?.name == "Family" }

        // Rows: the owner first, then Bob.
        compose.onAllNodesWithContentDescription("Remove member")[1].performClick()
        compose.onNodeWithText("Remove").performClick()
        waitFor { groupOf(bob, group.id) == null }
    }

    @Test
    fun aMemberLeavesTheGroup() {
        val ann = user("Ann")
        val bob = user("Bob")
        val group = GroupRepository.createGroup(ann, "Home").getOrThrow()
        GroupRepository.joinGroupByCode(bob, group.inviteCode).getOrThrow()
        val model = model(bob)
        compose.setContent {
            val scope = rememberCoroutineScope()
            val bobsGroup = model.groups.firstOrNull { it.id == group.id } ?: group
            GroupEditScreen(
                group = bobsGroup,
                members = emptyList(),
                authToken = bob,
                isSavingName = false,
                onBackClick = {},
                onRename = {},
                onRemoveMember = {},
                onLeave = {
                    leaveGroupAction(
                        bobsGroup, bob, scope, model, null, context, mutableStateOf(false),
                        mutableStateOf<Long?>(null), mutableStateOf<Long?>(null)
                    )
                },
                onDelete = {},
                onDeleteBlocked = {},
                onAddPlace = {},
                onEditPlace = {},
                onDetachPlace = { _, _ -> },
            )
        }
        compose.onNodeWithText("Leave group").performClick()
        compose.onAllNodesWithText("Leave group").onLast().performClick()
        waitFor { GroupRepository.listMembers(ann, group.id).getOrThrow().size == 1 }
    }

    @Test
    fun ownerAttachesAPlaceFromAnotherGroupAndDetachesIt() {
        val ann = user("Ann")
        val home = GroupRepository.createGroup(ann, "Home").getOrThrow()
        val cottage = GroupRepository.createGroup(ann, "Cottage").getOrThrow()
        val park = GroupRepository.createPlace(ann, home.id, "Park", 55.75, 37.61, 150, "place").getOrThrow()
        val model = model(ann)
        compose.setContent {
            val scope = rememberCoroutineScope()
            val group = model.groups.first { it.id == cottage.id }
            GroupEditScreen(
                group = group,
                members = emptyList(),
                authToken = ann,
                isSavingName = false,
                onBackClick = {},
                onRename = {},
                onRemoveMember = {},
                onLeave = {},
                onDelete = {},
                onDeleteBlocked = {},
                onAddPlace = {},
                onEditPlace = {},
                onDetachPlace = { place, done -> scope.launch { deletePlaceCoroutine(ann, group, place, model, context, done) } },
            )
        }
        waitFor { compose.onAllNodesWithText("Add existing place").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Add existing place").performClick()
        waitFor { compose.onAllNodesWithText("Park").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Park").performClick()
        waitFor { GroupRepository.listPlaces(ann, cottage.id).getOrThrow().any { it.id == park.id } }

        // Back in the editor the place is listed; removing it from this group keeps it in Home.
        waitFor { compose.onAllNodesWithText("Places: 1").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("Remove place from group")[0].performClick()
        compose.onNodeWithText("Remove").performClick()
        waitFor { GroupRepository.listPlaces(ann, cottage.id).getOrThrow().isEmpty() }
        assertTrue(GroupRepository.listPlaces(ann, home.id).getOrThrow().any { it.id == park.id })
    }
}
