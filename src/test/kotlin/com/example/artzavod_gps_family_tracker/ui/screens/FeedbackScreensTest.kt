/*
 * Drives FeedbackScreen in a Compose rule, with withBackendAndHostActivity setting up the server
 * and host activity around it. The tests cover inbox paging, new tickets, attachment checks,
 * replies and closing a ticket. Messages the screen reports through onMessage and counts through
 * onAwaitingCountChanged are collected into lists for the assertions. The document picker is
 * replaced by a registry that returns `picked` at once, so each test sets picked before pressing
 * "Attach file". Results on the server are confirmed with FeedbackRepository calls that use the
 * same token, and UI waits poll for up to 30 seconds.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.example.artzavod_gps_family_tracker.feedback.FeedbackRepository
import com.example.artzavod_gps_family_tracker.registerUser
import com.example.artzavod_gps_family_tracker.withBackendAndHostActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The feedback inbox, new ticket and ticket thread (issue 14) driven standalone against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class FeedbackScreensTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * The rule is not annotated itself but passed into the RuleChain, so its order relative to the
     * server and activity setup is set by withBackendAndHostActivity.
     */
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withBackendAndHostActivity(compose)

    /**
     * Kept in arrival order, so tests check last() for the most recent message.
     */
    private val messages = mutableListOf<String>()
    private val awaitingCounts = mutableListOf<Int>()

    /** What the document picker hands back on its next launch. */
    private var picked: List<Uri> = emptyList()

    /**
     * Provided to the screen in place of the activity's registry, so any result launcher the
     * screen creates registers here.
     */
    private val pickerOwner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            // Answers each launch at once with the current picked list; the unchecked cast means
            // picked must match the output type of the screen's contract.
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                @Suppress("UNCHECKED_CAST")
                dispatchResult(requestCode, picked as O)
            }
        }
    }

    /**
     * Writes the bytes to a file in the cache directory and returns a file Uri for it, which the
     * picker can hand back.
     */
    private fun file(name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(context.cacheDir, name).apply { writeBytes(bytes) })

    private fun showFeedback(token: String) = compose.setContent {
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides pickerOwner) {
            FeedbackScreen(
                authToken = token,
                onBackClick = {},
                onMessage = { messages += it },
                onAwaitingCountChanged = { awaitingCounts += it },
            )
        }
    }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000, condition)
    /**
     * With substring set, a node whose text merely contains the given text also counts as a match.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun inboxListsTicketsAndLoadsTheNextPage() {
        val ann = registerUser("Ann")
        // 21 tickets: the stand-in pages by 20, newest first, so "Ticket 1" is on page 2.
        for (n in 1..21) FeedbackRepository.send(ann, "bug", "Ticket $n", emptyList()).getOrThrow()
        showFeedback(ann)

        waitForText("Ticket 21")
        // The callback must have fired exactly once, with zero awaiting tickets.
        assertEquals(listOf(0), awaitingCounts)
        val list = compose.onNode(hasScrollAction())
        list.performScrollToNode(hasText("Load more"))
        compose.onNodeWithText("Load more").performClick()
        // "Load more" disappearing means the second page was the last one.
        waitFor { compose.onAllNodesWithText("Load more").fetchSemanticsNodes().isEmpty() }
        list.performScrollToNode(hasText("Ticket 1"))
        compose.onNodeWithText("Ticket 1").assertExists()
    }

    @Test
    fun newTicketAsksForTopicAndMessageThenSendsItWithAFile() {
        val bob = registerUser("Bob")
        showFeedback(bob)
        waitForText("New message")
        compose.onNodeWithText("New message").performClick()

        // With nothing filled in, the topic is checked before the message.
        compose.onNodeWithText("Send").performClick()
        assertEquals("Choose a topic", messages.last())
        compose.onNodeWithText("Bug report").performClick()
        compose.onNodeWithText("Send").performClick()
        assertEquals("Enter a message", messages.last())

        // The form's only editable field takes the message text.
        compose.onNode(hasSetTextAction()).performTextReplacement("The map is blank")
        picked = listOf(file("notes.txt", "Steps: open the map.\n".toByteArray()))
        compose.onNodeWithText("Attach file").performClick()
        waitForText("notes.txt", substring = true)
        compose.onNodeWithText("Send").performClick()

        waitFor { messages.lastOrNull() == "Message sent" }
        // single() proves exactly one ticket was created; the "Bug report" choice is stored as the
        // category "bug".
        val item = FeedbackRepository.list(bob).getOrThrow().items.single()
        assertEquals("bug", item.category)
        val ticket = FeedbackRepository.show(bob, item.id).getOrThrow()
        assertEquals("The map is blank", ticket.body)
        // The server records text/plain for the attached notes.txt.
        assertEquals(listOf("notes.txt" to "text/plain"), ticket.attachments.map { it.originalName to it.mime })
        // Back on the list, which shows the new ticket.
        waitForText("The map is blank")
    }

    @Test
    fun aFileOfAnotherTypeIsRefusedWithItsMessage() {
        val cid = registerUser("Cid")
        showFeedback(cid)
        waitForText("New message")
        compose.onNodeWithText("New message").performClick()

        // A zip archive: neither a known signature nor text.
        picked = listOf(file("logs.zip", byteArrayOf(0x50, 0x4B, 0x03, 0x04, 0x14, 0, 0, 0, 8, 0)))
        compose.onNodeWithText("Attach file").performClick()

        waitFor { messages.isNotEmpty() }
        // The refusal must be the only message, and no attachment chip may remain on the form.
        assertEquals(listOf("This file type is not supported."), messages)
        assertTrue(compose.onAllNodesWithText("logs.zip", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aReplyWhoseFileIsGoneShowsTheFileMessageAndCanBeSentAgain() {
        val eve = registerUser("Eve")
        // send returns a nullable id, and !! fails the test if no id came back.
        val id = FeedbackRepository.send(eve, "bug", "Crash on start", emptyList()).getOrThrow()!!
        showFeedback(eve)
        waitForText("Crash on start")
        compose.onNodeWithText("Crash on start").performClick()
        waitForText("Ticket #$id")
        // The reply box comes with the ticket's details.
        waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }

        compose.onNode(hasSetTextAction()).performTextReplacement("The log is attached")
        val log = file("start.log", "boot failed\n".toByteArray())
        picked = listOf(log)
        compose.onNodeWithText("Attach file").performClick()
        waitForText("start.log", substring = true)
        // The file is deleted after it was attached but before sending, so the send meets a
        // missing file.
        File(log.path!!).delete()
        compose.onNodeWithText("Send reply").performClick()

        waitFor { messages.lastOrNull() == "This file type is not supported." }
        // The reply button must be enabled again after the failure, so the same reply can be
        // retried.
        compose.onNodeWithText("Send reply").assertIsEnabled()
    }

    @Test
    fun threadTakesAReplyWithAFileAndClosesTheTicket() {
        val dan = registerUser("Dan")
        // These bytes are the attachment content; the server is expected to record them as
        // image/png.
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0x0D)
        val id = FeedbackRepository.send(dan, "feature", "Please add dark mode", emptyList()).getOrThrow()!!
        showFeedback(dan)
        waitForText("Please add dark mode")
        compose.onNodeWithText("Please add dark mode").performClick()
        waitForText("Ticket #$id")
        // The ticket's "feature" category is shown as "Feature request".
        waitForText("Feature request")

        compose.onNode(hasSetTextAction()).performTextReplacement("Here is a screenshot")
        picked = listOf(file("shot.png", png))
        compose.onNodeWithText("Attach file").performClick()
        waitForText("shot.png", substring = true)
        compose.onNodeWithText("Send reply").performClick()

        waitFor { messages.lastOrNull() == "Reply sent" }
        waitForText("Here is a screenshot")
        val replied = FeedbackRepository.show(dan, id).getOrThrow()
        assertEquals(listOf("Here is a screenshot"), replied.replies.map { it.body })
        assertEquals(listOf("image/png"), replied.replies.single().attachments.map { it.mime })

        // The first click only opens a confirmation dialog.
        compose.onNodeWithText("Close ticket").performClick()
        compose.onNodeWithText("Close this ticket? You can still read it later.").assertExists()
        // Two nodes now read "Close ticket", so the ancestor matcher picks the dialog's button.
        compose.onNode(hasText("Close ticket") and hasAnyAncestor(isDialog())).performClick()

        waitFor { messages.lastOrNull() == "The ticket was closed." }
        waitForText("This ticket is closed. Send a new message if you need more help.")
        assertEquals("closed", FeedbackRepository.show(dan, id).getOrThrow().status)
    }
}
