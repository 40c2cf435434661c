/*
 * Returns the supplied content type function's result for the list item at the given numeric
 * index.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

@Suppress("UNCHECKED_CAST")
class ItemsDefaultContentTypeLambda2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : kotlin.jvm.functions.Function1<Any?, Any?> {
    override fun invoke(p1: Any?) = contentType(items[(p1 as Number).toInt()])
}
