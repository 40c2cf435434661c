/*
 * Sends an authenticated POST to the presence offline endpoint through the shared HttpClient
 * helper, with a JSON body naming the source. A successful response is reduced to Unit, so callers
 * learn only success or failure.
 */
package com.example.artzavod_gps_family_tracker.presence

import com.example.artzavod_gps_family_tracker.network.HttpClient
import org.json.JSONObject

object PresenceRepository {
    private val offlineUrl = "https://api.locator.example/api/presence/offline"

    fun markOffline(
        authToken: String,
        source: String = "shutdown",
        connectTimeoutMs: Int = 2_000,
        readTimeoutMs: Int = 2_000
    ): Result<Unit> {
        val body = JSONObject().put("source", source)
        // Both timeouts default to two seconds each.
        return HttpClient.requestJson(
            url = offlineUrl,
            method = "POST",
            token = authToken,
            body = body,
            errorPrefix = "Presence offline failed",
            connectTimeoutMs = connectTimeoutMs,
            readTimeoutMs = readTimeoutMs
        ).map { }
    }
}
