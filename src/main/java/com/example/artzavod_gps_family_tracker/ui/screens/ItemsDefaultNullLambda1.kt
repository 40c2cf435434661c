/*
 * A singleton, so every caller shares one function instance.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

// Default contentType for lazy items: always null.
object ItemsDefaultNullLambda1 : kotlin.jvm.functions.Function1<Any?, Any?> {
    override fun invoke(p1: Any?) = null
}
