/*
 * Adapts a per-place content-type function into a lookup by list index, and the result may be
 * null.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

/**
 * Maps a list index of the attach-place list to the content type of the item at that index.
 */
internal class AttachExistingPlaceItemContentType<T>(
  private val contentType: (T) -> Any?,
  private val items: List<T>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
