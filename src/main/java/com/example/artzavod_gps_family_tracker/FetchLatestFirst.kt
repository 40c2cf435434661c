/*
 * Fetches the latest release for the first update check, returning the repository's Result
 * unchanged.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context

import com.example.artzavod_gps_family_tracker.update.AppRelease
import com.example.artzavod_gps_family_tracker.update.AppUpdateRepository

internal fun fetchLatestFirst(
    context: Context
): Result<AppRelease?> = AppUpdateRepository.fetchLatest(context)
