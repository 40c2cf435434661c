/*
 * Walks the chain of ContextWrapper base contexts until it finds an Activity, returning null if
 * none wraps this context.
 */
package com.example.artzavod_gps_family_tracker.ui.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

fun Context.findActivity(): Activity? {
    var context: Context? = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}
