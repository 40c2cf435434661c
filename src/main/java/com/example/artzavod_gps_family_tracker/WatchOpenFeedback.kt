/*
 * A feedback request in the launch intent bumps the feedback counter once and its extras are
 * cleared. Afterwards each message on the feedback channel bumps it again until cancelled.
 */
package com.example.artzavod_gps_family_tracker

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

internal suspend fun MainActivity.watchOpenFeedback(openFeedbackTick: MutableIntState) {
    if (MainActivity.intentWantsFeedback(intent)) {
        openFeedbackTick.intValue++
        MainActivity.clearFeedbackExtras(intent)
    }
    while (currentCoroutineContext().isActive) {
        openFeedbackChannel.receive()
        openFeedbackTick.intValue++
    }
}
