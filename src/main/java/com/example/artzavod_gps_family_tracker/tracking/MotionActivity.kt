/*
 * Keeps the latest Activity Recognition result in process memory and returns it only while it is
 * fresh. start requests updates every 30 seconds, delivered as a broadcast to
 * ActivityUpdatesReceiver. onResult stores a result and calls onChanged. current applies the age
 * limit. stop clears the stored value and removes the request. The stored value is lost when the
 * process dies.
 */
package com.example.artzavod_gps_family_tracker.tracking

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity

/** Последняя активность движения, тип из Activity Recognition. */
data class MotionActivity(
    val type: String,
    val confidence: Int,
    val elapsedRealtimeMillis: Long,
) {
    companion object {
        const val TYPE_IN_VEHICLE = "in_vehicle"
        const val TYPE_ON_BICYCLE = "on_bicycle"
        const val TYPE_ON_FOOT = "on_foot"
        const val TYPE_STILL = "still"
        const val TYPE_TILTING = "tilting"
        const val TYPE_RUNNING = "running"
        const val TYPE_WALKING = "walking"
        const val TYPE_UNKNOWN = "unknown"

        const val MIN_CONFIDENCE = 75
        /**
         * Results other than still expire after 3 minutes. Still results expire after 2 hours.
         */
        private const val MAX_AGE_MS = 3 * 60_000L
        /** Для STILL результат считается актуальным до 2 ч. */
        private const val STILL_MAX_AGE_MS = 2 * 60 * 60_000L
        private const val UPDATE_INTERVAL_MS = 30_000L

        @Volatile
        private var latest: MotionActivity? = null

        /** Вызывается при обновлении типа активности. */
        @Volatile
        var onChanged: (() -> Unit)? = null

        /**
         * Before API 29 there is no runtime permission to check, so this returns true.
         */
        fun hasPermission(context: Context): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACTIVITY_RECOGNITION,
                ) == PackageManager.PERMISSION_GRANTED

        /** Запрашивает обновления активности. На API < 29 работает без доп. разрешения. */
        fun start(context: Context): Boolean {
            if (!hasPermission(context)) return false
            // true means the request was issued. Success or failure of the returned task is not
            // observed here.
            return try {
                ActivityRecognition.getClient(context)
                    .requestActivityUpdates(UPDATE_INTERVAL_MS, pendingIntent(context))
                true
            } catch (_: SecurityException) {
                false
            }
        }

        fun stop(context: Context) {
            // Cleared before the permission check, so old data is dropped even when updates cannot
            // be removed.
            latest = null
            if (!hasPermission(context)) return
            try {
                // Removal matches because pendingIntent rebuilds the same broadcast, with request
                // code 0 and the same receiver, that start registered.
                ActivityRecognition.getClient(context)
                    .removeActivityUpdates(pendingIntent(context))
            } catch (_: SecurityException) {
                // уже снято или нет разрешения — не страшно
            }
        }

        /** Свежая активность, либо null, если она устарела или её нет. */
        fun current(): MotionActivity? {
            val recent = latest ?: return null
            val maxAge = if (recent.type == TYPE_STILL) STILL_MAX_AGE_MS else MAX_AGE_MS
            // Both times come from elapsedRealtime, so wall-clock changes do not affect the age.
            // Example: still at 90 minutes is returned, while walking at 4 minutes gives null.
            val age = SystemClock.elapsedRealtime() - recent.elapsedRealtimeMillis
            if (age > maxAge) return null
            return recent
        }

        /**
         * Если лидирует ON_FOOT, уточняем его до WALKING/RUNNING
         * с наибольшей уверенностью, если такие есть.
         */
        internal fun onResult(result: ActivityRecognitionResult) {
            // Example: ON_FOOT 80, WALKING 60 and RUNNING 30 store walking with confidence 60. The
            // stored confidence can therefore be lower than the top activity's confidence.
            var best = result.mostProbableActivity
            if (best.type == DetectedActivity.ON_FOOT) {
                result.probableActivities
                    .filter { it.type == DetectedActivity.WALKING || it.type == DetectedActivity.RUNNING }
                    .maxByOrNull { it.confidence }
                    ?.let { best = it }
            }

            latest = MotionActivity(
                type = typeName(best.type),
                confidence = best.confidence,
                elapsedRealtimeMillis = result.elapsedRealtimeMillis,
            )
            // Called on whichever thread runs onResult, after latest has been replaced.
            onChanged?.invoke()
        }

        /**
         * Any type code not listed maps to unknown.
         */
        private fun typeName(type: Int): String = when (type) {
            DetectedActivity.IN_VEHICLE -> TYPE_IN_VEHICLE
            DetectedActivity.ON_BICYCLE -> TYPE_ON_BICYCLE
            DetectedActivity.ON_FOOT -> TYPE_ON_FOOT
            DetectedActivity.STILL -> TYPE_STILL
            DetectedActivity.TILTING -> TYPE_TILTING
            DetectedActivity.RUNNING -> TYPE_RUNNING
            DetectedActivity.WALKING -> TYPE_WALKING
            else -> TYPE_UNKNOWN
        }

        private fun pendingIntent(context: Context): PendingIntent {
            // Android 12 and later require an explicit mutability flag. The intent is mutable so
            // that Activity Recognition can attach its result to the broadcast.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            return PendingIntent.getBroadcast(
                context,
                0,
                Intent(context, ActivityUpdatesReceiver::class.java),
                flags,
            )
        }
    }
}
