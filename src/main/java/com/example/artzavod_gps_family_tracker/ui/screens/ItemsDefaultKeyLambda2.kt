/*
 * Returns the supplied key function's result for the list item at the given numeric index.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

@Suppress("UNCHECKED_CAST")
class ItemsDefaultKeyLambda2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : kotlin.jvm.functions.Function1<Any?, Any> {
    override fun invoke(p1: Any?) = key(items[(p1 as Number).toInt()])
}
