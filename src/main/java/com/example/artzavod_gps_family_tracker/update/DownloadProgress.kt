/*
 * Download states shown in the UI: idle, running with byte counts, failed with a reason, or
 * completed.
 */
package com.example.artzavod_gps_family_tracker.update

/** Download state exposed to the UI. */
sealed class DownloadProgress {
    data object Idle : DownloadProgress()
    /**
     * A null totalBytes means the total length is unknown.
     */
    data class Running(val downloadedBytes: Long, val totalBytes: Long?) : DownloadProgress()
    data class Failed(val reason: String) : DownloadProgress()
    data object Completed : DownloadProgress()
}
