/*
 * Fetches the newest release from AppUpdateRepository and returns its Result as is, whether
 * success or failure.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context

import com.example.artzavod_gps_family_tracker.update.AppRelease
import com.example.artzavod_gps_family_tracker.update.AppUpdateRepository

internal fun fetchLatestRelease(context: Context): Result<AppRelease?> = AppUpdateRepository.fetchLatest(context)
