/*
 * Maps a numeric index to the content type of the list item there; non-numbers fail the cast.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

class ItemsContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?) = contentType(items[(index as Number).toInt()])
}
