/*
 * Runs the notifier's health check on each run of the periodic work.
 */
package com.example.artzavod_gps_family_tracker.tracking

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Periodic guard for tracking health; notifies if permissions or location fixes break. */
class PermissionWatchWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        PermissionIssueNotifier.checkAndNotifyIfNeeded(applicationContext)
        // Always reports success, so a run is never retried and the next check waits for the next
        // period.
        return Result.success()
    }
}
