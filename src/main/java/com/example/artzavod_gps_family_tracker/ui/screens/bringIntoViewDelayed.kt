/*
 * Waits 300 ms, then asks the requester to scroll its target into view.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.relocation.BringIntoViewRequester

import kotlinx.coroutines.delay

private suspend fun bringIntoViewDelayed(requester: BringIntoViewRequester) {
    delay(300)
    requester.bringIntoView()
}
