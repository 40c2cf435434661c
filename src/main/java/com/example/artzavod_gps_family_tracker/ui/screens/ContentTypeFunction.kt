/*
 * Content-type function that always returns null; the index read throws when the index is out of
 * range.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

class ContentTypeFunction<T>(
    private val items: List<T>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = run { items[index]; null }
}
