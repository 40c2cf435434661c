/*
 * Takes a push payload, rejects unknown types, clamps the ring length and hands the rest to the
 * main looper, so every field here is read and written on that one thread. Each start first tears
 * down any earlier ring, then raises the alarm stream, takes audio focus, loops a raw sound, holds
 * a wake lock and schedules its own stop. stopPlayback is the single teardown path for the timer,
 * an early stop and later starts, and it undoes volume, focus, lock and the SOS notice. SOS rings
 * also report start and end to SosAlerts and post a notice that carries payload ids.
 */
package com.example.artzavod_gps_family_tracker.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import com.example.artzavod_gps_family_tracker.MainActivity
import com.example.artzavod_gps_family_tracker.R

/**
 * Plays the "find my phone" or "SOS" sound for a limited number of seconds.
 * Uses alarm audio attributes, a looping MediaPlayer, a partial wake lock and
 * temporarily raises the alarm stream volume, restoring it when playback ends.
 */
object PhoneRingPlayer {
    /**
     * These must equal the payload's "type" value; start ignores any other value.
     */
    const val TYPE_FIND = "find_phone"
    const val TYPE_SOS = "sos"

    private const val FIND_CHANNEL_ID = "phone_find"
    private const val SOS_CHANNEL_ID = "phone_sos"
    /**
     * These ids double as PendingIntent request codes, so the find and SOS intents never overwrite
     * each other's extras.
     */
    private const val FIND_NOTICE_ID = 4101
    private const val SOS_NOTICE_ID = 4102

    private var player: MediaPlayer? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private val handler = Handler(Looper.getMainLooper())
    private var stop: Runnable? = null
    private var playingType: String? = null
    /**
     * Kept because stopPlayback has no context parameter but must cancel the SOS notice.
     */
    private var appContext: Context? = null
    private val alarmAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    /**
     * -1 means no volume is saved; raiseAlarmVolume saves only when negative, and
     * restoreAlarmVolume resets it.
     */
    private var savedAlarmVolume = -1
    private var audioManager: AudioManager? = null
    private var focusRequest: AudioFocusRequest? = null

    fun start(context: Context, data: Map<String, String>) {
        val type = data["type"]
        // && binds tighter than ||, so this rejects a missing type or any value other than the two
        // constants.
        if (type == null || type != TYPE_FIND && type != TYPE_SOS) {
            return
        }
        // Missing or non-numeric gives 10; "90" becomes 60 and "0" becomes 1.
        val seconds = (data["seconds"]?.toIntOrNull() ?: 10).coerceIn(1, 60)
        // A missing name becomes empty, which later picks the unnamed notice text.
        val fromName = data["from_name"].orEmpty().take(80)
        val app = context.applicationContext
        appContext = app
        handler.post { startOnMain(app, type, seconds, fromName, data) }
    }

    /**
     * Cancel the ring early, but only if it is still playing `type`.
     */
    fun stop(type: String) {
        // The type check keeps a late find stop from ending an SOS siren that replaced it.
        handler.post { if (playingType == type) stopPlayback() }
    }

    private fun startOnMain(
        context: Context,
        type: String,
        seconds: Int,
        fromName: String,
        data: Map<String, String>
    ) {
        // Releases any earlier player, timer and lock, and restores the volume, so the save in
        // raiseAlarmVolume reads the user's level.
        stopPlayback()
        playingType = type
        raiseAlarmVolume(context)
        val resId = if (type == TYPE_SOS) R.raw.sos_siren else R.raw.find_phone

        val mp = MediaPlayer()
        try {
            mp.setAudioAttributes(alarmAttributes)
            mp.setDataSource(context, Uri.parse("android.resource://${context.packageName}/$resId"))
            mp.isLooping = true
            mp.setVolume(1f, 1f)
            mp.prepare()
            mp.start()
        } catch (error: Exception) {
            // Nothing has started yet, so only the player, type and volume need undoing; no lock,
            // timer or notice exists.
            mp.release()
            playingType = null
            restoreAlarmVolume()
            return
        }

        player = mp
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gft:find-phone")
        // For 10 seconds this is 12,000 ms, a margin so the stop timer runs while the lock is
        // still held.
        wake.acquire(2_000L + seconds * 1_000L)
        wakeLock = wake

        val stopper = Runnable { stopPlayback() }
        // Stored so an early stop can remove the pending timer.
        stop = stopper
        handler.postDelayed(stopper, seconds * 1_000L)

        if (type == TYPE_SOS) {
            // Paired with onSirenEnded in stopPlayback.
            SosAlerts.onSirenStarted()
            showSosNotice(context, fromName, data)
        } else {
            showFindNotice(context, fromName)
        }
    }

