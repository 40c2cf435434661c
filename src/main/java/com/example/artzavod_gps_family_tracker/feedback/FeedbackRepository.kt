/*
 * Wraps the feedback ticket endpoints: it fetches a summary count, paged ticket lists and ticket
 * details, sends new tickets and replies, closes tickets and downloads attachments. Every public
 * call runs inside runCatching and returns a Result, so network errors, non-2xx statuses and JSON
 * parse failures all become failures. JSON requests go through HttpClient.requestJson. Uploads and
 * downloads build their own HttpURLConnection through openMultipartConnection, and every upload is
 * checked against the size limit before any connection is opened. Response JSON is mapped into
 * DTOs by the parse helpers, which share the null-tolerant JSONObject extensions at the bottom.
 */
package com.example.artzavod_gps_family_tracker.feedback

import android.os.Build
import com.example.artzavod_gps_family_tracker.locale.AppCurrency
import com.example.artzavod_gps_family_tracker.locale.AppLanguage
import com.example.artzavod_gps_family_tracker.network.AppUserAgent
import com.example.artzavod_gps_family_tracker.network.HttpClient
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state, only constants, so calls are independent and can run in any order.
 */
object FeedbackRepository {

    private val baseUrl = "https://api.tracker.example/api/feedback"

    /**
     * This is 50 MiB, which is 52,428,800 bytes, and the limit applies to each file separately.
     */
    private val maxFileBytes = 50 * 1024 * 1024

    /**
     * If the request fails, getOrThrow rethrows inside runCatching, so the failure reaches the
     * caller unchanged. A missing awaiting_count gives 0.
     */
    fun summary(token: String): Result<Int> =
        runCatching {
            val json = HttpClient.requestJson(
                url = "$baseUrl/summary",
                method = "GET",
                token = token,
                errorPrefix = "Could not load feedback",
            ).getOrThrow()
            JSONObject(json).optInt("awaiting_count", 0)
        }

    fun list(token: String, page: Int = 1): Result<FeedbackListPage> =
        runCatching {
            // A page of 1 or less uses the bare URL, and page 3 becomes "?page=3".
            val url = if (page <= 1) baseUrl else "$baseUrl?page=$page"
            val json = JSONObject(
                HttpClient.requestJson(
                    url = url,
                    method = "GET",
                    token = token,
                    errorPrefix = "Could not load feedback",
                ).getOrThrow()
            )
            // A missing data array gives an empty item list. An entry that is not an object makes
            // getJSONObject throw, which fails the whole page.
            val rows = json.optJSONArray("data") ?: JSONArray()
            val items = mutableListOf<FeedbackListItem>()
            for (i in 0 until rows.length()) {
                items.add(parseListItem(rows.getJSONObject(i)))
            }
            // If next_page or prev_page is absent or JSON null, it stays null, which marks the
            // first or last page.
            FeedbackListPage(
                awaitingCount = json.optInt("awaiting_count", 0),
                items = items,
                nextPage = json.optIntOrNull("next_page"),
                prevPage = json.optIntOrNull("prev_page"),
            )
        }

    fun show(token: String, id: Long): Result<FeedbackTicketDetail> =
        runCatching {
            val json = JSONObject(
                HttpClient.requestJson(
                    url = "$baseUrl/$id",
                    method = "GET",
                    token = token,
                    errorPrefix = "Could not load ticket",
                ).getOrThrow()
            )
            parseDetail(json)
        }

    fun send(
        token: String,
        category: String,
        message: String,
        files: List<FeedbackFile>,
    ): Result<Long?> =
        runCatching {
            val json = multipart(
                urlString = baseUrl,
                token = token,
                fields = mapOf("category" to category, "message" to message),
                files = files,
            ).getOrThrow()
            // The id is null when the response has no id or it is JSON null.
            JSONObject(json).optLongOrNull("id")
        }

    fun reply(
        token: String,
        ticketId: Long,
        message: String,
        files: List<FeedbackFile>,
    ): Result<FeedbackTicketDetail> =
        runCatching {
            val json = JSONObject(
                multipart(
                    urlString = "$baseUrl/$ticketId/reply",
                    token = token,
                    fields = mapOf("message" to message),
                    files = files,
                ).getOrThrow()
            )
            // The updated ticket comes nested under "ticket". If that key is missing,
            // getJSONObject throws and the Result becomes a failure.
            parseDetail(json.getJSONObject("ticket"))
        }

