/*
 * Keeps the backend's record of this device's FCM token in step with the signed-in session.
 * syncToken fetches the current token, registers it through PushRepository, and caches it in
 * PushTokenStore only after the backend accepts it. unregister reads the cached token and the
 * session token, asks the backend to drop the token, and then clears the cache. Both do nothing
 * when Firebase is not initialized, and both return at once while their network work runs on the
 * shared IO scope.
 */
package com.example.artzavod_gps_family_tracker.push

import android.content.Context
import android.util.Log
import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

object PushRegistrar {
    private const val TAG = "PushRegistrar"
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later sync and
     * unregister calls still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Returns false instead of throwing when FirebaseApp isn't initialized.
     */
    fun isFirebaseReady(): Boolean {
        return try {
            FirebaseApp.getInstance()
            true
        } catch (_: IllegalStateException) {
            false
        }
    }

    fun syncToken(context: Context) {
        if (!isFirebaseReady()) return
        // With no session token there is nothing to authorise the request, so no Firebase token is
        // even fetched.
        val auth = AuthPreferences.getToken(context) ?: return
        scope.launch {
            try {
                val token = FirebaseMessaging.getInstance().token.await()
                // getOrThrow turns a failed Result into an exception, so the cache below is
                // written only on success; failures end up in the catch and are only logged.
                PushRepository.registerToken(auth, token).getOrThrow()
                PushTokenStore.setToken(context, token)
            } catch (e: Throwable) {
                Log.w(TAG, "Failed to sync FCM token", e)
            }
        }
    }

    fun unregister(context: Context) {
        if (!isFirebaseReady()) return
        // Both values are read before launching, so the coroutine uses them as they were at call
        // time even if they are cleared right after.
        val auth = AuthPreferences.getToken(context)
        val token = PushTokenStore.getToken(context)
        scope.launch {
            if (auth != null && token != null) {
                // The request's outcome is ignored; the cached token is cleared below whether or
                // not the backend removed it.
                runCatching { PushRepository.unregisterToken(auth, token) }
            }
            PushTokenStore.clear(context)
        }
    }
}
