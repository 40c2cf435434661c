/*
 * On boot, quick boot or an update of this app, reschedules the update check and then restarts
 * TrackingService in the foreground. It does so only if tracking is enabled and a token is stored;
 * otherwise it stops quietly. A missing location permission, or a failed foreground start, instead
 * schedules the permission watcher and shows the permission notice.
 */
package com.example.artzavod_gps_family_tracker.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.example.artzavod_gps_family_tracker.update.UpdateCheckWorker

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON",
            "android.intent.action.QUICKBOOT",
            -> {
                // Runs before the tracking guards, so updates are still checked when tracking is
                // off or no token exists.
                UpdateCheckWorker.schedule(context)
                if (!TrackingPreferences.isTrackingEnabled(context)) return
                if (AuthPreferences.getToken(context).isNullOrBlank()) return

                if (!PermissionEnvironment.hasFineOrCoarseLocation(context)) {
                    PermissionWatchScheduler.schedule(context)
                    PermissionIssueNotifier.checkAndNotifyIfNeeded(context)
                    return
                }

                val serviceIntent = Intent(context, TrackingService::class.java).apply {
                    action = "com.example.artzavod_gps_family_tracker.START"
                }
                // Any exception from starting the service is caught and handled like a missing
                // permission, so the receiver does not crash.
                try {
                    ContextCompat.startForegroundService(context, serviceIntent)
                } catch (_: Exception) {
                    PermissionWatchScheduler.schedule(context)
                    PermissionIssueNotifier.checkAndNotifyIfNeeded(context)
                }
            }
        }
    }
}
