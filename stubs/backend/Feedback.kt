/*
 * STAND-IN backend: support tickets (feedback). There is no support staff behind it, so tickets
 * only get the user's own replies; every flag is still computed from the stored messages.
 *
 *   GET  /api/feedback/summary             -> {"awaiting_count"}
 *   GET  /api/feedback[?page=N]            -> {"awaiting_count","data","next_page","prev_page"}, 20 per page, newest first
 *   GET  /api/feedback/{id}                -> the ticket
 *   POST /api/feedback                     multipart: category, message, files[] (<= 5 files, 50 MiB each) -> {"id"}
 *   POST /api/feedback/{id}/reply          multipart: message, files[] -> {"ticket"} (reopens a closed ticket)
 *   POST /api/feedback/{id}/close          -> {"ticket"}
 *   GET  /api/feedback-attachments/{id}    the file, for the ticket's owner
 */
package stub.backend

import java.time.Instant
import org.json.JSONObject

private const val PAGE_SIZE = 20
private const val MAX_FILES = 5
private const val MAX_FILE_BYTES = 50 * 1024 * 1024
private val ALLOWED_MIME = setOf(
    "application/pdf", "image/jpeg", "image/png", "image/gif", "image/webp", "image/bmp", "image/heic", "text/plain"
)

private fun Ticket.awaitsUserReply() = status != "closed" && replies.lastOrNull()?.isAdmin == true

private fun attachmentJson(a: Attachment) = JSONObject()
    .put("id", a.id).put("original_name", a.originalName).put("mime", a.mime)
    .put("size_bytes", a.data.size.toLong()).put("is_image", a.mime.startsWith("image/"))

private fun ticketJson(t: Ticket) = JSONObject()
    .put("id", t.id)
    .put("category", t.category)
    .put("status", t.status)
    .put("body", t.body)
    .put("created_at", Instant.ofEpochMilli(t.createdAt).toString())
    .put("awaits_user_reply", t.awaitsUserReply())
    .put("has_admin_reply", t.replies.any { it.isAdmin })
    .put("messages_count", 1 + t.replies.size)
    .put("attachments", jsonArray(t.attachments.map { attachmentJson(it) }))
    .put("replies", jsonArray(t.replies.map { r ->
        JSONObject().put("id", r.id).put("body", r.body).put("created_at", Instant.ofEpochMilli(r.createdAt).toString())
            .put("is_admin", r.isAdmin).put("attachments", jsonArray(r.attachments.map { attachmentJson(it) }))
    }))

private fun listItemJson(t: Ticket) = JSONObject()
    .put("id", t.id)
    .put("category", t.category)
    .put("status", t.status)
    .put("body_preview", t.body.take(120))
    .put("created_at", Instant.ofEpochMilli(t.createdAt).toString())
    .put("awaits_user_reply", t.awaitsUserReply())
    .put("has_admin_reply", t.replies.any { it.isAdmin })
    .put("messages_count", 1 + t.replies.size)
    .put("attachments_count", t.attachments.size + t.replies.sumOf { it.attachments.size })

private fun ownTicket(call: Call, user: User): Ticket =
    Db.tickets[call.id(0)]?.takeIf { it.userId == user.id } ?: throw ApiError(404, "Ticket not found")

private fun awaitingCount(user: User) = Db.tickets.values.count { it.userId == user.id && it.awaitsUserReply() }

/** The message and files of a multipart post, checked; the files are stored under the ticket. */
private fun readMessage(parts: List<Part>, ticketId: Long): Pair<String, List<Attachment>> {
    val message = parts.firstOrNull { it.name == "message" }?.data?.toString(Charsets.UTF_8)?.trim().orEmpty()
    if (message.isEmpty()) throw ApiError(422, "Enter a message")
    val files = parts.filter { it.name == "files[]" || it.name == "files" }
    if (files.size > MAX_FILES) throw ApiError(422, "You can attach up to 5 files")
    if (files.any { it.data.size > MAX_FILE_BYTES }) throw ApiError(413, "The file is larger than the allowed size.")
    if (files.any { it.data.isEmpty() || it.contentType?.lowercase() !in ALLOWED_MIME }) throw ApiError(422, "Could not upload the file.")
    val attachments = files.map { part ->
        Attachment(Db.nextId("attachment"), ticketId, part.fileName?.ifBlank { null } ?: "file", part.contentType!!.lowercase(), part.data)
            .also { Db.attachments[it.id] = it }
    }
    return message to attachments
}

internal fun Router.feedbackRoutes() {
    on("GET", "/api/feedback/summary") { call ->
        ok(JSONObject().put("awaiting_count", awaitingCount(call.user())))
    }

    on("GET", "/api/feedback") { call ->
        val user = call.user()
        val mine = Db.tickets.values.filter { it.userId == user.id }.reversed()
        val pages = maxOf(1, (mine.size + PAGE_SIZE - 1) / PAGE_SIZE)
        val page = (call.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        ok(
            JSONObject()
                .put("awaiting_count", awaitingCount(user))
                .put("data", jsonArray(mine.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).map { listItemJson(it) }))
                .putNullable("next_page", if (page < pages) page + 1 else null)
                .putNullable("prev_page", if (page > 1) page - 1 else null)
        )
    }

    on("GET", "/api/feedback/{n}") { call -> ok(ticketJson(ownTicket(call, call.user()))) }

    on("POST", "/api/feedback") { call ->
        val user = call.user()
        val parts = call.parts()
        val category = parts.firstOrNull { it.name == "category" }?.data?.toString(Charsets.UTF_8)?.trim().orEmpty()
        if (category.isEmpty()) throw ApiError(422, "Choose a topic")
        val id = Db.nextId("ticket")
        val (message, attachments) = readMessage(parts, id)
        Db.tickets[id] = Ticket(id, user.id, category, message, now(), attachments)
        ok(JSONObject().put("id", id))
    }

    on("POST", "/api/feedback/{n}/reply") { call ->
        val ticket = ownTicket(call, call.user())
        val (message, attachments) = readMessage(call.parts(), ticket.id)
        ticket.replies += TicketReply(Db.nextId("reply"), message, now(), false, attachments)
        ticket.status = "open"
        ok(JSONObject().put("ticket", ticketJson(ticket)))
    }

    on("POST", "/api/feedback/{n}/close") { call ->
        val ticket = ownTicket(call, call.user())
        ticket.status = "closed"
        ok(JSONObject().put("ticket", ticketJson(ticket)))
    }

    on("GET", "/api/feedback-attachments/{n}") { call ->
        val user = call.user()
        val attachment = Db.attachments[call.id(0)]?.takeIf { Db.tickets[it.ticketId]?.userId == user.id }
            ?: throw ApiError(404, "Not found")
        Reply(200, attachment.data, attachment.mime, mapOf("Content-Disposition" to "attachment; filename=\"${attachment.originalName}\""))
    }
}
