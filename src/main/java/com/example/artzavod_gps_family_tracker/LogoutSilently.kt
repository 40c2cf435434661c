/*
 * Logs out with the token, discarding any exception and any result.
 */
package com.example.artzavod_gps_family_tracker

import com.example.artzavod_gps_family_tracker.auth.AuthRepository

private fun logoutSilently(token: String) {
    runCatching { AuthRepository.logout(token) }
}
