/*
 * Publishes the newest release into two Compose states. Any cached release shows at once. One
 * fetch runs on the IO dispatcher, then another every 30 minutes while the scope is active. Each
 * success refreshes the shared cache and marks the check done. Failures keep earlier values.
 */
package com.example.artzavod_gps_family_tracker

import androidx.compose.runtime.MutableState

import com.example.artzavod_gps_family_tracker.update.AppRelease
import com.example.artzavod_gps_family_tracker.update.AppUpdateManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun checkForUpdates(
    scope: CoroutineScope,
    guestLatestRelease: MutableState<AppRelease?>,
    guestUpdateChecked: MutableState<Boolean>,
    activity: MainActivity
) {
    val cached = AppUpdateManager.cachedLatest
    // The cache lets the UI show a release before the network answers.
    if (cached != null) {
        guestLatestRelease.value = cached
        guestUpdateChecked.value = true
    }

    // Stamped before fetching, so the time is recorded even when the fetch fails.
    AppUpdateManager.lastForegroundCheckAt = System.currentTimeMillis()
    val first = withContext(Dispatchers.IO) { fetchLatestRelease(activity) }
    first.onSuccess { release ->
        AppUpdateManager.cachedLatest = release
        guestLatestRelease.value = release
        guestUpdateChecked.value = true
    }

    // Повторная проверка каждые 30 минут.
    while (scope.isActive) {
        delay(AppUpdateManager.FOREGROUND_CHECK_INTERVAL_MS)
        AppUpdateManager.lastForegroundCheckAt = System.currentTimeMillis()
        val retry = withContext(Dispatchers.IO) { fetchLatestRelease(activity) }
        retry.onSuccess { release ->
            AppUpdateManager.cachedLatest = release
            guestLatestRelease.value = release
            guestUpdateChecked.value = true
        }
    }
}
