/*
 * Builds a key-handling modifier for the authorization form that catches hardware TAB and Enter
 * before the focused field sees them. TAB only drops focus. Enter drops focus and then hands every
 * piece of form state to submitAuth, so the handler works on the same MutableState objects the
 * screen reads. Other keys, and the release half of TAB or Enter, are left for the field to
 * handle.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.view.KeyEvent
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent

import com.example.artzavod_gps_family_tracker.ui.util.PhoneCountry

import kotlinx.coroutines.CoroutineScope

/**
 * TAB clears focus; Enter clears focus and submits the authorization form.
 */
private fun Modifier.loginTabOrSubmitKeyHandler(
    focusManager: FocusManager,
    canSubmit: Boolean,
    scope: CoroutineScope,
    isRegister: MutableState<Boolean>,
    nameTouched: MutableState<Boolean>,
    emailTouched: MutableState<Boolean>,
    phoneTouched: MutableState<Boolean>,
    passwordTouched: MutableState<Boolean>,
    passwordConfirmTouched: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    status: MutableState<String?>,
    name: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    passwordConfirm: MutableState<String>,
    phone: MutableState<String>,
    phoneCountry: MutableState<PhoneCountry>,
    onLoginSuccess: (String) -> Unit,
    snackbarHostState: SnackbarHostState
): Modifier {
    // The preview pass runs before the child text field gets the key, so returning true stops the
    // field from inserting a tab or newline.
    return onPreviewKeyEvent { event ->
        when {
            // Matching only ACTION_DOWN means one press fires once, and the matching ACTION_UP
            // event falls through to the else branch.
            event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_TAB &&
                event.nativeKeyEvent.action == KeyEvent.ACTION_DOWN -> {
                focusManager.clearFocus()
                true
            }

            event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER &&
                event.nativeKeyEvent.action == KeyEvent.ACTION_DOWN -> {
                // Focus is cleared first, before submitAuth reads the state, so no field stays
                // focused.
                focusManager.clearFocus()

                submitAuth(
                    canSubmit,
                    focusManager,
                    scope,
                    isRegister,
                    nameTouched,
                    emailTouched,
                    phoneTouched,
                    passwordTouched,
                    passwordConfirmTouched,
                    isLoading,
                    status,
                    name,
                    email,
                    password,
                    passwordConfirm,
                    phone,
                    phoneCountry,
                    onLoginSuccess,
                    snackbarHostState
                )
                true
            }

            else -> false
        }
    }
}
