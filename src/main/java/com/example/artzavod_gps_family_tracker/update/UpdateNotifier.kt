/*
 * The "new version available" notification: show posts it for a release, cancel withdraws it.
 * A tap opens MainActivity with extra_open_updates, which brings up the updates screen.
 */
package com.example.artzavod_gps_family_tracker.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.artzavod_gps_family_tracker.MainActivity
import com.example.artzavod_gps_family_tracker.R

object UpdateNotifier {
    private const val CHANNEL_ID = "app_updates"
    /**
     * One fixed ID: each show replaces the previous notice instead of adding another, cancel finds
     * it, and it doubles as the PendingIntent request code.
     */
    private const val NOTIFICATION_ID = 1003

    fun show(context: Context, release: AppRelease) {
        val app = context.applicationContext
        // On Android 8 and later a notification posted to a channel that does not exist is not
        // shown, so the channel is ensured before every post.
        ensureChannel(app)
        val intent = Intent(app, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from the application context. CLEAR_TOP with
            // SINGLE_TOP hands the intent to an existing MainActivity instead of stacking a new
            // one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(MainActivity.EXTRA_OPEN_UPDATES, true)
        }
        // UPDATE_CURRENT lets a later show refresh the extras of the PendingIntent that shares
        // this request code. IMMUTABLE stops the receiver from filling in the intent.
        val pendingIntent = PendingIntent.getActivity(
            app,
            NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setColor(app.getColor(R.color.notification_accent))
            .setContentTitle(app.getString(R.string.update_notification_title))
            .setContentText(app.getString(R.string.update_notification_text, release.displayVersion))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // If posting throws SecurityException, for example because notifications are not
        // permitted, show returns quietly and the worker still reports success.
        try {
            NotificationManagerCompat.from(app).notify(NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
        }
    }

    fun cancel(context: Context) {
        NotificationManagerCompat.from(context.applicationContext).cancel(NOTIFICATION_ID)
    }

    private fun ensureChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is returned early and not rebuilt, so its name, description and
        // importance stay as they were first created.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.update_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = context.getString(R.string.update_channel_description)
        }
        manager.createNotificationChannel(channel)
    }
}
