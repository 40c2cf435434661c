/*
 * Receives the Activity Recognition broadcasts that MotionActivity.start requests and hands each
 * result to MotionActivity.onResult. Broadcasts without a result are ignored.
 */
package com.example.artzavod_gps_family_tracker.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityRecognitionResult

class ActivityUpdatesReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!ActivityRecognitionResult.hasResult(intent)) return
        val result = ActivityRecognitionResult.extractResult(intent) ?: return
        MotionActivity.onResult(result)
    }
}