    private fun stopPlayback() {
        // Captured before the fields are cleared, to decide whether SOS cleanup is needed.
        val type = playingType
        stop?.let(handler::removeCallbacks)
        stop = null
        player?.let {
            // Each call is guarded alone, so release still runs if stop throws.
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        player = null
        playingType = null
        // Only the SOS notice is removed; the find notice stays until the user taps it.
        if (type == TYPE_SOS) {
            appContext?.let {
                val manager = it.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.cancel(SOS_NOTICE_ID)
            }
            SosAlerts.onSirenEnded()
        }
        // The timed lock may have expired already, and releasing an unheld lock throws.
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        restoreAlarmVolume()
    }

    private fun raiseAlarmVolume(context: Context) {
        val audioManager = context.getSystemService(AudioManager::class.java)!!
        if (savedAlarmVolume < 0) {
            savedAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM)
            this.audioManager = audioManager
        }
        val alarmMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        // Guarded because changing the stream volume can be refused, for example under Do Not
        // Disturb.
        runCatching { audioManager.setStreamVolume(AudioManager.STREAM_ALARM, alarmMax, 0) }
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(alarmAttributes)
            .build()
        focusRequest = request
        audioManager.requestAudioFocus(request)
    }

    private fun restoreAlarmVolume() {
        // Fields are cleared before use, so a second call does nothing.
        val manager = audioManager
        val previous = savedAlarmVolume
        val request = focusRequest
        audioManager = null
        savedAlarmVolume = -1
        focusRequest = null
        if (manager != null && request != null) {
            runCatching { manager.abandonAudioFocusRequest(request) }
        }
        if (manager != null && previous >= 0) {
            runCatching { manager.setStreamVolume(AudioManager.STREAM_ALARM, previous, 0) }
        }
    }

    private fun showFindNotice(context: Context, fromName: String) {
        val text = if (fromName.isBlank()) {
            context.getString(R.string.find_phone_looking)
        } else {
            context.getString(R.string.find_phone_looking_named, fromName)
        }
        showNotice(
            context,
            channelId = FIND_CHANNEL_ID,
            channelName = context.getString(R.string.find_phone_channel_name),
            noticeId = FIND_NOTICE_ID,
            title = context.getString(R.string.map_find_phone),
            text = text,
            intent = Intent(context, MainActivity::class.java)
        )
    }

    private fun showSosNotice(context: Context, fromName: String, data: Map<String, String>) {
        val text = if (fromName.isBlank()) {
            context.getString(R.string.sos_alert)
        } else {
            context.getString(R.string.sos_alert_named, fromName)
        }
        // Tapping the notice opens the app with the SOS group, sender and name from the payload.
        val intent = Intent(context, MainActivity::class.java).apply {
            // Missing or non-numeric ids are sent as -1.
            putExtra("extra_sos_group", data["group_id"]?.toLongOrNull() ?: -1L)
            putExtra("extra_sos_user", data["actor_user_id"]?.toLongOrNull() ?: -1L)
            putExtra("extra_sos_name", fromName)
        }
        showNotice(
            context,
            channelId = SOS_CHANNEL_ID,
            channelName = context.getString(R.string.sos_channel),
            noticeId = SOS_NOTICE_ID,
            title = "SOS",
            text = text,
            intent = intent
        )
    }

    private fun showNotice(
        context: Context,
        channelId: String,
        channelName: String,
        noticeId: Int,
        title: String,
        text: String,
        intent: Intent
    ) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
        // The channel is silent because the sound comes from the MediaPlayer.
        channel.setSound(null, null)
        channel.enableVibration(true)
        manager.createNotificationChannel(channel)
        // NEW_TASK is needed when starting from a non-activity context; CLEAR_TOP with SINGLE_TOP
        // reuses a running MainActivity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        val pending = PendingIntent.getActivity(
            context,
            noticeId,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setColor(context.getColor(R.color.notification_accent))
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        manager.notify(noticeId, notification)
    }
}
