package com.example.artzavod_gps_family_tracker.ui.screens

import android.net.Uri

/**
 * Локальная модель выбранного файла.
 */
internal data class PendingFile(
    val uri: Uri,
    val name: String,
    val size: Long
)
