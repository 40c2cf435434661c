/*
 * Singleton function that ignores its argument and always returns null.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

object ItemsDefaultNullLambda2 : kotlin.jvm.functions.Function1<Any?, Any?> {
    override fun invoke(p1: Any?) = null
}
