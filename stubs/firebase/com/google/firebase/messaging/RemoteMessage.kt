/*
 * STAND-IN for Firebase's RemoteMessage (not the Firebase SDK): a received message built from the
 * extras of the delivering intent. data holds the payload's key/value pairs without the
 * transport's own keys, as the real getData() does. Only the members the app calls are present.
 */
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {
    val data: Map<String, String>
        get() = bundle.keySet()
            .filterNot { it.startsWith("google.") || it.startsWith("gcm.") || it in transportKeys }
            .mapNotNull { key -> bundle.getString(key)?.let { key to it } }
            .toMap()

    private companion object {
        val transportKeys = setOf("from", "message_type", "collapse_key")
    }
}
