/*
 * Guest-mode handling of update requests sets both flags to true instead of counting. It does this
 * from the launch intent and then on every updates-channel message.
 */
package com.example.artzavod_gps_family_tracker

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

internal suspend fun MainActivity.watchGuestUpdates(
    startGuestDownload: MutableState<Boolean>,
    showGuestUpdates: MutableState<Boolean>,
) {
    if (MainActivity.intentWantsUpdates(intent)) {
        startGuestDownload.value = true
        showGuestUpdates.value = true
        MainActivity.clearUpdatesExtras(intent)
    }
    while (currentCoroutineContext().isActive) {
        openUpdatesChannel.receive()
        // These flags are only ever set to true here, never reset, so a repeated message shows as
        // a change only if something else has cleared them.
        startGuestDownload.value = true
        showGuestUpdates.value = true
    }
}
