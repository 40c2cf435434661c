/*
 * Sends a ticket reply in two IO steps: reading and typing every pending file, then posting
 * through the repository. Each exit path clears the shared sending flag. Success empties the draft
 * text and files and hands back the updated ticket.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.feedback.FeedbackFile
import com.example.artzavod_gps_family_tracker.feedback.FeedbackFileTypes
import com.example.artzavod_gps_family_tracker.feedback.FeedbackRepository
import com.example.artzavod_gps_family_tracker.feedback.FeedbackTicketDetail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Posts a reply with its attached files to the ticket and reports the outcome. */
internal suspend fun replyToTicket(
    authToken: String, ticket: FeedbackTicketDetail, trimmed: String, replyText: MutableState<String>,
    files: MutableState<List<ReplyPendingFile>>, sending: MutableState<Boolean>,
    onTicketUpdated: (FeedbackTicketDetail) -> Unit, onMessage: (String) -> Unit,
    context: Context, sendFailedMsg: String, fileTypeMsg: String
) {
    // A file that cannot be opened or has an unknown type cancels the whole upload.
    val payload = withContext(Dispatchers.IO) {
        // Preallocated to the number of pending files, since each yields exactly one entry.
        val out = ArrayList<FeedbackFile>(files.value.size)
        for (item in files.value) {
            val bytes = runCatching { context.contentResolver.openInputStream(item.uri)?.use { it.readBytes() } }
                .getOrNull() ?: return@withContext null
            // The MIME type comes from the file's bytes, not its name; an unrecognised type aborts
            // the block with null the same way.
            out.add(FeedbackFile(item.name, FeedbackFileTypes.detectMime(bytes) ?: return@withContext null, bytes))
        }
        out
    }
    if (payload == null) {
        sending.value = false; onMessage(fileTypeMsg); return
    }
    val result = withContext(Dispatchers.IO) {
        FeedbackRepository.reply(authToken, ticket.id, trimmed, payload)
    }
    sending.value = false
    result.onSuccess {
        // The draft is cleared only on success, so a failed send keeps the text and files for
        // another try.
        replyText.value = ""; files.value = emptyList()
        onTicketUpdated(it); onMessage(context.getString(R.string.feedback_reply_sent))
    }
    result.onFailure { onMessage(it.message ?: sendFailedMsg) }
}
