/*
 * Bumps the updates counter once when the launch intent asks for updates and clears those extras.
 * After that it bumps the counter once per updates-channel message until cancelled.
 */
package com.example.artzavod_gps_family_tracker

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

internal suspend fun MainActivity.watchOpenUpdates(openUpdatesTick: MutableIntState) {
    if (MainActivity.intentWantsUpdates(intent)) {
        openUpdatesTick.intValue++
        MainActivity.clearUpdatesExtras(intent)
    }
    while (currentCoroutineContext().isActive) {
        openUpdatesChannel.receive()
        openUpdatesTick.intValue++
    }
}
