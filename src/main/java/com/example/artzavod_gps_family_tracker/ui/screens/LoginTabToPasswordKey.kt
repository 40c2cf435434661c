/*
 * Makes a hardware TAB press jump straight to the password field through its FocusRequester. The
 * key-down is consumed, so the field holding this modifier never inserts a tab, and other keys
 * pass through.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.view.KeyEvent
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent

/**
 * Intercepts TAB and moves focus to the password field.
 */
private fun Modifier.loginTabToPasswordKeyHandler(passwordFocusRequester: FocusRequester): Modifier {
    return onPreviewKeyEvent { event ->
        if (event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_TAB && event.nativeKeyEvent.action == KeyEvent.ACTION_DOWN) {
            passwordFocusRequester.requestFocus()
            true
        } else {
            false
        }
    }
}
