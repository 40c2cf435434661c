/*
 * Maps a numeric index to the key of the list item there; out-of-range indexes throw.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

@Suppress("UNCHECKED_CAST")
class ItemsKeyByIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : kotlin.jvm.functions.Function1<Any?, Any> {
    override fun invoke(index: Any?) = key(items[(index as Number).toInt()])
}
