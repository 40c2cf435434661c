/*
 * Holds precomputed horizontal positions of items on a strip and answers two geometry queries: the
 * center of an item, and which item lies at or nearest to an x coordinate.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import kotlin.math.abs

/**
 * Раскладка элементов на ленте.
 *
 * [starts] — x левой границы каждого элемента, [widths] — его ширина,
 * [jointXs] — x-позиции стыков между элементами.
 */
internal class StripLayout(
    val contentWidthPx: Float,
    val starts: FloatArray,
    val widths: FloatArray,
    val jointXs: FloatArray,
) {
    /**
     * Midpoint of the item, e.g. start 40 and width 20 give 50; index must be valid for both
     * arrays.
     */
    fun centerOf(index: Int): Float = starts[index] + widths[index] / 2f

    /** Индекс элемента, содержащего [x], иначе ближайшего к [x] по краю; null, если элементов нет. */
    fun indexAt(x: Float): Int? {
        if (starts.isEmpty()) return null
        var best = 0
        var bestDist = Float.MAX_VALUE
        for (i in starts.indices) {
            val s = starts[i]; val e = s + widths[i]
            // Bounds are inclusive, so an x on an edge shared by two items returns the earlier
            // one.
            if (x >= s && x <= e) return i
            // Distance to the nearer edge; strict < keeps the first item on ties, e.g. items
            // [0,10] and [20,30] with x=15 both give 5, so index 0 wins.
            val d = minOf(abs(x - s), abs(x - e))
            if (d < bestDist) { bestDist = d; best = i }
        }
        return best
    }
}
