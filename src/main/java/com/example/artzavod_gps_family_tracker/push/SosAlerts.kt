/*
 * Tracks the incoming SOS alert and whether a siren is playing. raise parses push data, posts the
 * alert onto the main thread and starts the phone ring. silence stops only the ring, the siren
 * callbacks flip the playing flag, and dismiss clears everything.
 */
package com.example.artzavod_gps_family_tracker.push

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf

/**
 * Process-wide SOS alert state, held in Compose state so the UI can observe it.
 */
object SosAlerts {
    data class Incoming(
        val groupId: Long,
        val userId: Long,
        val fromName: String,
    )

    /**
     * The alert is null when none is active; current and playing expose these values read-only.
     */
    private val currentState = mutableStateOf<Incoming?>(null)
    private val playingState = mutableStateOf(false)

    val current: Incoming? get() = currentState.value
    val playing: Boolean get() = playingState.value

    /**
     * Handler on the main looper, used so push-driven updates to Compose state happen on the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())

    fun raise(context: Context, data: Map<String, String>) {
        // Both ids must parse as numbers or the whole push is dropped with no state change and no
        // ring; a missing name becomes empty.
        val groupId = data["group_id"]?.toLongOrNull() ?: return
        val userId = data["actor_user_id"]?.toLongOrNull() ?: return
        val fromName = data["from_name"] ?: ""
        main.post {
            currentState.value = Incoming(groupId, userId, fromName)
        }
        // Phone ring starts right away, without waiting for the posted state update.
        PhoneRingPlayer.start(context, data)
    }

    /// Store an alert state without (re)starting the ring.
    fun remember(groupId: Long, userId: Long, fromName: String) {
        // Non-positive ids are ignored, e.g. groupId 0 leaves any current alert untouched.
        if (groupId > 0 && userId > 0) currentState.value = Incoming(groupId, userId, fromName)
    }

    /// Silence the phone ring, keep the alert info.
    fun silence() {
        PhoneRingPlayer.stop(PhoneRingPlayer.TYPE_SOS)
    }

    /// Mark the siren as playing.
    fun onSirenStarted() {
        playingState.value = true
    }

    /// Mark the siren as stopped.
    fun onSirenEnded() {
        playingState.value = false
    }

    /// Hard-clear: drop the alert, reset the siren flag and stop the ring.
    fun dismiss() {
        // Unlike silence, this also drops the alert and resets the siren flag.
        currentState.value = null
        playingState.value = false
        PhoneRingPlayer.stop(PhoneRingPlayer.TYPE_SOS)
    }
}
