/*
 * Supplies a per-item lambda that ignores its argument and always yields null.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

/**
 * Default lambda of the attach-place list items: returns null for every item.
 */
internal object AttachExistingPlaceItemKeyDefault : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
