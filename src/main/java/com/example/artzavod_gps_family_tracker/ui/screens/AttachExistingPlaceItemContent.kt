/*
 * Renders one attach-place list row: the index picks a place, which AttachablePlaceRow shows in
 * the card colour.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.example.artzavod_gps_family_tracker.groups.Place

/**
 * Content of one attach-place list item: a row for the place at the given index.
 */
internal class AttachExistingPlaceItemContent(
  private val items: List<Place>,
  private val card: Color,
  private val onPlaceClick: (Place) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
    val p = items[i]
    // The click handler captures p, so each row reports its own place.
    AttachablePlaceRow(p, card, { onPlaceClick(p) })
  }
}
