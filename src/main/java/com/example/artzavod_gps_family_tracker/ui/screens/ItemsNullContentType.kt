/*
 * A singleton, so every caller shares one function instance.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

// Default contentType for lazy items: always null.
object ItemsNullContentType : (Any?) -> Any? {
    override fun invoke(index: Any?) = null
}
