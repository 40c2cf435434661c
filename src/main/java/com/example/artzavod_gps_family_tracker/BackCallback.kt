/*
 * Enabled from construction, it consumes every back press and does nothing with it.
 */
package com.example.artzavod_gps_family_tracker

import androidx.activity.OnBackPressedCallback

private class BackCallback : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        // Системная кнопка «Назад» намеренно игнорируется.
    }
}
