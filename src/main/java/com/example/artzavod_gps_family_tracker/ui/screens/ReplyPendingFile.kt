/*
 * Groups a URI with a name and size: one file picked for a ticket reply.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.net.Uri

internal data class ReplyPendingFile(
    val uri: Uri,
    val name: String,
    val size: Long,
)