    fun close(token: String, ticketId: Long): Result<FeedbackTicketDetail> =
        runCatching {
            // Sends an empty JSON object as the POST body.
            val json = JSONObject(
                HttpClient.requestJson(
                    url = "$baseUrl/$ticketId/close",
                    method = "POST",
                    token = token,
                    body = JSONObject(),
                    errorPrefix = "Could not close ticket",
                ).getOrThrow()
            )
            parseDetail(json.getJSONObject("ticket"))
        }

    fun attachmentUrl(id: Long): String =
        "https://api.tracker.example/api/feedback-attachments/$id"

    fun downloadAttachment(token: String, id: Long, dest: File): Result<File> =
        runCatching {
            // Passing multipart = false sets no Content-Type and no doOutput, so the default
            // boundary is never used.
            val conn = openMultipartConnection(attachmentUrl(id), token, "GET", multipart = false)
            try {
                // A non-2xx status fails before dest is opened, so an existing file at dest is not
                // truncated.
                if (conn.responseCode !in 200..299) error("Could not download file")
                conn.inputStream.use { input ->
                    dest.outputStream().use { output -> input.copyTo(output) }
                }
                dest
            } finally {
                // Runs on success and on failure, so the connection is always released.
                conn.disconnect()
            }
        }

    private fun multipart(
        urlString: String,
        token: String,
        fields: Map<String, String>,
        files: List<FeedbackFile>,
    ): Result<String> {
        // The check runs before any connection is opened, so an oversized file fails without any
        // network traffic.
        if (files.any { it.bytes.size > maxFileBytes }) {
            return Result.failure(IllegalStateException("The file is larger than the allowed size."))
        }
        // The boundary is derived from the current time in milliseconds, and the same value goes
        // into both the Content-Type header and the part delimiters.
        val boundary = "----gps-family-${System.currentTimeMillis()}"
        return runCatching {
            val conn = openMultipartConnection(urlString, token, "POST", multipart = true, boundary = boundary)
            try {
                // The stream is closed before responseCode is read, so the whole body is sent
                // first.
                conn.outputStream.use { out ->
                    fun writeText(value: String) = out.write(value.toByteArray(Charsets.UTF_8))
                    // Text fields are written before files. Each part starts with a boundary line,
                    // and an empty line separates its headers from its value.
                    for ((name, value) in fields) {
                        writeText("--$boundary\r\n")
                        writeText("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                        writeText(value)
                        writeText("\r\n")
                    }
                    for (file in files) {
                        // Removing double quotes stops a file name from ending the quoted filename
                        // parameter early.
                        val safeName = file.name.replace("\"", "")
                        writeText("--$boundary\r\n")
                        writeText("Content-Disposition: form-data; name=\"files[]\"; filename=\"$safeName\"\r\n")
                        writeText("Content-Type: ${file.mimeType}\r\n\r\n")
                        // The file bytes are written raw, with no transfer encoding.
                        out.write(file.bytes)
                        writeText("\r\n")
                    }
                    // The trailing "--" marks the final boundary.
                    writeText("--$boundary--\r\n")
                }

                val status = conn.responseCode
                // errorStream can be null. In that case orEmpty leaves the body as "", and the
                // generic message below is used.
                val body = (if (status in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                if (status in 200..299) {
                    body
                } else {
                    // A body that is not JSON, or that has a blank message, falls back to the
                    // generic text.
                    val message = runCatching { JSONObject(body).optString("message") }.getOrNull()
                        ?.takeIf { it.isNotBlank() } ?: "Could not send the message"
                    error(message)
                }
            } finally {
                conn.disconnect()
            }
        }
    }

    private fun openMultipartConnection(
        urlString: String,
        token: String,
        method: String,
        multipart: Boolean,
        boundary: String = "",
    ): HttpURLConnection {
        // The connection is not opened here. The caller triggers the request by touching
        // outputStream or responseCode.
        val conn = URL(urlString).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("Authorization", "Bearer $token")
        if (multipart) {
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            conn.doOutput = true
        }

        // User-Agent is set directly, while the remaining headers go through
        // setSafeRequestProperty, where a rejected value is skipped.
        conn.setRequestProperty("User-Agent", AppUserAgent.value)
        conn.setSafeRequestProperty("X-App-Version", "0.4.1089")
        conn.setSafeRequestProperty("X-App-Language", AppLanguage.currentTag)
        conn.setSafeRequestProperty("X-App-Currency", AppCurrency.currentCode)
        conn.setSafeRequestProperty("X-Timezone", ZoneId.systemDefault().id)
        conn.setSafeRequestProperty("X-Device-Model", deviceModel())
        conn.setSafeRequestProperty("X-Os-Version", "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        // Host header override; empty means the URL's own host is used.
        val hostOverride = ""
        hostOverride.takeIf { it.isNotBlank() }?.let { conn.setSafeRequestProperty("Host", it) }

        // The connect timeout is 15 seconds and the read timeout is 180 seconds.
        conn.connectTimeout = 15_000
        conn.readTimeout = 180_000
        return conn
    }

    /**
     * id is required, and getLong throws if it is missing. Every other field defaults to an empty
     * string, false or 0.
     */
    private fun parseListItem(json: JSONObject): FeedbackListItem =
        FeedbackListItem(
            id = json.getLong("id"),
            category = json.optString("category"),
            status = json.optString("status"),
            bodyPreview = json.optString("body_preview"),
            createdAt = json.optStringOrNull("created_at"),
            awaitsUserReply = json.optBoolean("awaits_user_reply"),
            hasAdminReply = json.optBoolean("has_admin_reply"),
            messagesCount = json.optInt("messages_count"),
            attachmentsCount = json.optInt("attachments_count"),
        )

    /**
     * Shared by show, reply and close. Nested arrays that are absent become empty lists.
     */
    private fun parseDetail(json: JSONObject): FeedbackTicketDetail =
        FeedbackTicketDetail(
            id = json.getLong("id"),
            category = json.optString("category"),
            status = json.optString("status"),
            body = json.optString("body"),
            createdAt = json.optStringOrNull("created_at"),
            awaitsUserReply = json.optBoolean("awaits_user_reply"),
            hasAdminReply = json.optBoolean("has_admin_reply"),
            messagesCount = json.optInt("messages_count"),
            attachments = parseAttachments(json.optJSONArray("attachments")),
            replies = parseReplies(json.optJSONArray("replies")),
        )

    /**
     * A null array gives an empty list. An element that is not an object throws and fails the
     * whole parse.
     */
    private fun parseAttachments(rows: JSONArray?): List<FeedbackAttachmentDto> {
        if (rows == null) return emptyList()
        val out = mutableListOf<FeedbackAttachmentDto>()
        for (i in 0 until rows.length()) {
            val a = rows.getJSONObject(i)
            out.add(
                FeedbackAttachmentDto(
                    id = a.getLong("id"),
                    originalName = a.optString("original_name"),
                    mime = a.optString("mime"),
                    sizeBytes = a.optLong("size_bytes"),
                    isImage = a.optBoolean("is_image"),
                ),
            )
        }
        return out
    }

    /**
     * Reply attachments reuse parseAttachments, so they follow the same rules.
     */
    private fun parseReplies(rows: JSONArray?): List<FeedbackReplyDto> {
        if (rows == null) return emptyList()
        val out = mutableListOf<FeedbackReplyDto>()
        for (i in 0 until rows.length()) {
            val r = rows.getJSONObject(i)
            out.add(
                FeedbackReplyDto(
                    id = r.getLong("id"),
                    body = r.optString("body"),
                    createdAt = r.optStringOrNull("created_at"),
                    isAdmin = r.optBoolean("is_admin"),
                    attachments = parseAttachments(r.optJSONArray("attachments")),
                ),
            )
        }
        return out
    }

    // Avoids repeating the manufacturer when the model name already starts with it.
    private fun deviceModel(): String {
        val manufacturer = Build.MANUFACTURER ?: ""
        val model = Build.MODEL ?: ""
        // With manufacturer "Abc", the model "Abc One" is returned as is and the model "One"
        // becomes "Abc One". An empty manufacturer always matches, so the model alone is returned.
        if (model.startsWith(manufacturer, ignoreCase = true)) return model
        return "$manufacturer $model".trim()
    }

    /**
     * Exceptions from setRequestProperty are caught and dropped, so a rejected header value never
     * aborts the request.
     */
    private fun HttpURLConnection.setSafeRequestProperty(name: String, value: String) {
        try {
            setRequestProperty(name, value)
        } catch (e: Exception) {
        }
    }

    /**
     * Also returns null for a present but blank string, not only for a missing or JSON null key.
     */
    private fun JSONObject.optStringOrNull(key: String): String? =
        if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null

    /**
     * A present value that is not numeric yields optInt's default of 0, not null.
     */
    private fun JSONObject.optIntOrNull(key: String): Int? =
        if (has(key) && !isNull(key)) optInt(key) else null

    private fun JSONObject.optLongOrNull(key: String): Long? =
        if (has(key) && !isNull(key)) optLong(key).takeIf { it != 0L || has(key) } else null
}
