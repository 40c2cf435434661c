/*
 * Holds a picked file's name, MIME type and raw bytes in memory.
 */
package com.example.artzavod_gps_family_tracker.feedback

data class FeedbackFile(
    val name: String,
    val mimeType: String,
    val bytes: ByteArray
)
