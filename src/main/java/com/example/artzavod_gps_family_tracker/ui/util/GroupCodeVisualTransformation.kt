/*
 * Shows a code as six uppercase letter-or-digit slots split 3+3 by a dash, fills empty slots with
 * underscores, and maps cursor offsets across the inserted dash.
 */
package com.example.artzavod_gps_family_tracker.ui.util

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Renders 6-char group codes as 3+3 blocks while the logical input stays flat.
 */
class GroupCodeVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text.filter { it.isLetterOrDigit() }.uppercase().take(6)
        val masked = buildString {
            for (i in 0 until 6) {
                if (i == 3) append('-')
                append(raw.getOrNull(i) ?: '_')
            }
        }
        return TransformedText(
            AnnotatedString(masked),
            object : OffsetMapping {
                override fun originalToTransformed(offset: Int): Int {
                    val o = offset.coerceIn(0, raw.length)
                    // Offsets past the third character shift by one for the dash, e.g. original 4
                    // maps to 5 in "ABC-D__".
                    return if (o <= 3) o else o + 1
                }

                override fun transformedToOriginal(offset: Int): Int {
                    val o = offset.coerceIn(0, masked.length)
                    if (raw.isEmpty()) return 0
                    // Offsets are clamped to the typed length, so the cursor never lands inside
                    // the underscore padding.
                    return if (o <= 3) o.coerceAtMost(raw.length) else (o - 1).coerceAtMost(raw.length)
                }
            },
        )
    }
}
