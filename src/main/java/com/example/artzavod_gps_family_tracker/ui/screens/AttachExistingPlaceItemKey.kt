/*
 * Adapts a per-place key function into a lookup by list index.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

/**
 * Maps a list index of the attach-place list to the key of the item at that index.
 */
internal class AttachExistingPlaceItemKey<T>(
  private val key: (T) -> Any,
  private val items: List<T>,
) : (Int) -> Any {
  /**
   * Out-of-range indexes throw IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
