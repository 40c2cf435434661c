/*
 * Periodic background update check: asks AppUpdateRepository for the latest release and shows the
 * update notification when it is newer than the installed build, or withdraws it otherwise.
 */
package com.example.artzavod_gps_family_tracker.update

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class UpdateCheckWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // fetchLatest gives a Result. A failure ends this run with Result.retry(), so WorkManager
        // tries again after its backoff rather than waiting the full period, and the notification
        // is left as it was.
        val release = AppUpdateRepository.fetchLatest(applicationContext)
            .getOrElse { return Result.retry() }
        // A null release (nothing newer offered) or one not newer than this build takes the cancel
        // branch, so a notice for an update that has since been installed goes away at the next
        // successful check.
        if (release != null && release.isNewerThanInstalled) {
            UpdateNotifier.show(applicationContext, release)
        } else {
            UpdateNotifier.cancel(applicationContext)
        }
        return Result.success()
    }

    companion object {
        private const val UNIQUE_NAME = "app_update_check"

        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<UpdateCheckWorker>(6L, TimeUnit.HOURS).build()
            // With KEEP, calling schedule again leaves an already enqueued job and its timing
            // alone, so repeated calls don't restart the 6-hour period.
            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                UNIQUE_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
