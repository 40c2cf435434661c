/*
 * Counts permission-settings requests in a Compose counter: first from the launch intent, then
 * from each channel message until the coroutine is cancelled.
 */
package com.example.artzavod_gps_family_tracker

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

internal suspend fun MainActivity.watchOpenPermissionSettings(openPermissionTick: MutableIntState) {
    if (intent.getBooleanExtra(MainActivity.EXTRA_OPEN_PERMISSION_SETTINGS, false)) {
        openPermissionTick.intValue++
        intent.removeExtra(MainActivity.EXTRA_OPEN_PERMISSION_SETTINGS)
    }
    while (currentCoroutineContext().isActive) {
        openPermissionSettingsChannel.receive()
        openPermissionTick.intValue++
    }
}
