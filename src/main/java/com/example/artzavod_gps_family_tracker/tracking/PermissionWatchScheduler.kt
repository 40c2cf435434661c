/*
 * Starts and stops the periodic PermissionWatchWorker under one unique work name.
 */
package com.example.artzavod_gps_family_tracker.tracking

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

private const val UNIQUE_NAME = "permission_environment_watch"

object PermissionWatchScheduler {
    fun schedule(context: Context) {
        val app = context.applicationContext
        val request = PeriodicWorkRequestBuilder<PermissionWatchWorker>(
            15L,
            TimeUnit.MINUTES,
        ).build()
        WorkManager.getInstance(app).enqueueUniquePeriodicWork(
            UNIQUE_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(UNIQUE_NAME)
    }
}
