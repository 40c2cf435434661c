/*
 * Polls for app updates while the scope is active: it offers the cached release, then waits out a
 * 30-minute window, fetches on the IO dispatcher and offers the result. The timestamp and the
 * cache live in the shared update manager.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.artzavod_gps_family_tracker.update.AppRelease
import com.example.artzavod_gps_family_tracker.update.AppUpdateManager
import com.example.artzavod_gps_family_tracker.update.AppUpdateRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun runUpdateChecks(
    scope: CoroutineScope,
    context: Context,
    showUpdates: MutableState<Boolean>,
    updatePromptRelease: MutableState<AppRelease?>,
    latestRelease: MutableState<AppRelease?>,
) {
    offerUpdate(context, showUpdates, updatePromptRelease, AppUpdateManager.cachedLatest)
    while (scope.isActive) {
        val elapsed = System.currentTimeMillis() - AppUpdateManager.lastForegroundCheckAt
        // Check for updates at most every 30 minutes while in the foreground
        val waitMs = AppUpdateManager.FOREGROUND_CHECK_INTERVAL_MS - elapsed
        if (waitMs > 0L) {
            delay(waitMs)
        }
        // The time is stamped before fetching, so a failed fetch still waits a full window.
        AppUpdateManager.lastForegroundCheckAt = System.currentTimeMillis()
        withContext(Dispatchers.IO) {
            AppUpdateRepository.fetchLatest(context)
        }.onSuccess { release ->
            AppUpdateManager.cachedLatest = release
            // Failures are ignored, and state changes only on success.
            latestRelease.value = release
            offerUpdate(context, showUpdates, updatePromptRelease, release)
        }
    }
}
