/*
 * Wraps the profile API. Each public call builds an authenticated request, sends it and turns the
 * "user" object in the JSON response into a UserProfile through parseUser. Most calls go through
 * HttpClient.requestJson, and its Result is mapped. uploadAvatar instead drives an
 * HttpURLConnection by hand to stream a multipart body, then reads the reply itself and builds
 * errors with parseMessage. The object holds no mutable state, so calls are independent and may
 * run in any order.
 */
package com.example.artzavod_gps_family_tracker.profile

import com.example.artzavod_gps_family_tracker.network.AppUserAgent
import com.example.artzavod_gps_family_tracker.network.HttpClient
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object ProfileRepository {
    /**
     * These timeouts are used only by uploadAvatar; the requestJson calls here pass none.
     */
    private const val connectTimeoutMs = 5_000
    private const val readTimeoutMs = 10_000
    private val profileUrl = "https://api.locator.example/api/profile"
    private val avatarUrl = "https://api.locator.example/api/profile/avatar"

    fun getProfile(token: String): Result<UserProfile> {
        return HttpClient.requestJson(profileUrl, "GET", token, null, "Load profile failed")
            .map { raw ->
                parseUser(JSONObject(raw).getJSONObject("user"))
            }
    }

    fun setLanguage(token: String, languageTag: String): Result<UserProfile> {
        val body = JSONObject().put("language", languageTag)
        return HttpClient.requestJson(
            url = "$profileUrl/language",
            method = "PUT",
            token = token,
            body = body,
            errorPrefix = "Save language failed"
        ).map { raw ->
            parseUser(JSONObject(raw).getJSONObject("user"))
        }
    }

    fun updateProfile(
        token: String,
        name: String,
        email: String,
        phone: String?,
        phoneCountry: String?,
        password: String?
    ): Result<UserProfile> {
        // Null phone fields are sent as an explicit JSON null rather than left out, because
        // org.json removes a key when put is given a Kotlin null.
        val body = JSONObject()
            .put("name", name)
            .put("email", email)
            .put("phone", phone ?: JSONObject.NULL)
            .put("phone_country", phoneCountry ?: JSONObject.NULL)

        // A null or blank password is left out of the body entirely.
        if (!password.isNullOrBlank()) {
            body.put("password", password)
        }

        return HttpClient.requestJson(profileUrl, "PUT", token, body, "Save profile failed")
            .map { raw ->
                parseUser(JSONObject(raw).getJSONObject("user"))
            }
    }

    fun uploadAvatar(
        token: String,
        bytes: ByteArray,
        mimeType: String
    ): Result<UserProfile> {
        // The boundary includes the current time, so it differs between calls. The same string
        // opens the part and, with a trailing "--", closes the body.
        val boundary = "----gps-family-${System.currentTimeMillis()}"
        val connection = URL(avatarUrl).openConnection() as HttpURLConnection
        // A failed write or read, such as a timeout, becomes a failure Result; the connection is
        // released on every path.
        return try {
            connection.requestMethod = "POST"
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.setRequestProperty("User-Agent", AppUserAgent.value)
            // The Host override is empty, so no Host header is set
            if ("".isNotBlank()) {
                connection.setRequestProperty("Host", "")
            }
            connection.doOutput = true
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs

            val fileName = "avatar_${System.currentTimeMillis()}.jpg"
            // The body is written in this order: boundary line, part headers, blank line, raw bytes,
            // CRLF, then the closing boundary. multipart/form-data parsers expect this order and these
            // CRLFs.
            val out = connection.outputStream
            out.write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
            out.write("Content-Disposition: form-data; name=\"avatar\"; filename=\"$fileName\"\r\n".toByteArray(Charsets.UTF_8))
            out.write("Content-Type: $mimeType\r\n\r\n".toByteArray(Charsets.UTF_8))
            out.write(bytes)
            out.write("\r\n".toByteArray(Charsets.UTF_8))
            out.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            out.close()

            // Reading responseCode completes the request before the reply body is read.
            val code = connection.responseCode
            val response = readResponse(connection, code)
            if (code !in 200..299) {
                return Result.failure(IllegalStateException(parseMessage(response, code, "Upload avatar failed")))
            }

            Result.success(parseUser(JSONObject(response).getJSONObject("user")))
        } catch (error: Exception) {
            Result.failure(error)
        } finally {
            connection.disconnect()
        }
    }

    fun deleteAvatar(token: String): Result<UserProfile> {
        return HttpClient.requestJson(avatarUrl, "DELETE", token, null, "Delete avatar failed")
            .map { raw ->
                parseUser(JSONObject(raw).getJSONObject("user"))
            }
    }

    /**
     * The password travels in the DELETE body, and a successful response is discarded.
     */
    fun deleteAccount(token: String, password: String): Result<Unit> {
        val body = JSONObject().put("password", password)
        return HttpClient.requestJson(profileUrl, "DELETE", token, body, "Could not delete the account")
            .map { }
    }

    private fun readResponse(connection: HttpURLConnection, code: Int): String {
        // A non-2xx reply is read from errorStream rather than inputStream.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        // A reply without a body has no errorStream; it reads as empty, so the message names the HTTP code.
        return (stream ?: return "").bufferedReader().use { it.readText() }
    }

    /**
     * Missing or empty string fields become null for the optional properties. A missing id becomes
     * 0, and a missing name or email becomes an empty string.
     */
    private fun parseUser(user: JSONObject): UserProfile {
        return UserProfile(
            id = user.optLong("id"),
            name = user.optString("name"),
            email = user.optString("email"),
            phone = user.optString("phone").ifBlank { null },
            phoneCountry = user.optString("phone_country").ifBlank { null },
            avatarUrl = user.optString("avatar_url").ifBlank { null },
            appLanguage = user.optString("app_language").ifBlank { null },
            preferredCurrency = user.optString("preferred_currency").ifBlank { null }
        )
    }

    /**
     * A body {"message":"Invalid"} yields "Invalid". An unparsable body, or one without a message,
     * yields for example "Upload avatar failed: HTTP 500".
     */
    private fun parseMessage(response: String, code: Int, fallback: String): String {
        return runCatching {
            JSONObject(response).optString("message")
        }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: "$fallback: HTTP $code"
    }
}
