package com.example.artzavod_gps_family_tracker.ui.util

import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.Modifier

/** Width of primary form controls as a fraction of the available body content width. */
const val FormFieldWidthFraction = 0.9f

/**
 * Apply Scaffold content padding and consume the same window insets.
 */
fun Modifier.scaffoldContentInsets(padding: PaddingValues): Modifier =
    this.padding(padding)
        .consumeWindowInsets(padding)

/** Pads the content by the IME (keyboard) insets. */
@Suppress("NOTHING_TO_INLINE")
inline fun Modifier.formImePadding(): Modifier =
    this.imePadding()
