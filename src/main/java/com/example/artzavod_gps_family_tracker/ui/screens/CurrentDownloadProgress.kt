/*
 * Asks AppUpdateManager for the progress of the download with the given id; a null result passes
 * straight through to the caller.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context

import com.example.artzavod_gps_family_tracker.update.AppUpdateManager
import com.example.artzavod_gps_family_tracker.update.DownloadProgress

internal fun currentDownloadProgress(
    context: Context,
    downloadId: Long,
): DownloadProgress? = AppUpdateManager.queryProgress(context, downloadId)
