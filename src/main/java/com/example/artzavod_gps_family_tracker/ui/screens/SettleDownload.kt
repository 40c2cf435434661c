/*
 * Hands a completed download's id and its release to AppUpdateManager.settleCompletedDownload and
 * returns the File it produces, with nothing added here.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context

import com.example.artzavod_gps_family_tracker.update.AppRelease
import com.example.artzavod_gps_family_tracker.update.AppUpdateManager

import java.io.File

internal fun settleDownload(
    context: Context,
    downloadId: Long,
    release: AppRelease,
): File = AppUpdateManager.settleCompletedDownload(context, downloadId, release)
