/*
 * Turns requests to open the SOS screen into increments of one Compose counter. Requests come from
 * the launch intent and from the activity's channel.
 */
package com.example.artzavod_gps_family_tracker

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun collectOpenSos(
    mainScope: CoroutineScope,
    activity: MainActivity,
    openSosTick: MutableIntState
) {
    // The launching intent may already carry an SOS group id.
    if (activity.intent.getLongExtra(MainActivity.EXTRA_SOS_GROUP, -1L) > 0L) {
        // A missing extra reads as -1, so only positive group ids count.
        openSosTick.intValue += 1
    }
    while (mainScope.isActive) {
        activity.openSosChannel.receive()
        openSosTick.intValue += 1
    }
}
