/*
 * Probes the backend on the IO dispatcher with an authenticated GET to the profile endpoint, then
 * turns the HTTP status or any thrown exception into a BackendCheckResult so callers never see an
 * exception.
 */
package com.example.artzavod_gps_family_tracker

import com.example.artzavod_gps_family_tracker.network.AppUserAgent
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Calls the profile endpoint with the session token and reports whether the backend
// is reachable and whether the session is still accepted.
internal suspend fun checkBackendAvailability(authToken: String): BackendCheckResult = withContext(Dispatchers.IO) {
    try {
        val connection = URL("https://api.backend.example/api/profile").openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $authToken")
        connection.setRequestProperty("User-Agent", AppUserAgent.value)
        // Optional Host header override; an empty value means none is sent.
        if ("".isNotBlank()) {
            connection.setRequestProperty("Host", "")
        }
        // Each phase times out after 5000 ms, so an unresponsive host fails in about five seconds
        // instead of stalling the coroutine.
        connection.connectTimeout = 5000
        connection.readTimeout = 5000

        // Reading responseCode sends the request; connection failures and timeouts are thrown here
        // and land in the catch below.
        val code = connection.responseCode
        when {
            code in 200..299 -> {
                BackendCheckResult(true, true)
            }
            // The server answered but rejected the token, so the backend counts as reachable and
            // the session as no longer accepted.
            code == 401 || code == 403 -> {
                BackendCheckResult(true, false, "Session expired")
            }
            else -> {
                // Any other status, such as 404 or 500, marks the backend unavailable but leaves
                // the session flag true.
                BackendCheckResult(false, true, "Backend error: HTTP $code")
            }
        }
    } catch (error: Exception) {
        BackendCheckResult(false, true, error.message ?: "Backend unavailable")
    }
}
