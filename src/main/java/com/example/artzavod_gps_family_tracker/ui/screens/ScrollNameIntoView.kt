/*
 * Suspends the calling coroutine for the delay, so cancelling that coroutine also cancels the
 * scroll.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.relocation.BringIntoViewRequester

import kotlinx.coroutines.delay

/** Waits 300 ms, then brings the name field into view. */
internal suspend fun scrollNameIntoView(requester: BringIntoViewRequester) {
  delay(300L)
  requester.bringIntoView()
}
