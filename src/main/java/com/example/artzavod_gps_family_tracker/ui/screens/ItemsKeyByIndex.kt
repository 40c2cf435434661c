/*
 * Maps a numeric index to the key of the list item there; out-of-range indexes throw.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

class ItemsKeyByIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Any?) -> Any {
    override fun invoke(index: Any?) = key(items[(index as Number).toInt()])
}
