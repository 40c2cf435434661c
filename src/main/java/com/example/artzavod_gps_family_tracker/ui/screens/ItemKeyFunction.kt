/*
 * Turns a key function that takes an index and an item into one that takes only the index, by
 * looking the item up.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

class ItemKeyFunction<T>(
    private val key: (index: Int, item: T) -> Any,
    private val items: List<T>,
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any = key(index, items[index])
}
