/*
 * Groups a URI with a name and size; visible only in this file.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.net.Uri

private data class ReplyPendingFile(
    val uri: Uri,
    val name: String,
    val size: Long,
)
