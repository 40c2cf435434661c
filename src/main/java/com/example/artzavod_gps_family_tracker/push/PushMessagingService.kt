/*
 * Receives the app's push messages (the manifest registers it for MESSAGING_EVENT). A new token is
 * registered with the backend through PushRegistrar. A message is routed by its data "type": an
 * SOS raises the alert (siren and notice through SosAlerts and PhoneRingPlayer), find_phone rings,
 * the four screen types post a notice whose tap carries the type to MainActivity's intent routing,
 * and any other family event is posted on the family events channel.
 */
package com.example.artzavod_gps_family_tracker.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.example.artzavod_gps_family_tracker.MainActivity
import com.example.artzavod_gps_family_tracker.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PushMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        PushRegistrar.syncToken(applicationContext)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        when (val type = data["type"]) {
            PhoneRingPlayer.TYPE_SOS -> SosAlerts.raise(applicationContext, data)
            PhoneRingPlayer.TYPE_FIND -> PhoneRingPlayer.start(applicationContext, data)
            "app_update", "feedback_reply", "premium", "subscription_expiry" ->
                showEventNotice(applicationContext, type, data)
            else -> showEventNotice(applicationContext, null, data)
        }
    }

    private fun showEventNotice(context: Context, screenType: String?, data: Map<String, String>) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            FAMILY_CHANNEL_ID,
            context.getString(R.string.family_events_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        channel.description = context.getString(R.string.family_events_channel_description)
        manager.createNotificationChannel(channel)

        // MainActivity reads "type" (intentWantsUpdates/Feedback/Premium) to open the screen.
        val intent = Intent(context, MainActivity::class.java).apply {
            if (screenType != null) putExtra("type", screenType)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // One notice per screen type, replaced by the next of that type; family events stack.
        val noticeId = when (screenType) {
            "app_update" -> 4201
            "feedback_reply" -> 4202
            "premium", "subscription_expiry" -> 4203
            else -> 4300 + (System.currentTimeMillis() % 10_000).toInt()
        }
        val pending = PendingIntent.getActivity(
            context,
            noticeId,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val fallbackTitle = when (screenType) {
            "app_update" -> context.getString(R.string.update_notification_title)
            "feedback_reply" -> context.getString(R.string.feedback_staff_replied)
            "premium", "subscription_expiry" -> context.getString(R.string.menu_premium)
            else -> context.getString(R.string.family_events_channel_name)
        }
        val notification = NotificationCompat.Builder(context, FAMILY_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setColor(context.getColor(R.color.notification_accent))
            .setContentTitle(data["title"] ?: fallbackTitle)
            .setContentText(data["body"] ?: data["message"])
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        manager.notify(noticeId, notification)
    }

    private companion object {
        const val FAMILY_CHANNEL_ID = "family_events"
    }
}
