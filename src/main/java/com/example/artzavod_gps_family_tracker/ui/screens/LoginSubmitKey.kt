/*
 * Builds a modifier that turns a hardware Enter press on the authorization form into a submit. It
 * watches key events in the preview pass, clears focus, and passes the shared form state objects
 * straight through to submitAuth. Whatever the screen holds at that moment is what gets submitted.
 * TAB and every other key are not consumed here.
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
 * Enter clears focus and submits the authorization form.
 */
private fun Modifier.loginSubmitKeyHandler(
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
    return onPreviewKeyEvent { event ->
        when {
            // Only the ACTION_DOWN half of Enter matches, so a press submits once and its
            // ACTION_UP is passed on.
            event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER &&
                event.nativeKeyEvent.action == KeyEvent.ACTION_DOWN -> {
                // Focus is dropped before submitAuth is called.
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
                // Returning true consumes the Enter press, so the focused text field never
                // receives it as a newline.
                true
            }

            else -> false
        }
    }
}
