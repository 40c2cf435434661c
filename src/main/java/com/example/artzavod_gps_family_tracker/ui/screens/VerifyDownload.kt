/*
 * Checks a downloaded file against its release through AppUpdateManager.verifyApk, returning the
 * FileVerifyResult unchanged for the caller to branch on.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.update.AppRelease
import com.example.artzavod_gps_family_tracker.update.AppUpdateManager
import com.example.artzavod_gps_family_tracker.update.FileVerifyResult

import java.io.File

internal fun verifyDownload(
    file: File,
    release: AppRelease,
): FileVerifyResult = AppUpdateManager.verifyApk(file, release)
