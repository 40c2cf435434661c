/*
 * STAND-IN for Firebase's FirebaseApp (not the Firebase SDK): Google's services cannot be reached
 * here, so the app's push code runs against this one. Only the member the app calls is present.
 * The real default app is set up at process start by the SDK's init provider; this one exists
 * from the start as well, so getInstance never throws.
 */
package com.google.firebase

class FirebaseApp private constructor() {
    companion object {
        private val default = FirebaseApp()

        @JvmStatic
        fun getInstance(): FirebaseApp = default
    }
}
