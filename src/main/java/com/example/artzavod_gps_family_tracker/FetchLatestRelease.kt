/*
 * Fetches the latest release for the first update check and each periodic recheck, returning the
 * repository's Result unchanged.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context

import com.example.artzavod_gps_family_tracker.update.AppRelease
import com.example.artzavod_gps_family_tracker.update.AppUpdateRepository

internal fun fetchLatestRelease(
    context: Context
): Result<AppRelease?> = AppUpdateRepository.fetchLatest(context)
