/*
 * STAND-IN for Firebase's FirebaseMessaging (not the Firebase SDK): FCM cannot be reached here, so
 * the registration token is made locally, a random value issued once per process, and handed out
 * through the same Task the real getToken() returns. Only the members the app calls are present.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

class FirebaseMessaging private constructor() {
    private val localToken: String by lazy {
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        "local:" + bytes.joinToString("") { "%02x".format(it) }
    }

    val token: Task<String>
        get() = Tasks.forResult(localToken)

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
