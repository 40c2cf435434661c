/*
 * Waits 300 ms, then asks the requester to scroll its attached composable, the name field, into
 * the visible area.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

/**
 * Через 300 мс прокручивает поле имени в видимую область с помощью [BringIntoViewRequester].
 */
internal suspend fun bringNameFieldIntoView(requester: BringIntoViewRequester) {
    delay(300)
    requester.bringIntoView()
}
