/*
 * Waits 300 milliseconds, then asks the held requester to bring its target into view.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

private class ForgotPasswordBringIntoView(
    private val requester: BringIntoViewRequester,
) {
    suspend fun run() {
        delay(300)
        requester.bringIntoView()
    }
}
