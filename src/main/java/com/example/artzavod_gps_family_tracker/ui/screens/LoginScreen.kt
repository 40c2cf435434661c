/*
 * Shows the guest sign-in form and switches it between login and registration. Field values are
 * seeded from the saved guest draft and written back whenever they change, but passwords are never
 * saved. Two flags can replace the whole form with a language picker or a country picker until
 * that picker closes. Validity is recomputed on every recomposition, and submission runs the
 * repository call on the IO dispatcher. The outcome returns on the main thread, either as a token
 * for onLoginSuccess or as a message shown in a snackbar and below the form.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.auth.AuthRepository
import com.example.artzavod_gps_family_tracker.auth.GuestAuthDraft
import com.example.artzavod_gps_family_tracker.locale.localized
import com.example.artzavod_gps_family_tracker.ui.components.CountryPhoneField
import com.example.artzavod_gps_family_tracker.ui.components.CountryPickerScreen
import com.example.artzavod_gps_family_tracker.ui.theme.formTextFieldColors
import com.example.artzavod_gps_family_tracker.ui.util.PhoneCountries
import com.example.artzavod_gps_family_tracker.ui.util.PhoneCountry
import com.example.artzavod_gps_family_tracker.ui.util.formImePadding
import com.example.artzavod_gps_family_tracker.ui.util.normalizeNationalPhone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun LoginScreen(
    modifier: Modifier = Modifier,
    showLanguageSwitch: Boolean = false,
    showBackButton: Boolean = false,
    onContinue: () -> Unit = {},
    onLoginSuccess: (String) -> Unit,
    onLoginRequest: (String) -> Unit = {},
    isCheckingUpdate: Boolean = false,
    showUpdateHint: Boolean = false,
    onOpenUpdates: () -> Unit = {}
) {
    val ctx = LocalContext.current
    // The draft is read once per entry into composition because remember has no keys, so later
    // changes to the stored draft do not reload the fields.
    val draft = remember { GuestAuthDraft.load(ctx) }
    var isRegister by remember { mutableStateOf(draft.isRegister) }
    var name by remember { mutableStateOf(draft.name) }
    var email by remember { mutableStateOf(draft.email) }
    var phoneCountry by remember { mutableStateOf(PhoneCountries.find(draft.phoneCountryIso)) }
    var phone by remember { mutableStateOf(draft.phone) }
    // Both password fields always start empty because persistDraft never receives them.
    var password by remember { mutableStateOf("") }
    var passwordConfirm by remember { mutableStateOf("") }
    // Holds the last failure message from submitAuth and is cleared on each new submission or mode
    // switch.
    var statusMsg by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    // Remembered above the pickers' early returns, so opening one does not cancel a running login
    // or registration, which still clears isLoading and hands on its token.
    val scope = rememberCoroutineScope()
    var showCountryPicker by remember { mutableStateOf(false) }
    var showLanguagePicker by remember { mutableStateOf(false) }

    // Keep the guest form saved whenever one of its fields changes.
    DisposableEffect(isRegister, name, email, phone, phoneCountry?.iso) {
        // Runs after the first composition and again whenever one of the keys changes; the country
        // is keyed by its iso so selecting an equal country does not trigger a save.
        persistDraft(ctx, isRegister, name, email, phone, phoneCountry)
        onDispose { }
    }

    if (showLanguagePicker) {
        // Saves the fields during composition before the picker takes over the screen, so the
        // draft is current even though the effect above is not composed while the picker shows.
        persistDraft(ctx, isRegister, name, email, phone, phoneCountry)
        GuestLanguagePickerScreen(
            onBack = { showLanguagePicker = false },
            modifier = modifier
        )
        // Returning early leaves the form and everything remembered below it out of composition
        // until the picker closes.
        return
    }

    if (showCountryPicker) {
        // The country picker replaces the form in place, and either callback clears the flag to
        // bring the form back.
        CountryPickerScreen(
            selected = phoneCountry,
            onSelect = { country ->
                phoneCountry = country
                phone = normalizeNationalPhone(phone, country)
                showCountryPicker = false
            },
            onBack = { showCountryPicker = false },
            modifier = modifier.fillMaxSize()
        )
        // Like the language branch, this skips the form state below, so those values are
        // remembered again from scratch when the picker closes.
        return
    }

    // A touched flag controls whether a field's error text is shown, and it is set on blur or by a
    // failed submit attempt. Because these are remembered after the early returns, they start
    // false again each time a picker closes.
    var nameTouched by remember { mutableStateOf(false) }
    var emailTouched by remember { mutableStateOf(false) }
    var phoneTouched by remember { mutableStateOf(false) }
    var passwordTouched by remember { mutableStateOf(false) }
    var confirmTouched by remember { mutableStateOf(false) }
    // A focused flag records that a field has held focus at least once, so that its first
    // unfocused callback does not count as a blur.
    var nameFocused by remember { mutableStateOf(false) }
    var emailFocused by remember { mutableStateOf(false) }
    var phoneFocused by remember { mutableStateOf(false) }
    var passwordFocused by remember { mutableStateOf(false) }
    var confirmFocused by remember { mutableStateOf(false) }

    val focusManager = LocalFocusManager.current
    val snackbar = remember { SnackbarHostState() }
    // These requesters let the name field's Next action move to email, and email's Next or Enter
    // move to password.
    val emailFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }

    // Fields that appear only in registration count as valid in login mode, so they cannot block a
    // login.
    val nameValid = !isRegister || name.trim().isNotEmpty()
    val emailValid = email.isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
    // In registration a country must be chosen, and the digit count must equal that country's
    // nationalLength. With a nationalLength of 10, "12345" fails and a ten-character number
    // passes.
    val phoneValid = !isRegister || (
        phoneCountry != null && phone.length == phoneCountry!!.nationalLength
    )
    // Counts characters only, so "abc12" (5) fails and "abc123" (6) passes.
    val passwordValid = password.length >= 6
    // In login mode the confirmation is ignored. In registration an empty confirmation matches
    // only an empty password, which passwordValid already rejects.
    val passwordsMatch = !isRegister || passwordConfirm == password
    // Keyed on the derived booleans so the result follows every change that can flip one of them.
    // It is false while a request runs, which also disables the button.
    val canSubmit = remember(
        isRegister,
        nameValid,
        emailValid,
        phoneValid,
        phoneCountry,
        passwordValid,
        passwordsMatch,
        isLoading
    ) {
        !isLoading &&
            nameValid &&
            emailValid &&
            phoneValid &&
            passwordValid &&
            passwordsMatch
    }

    // Marks the invalid fields when the form can't be sent, otherwise runs login or registration off the main thread.
    fun submitAuth() {
        // An invalid attempt marks every field shown in the current mode as touched, so all of
        // their errors appear at once. The button is disabled in this state, so this path is
        // reached through the keyboard Enter or Done handlers.
        if (!canSubmit) {
            if (isRegister) {
                nameTouched = true
            }
            emailTouched = true
            if (isRegister) {
                phoneTouched = true
            }
            passwordTouched = true
            if (isRegister) {
                confirmTouched = true
            }
            return
        }
        // Focus is cleared before loading starts so the keyboard closes while the request runs.
        focusManager.clearFocus()
        isLoading = true
        statusMsg = null
        // The repository call runs on IO so blocking network or disk work stays off the UI thread.
        // Each call returns a Result that is unpacked below.
        scope.launch(Dispatchers.IO) {
            val result = if (isRegister) {
                // Registration sends the confirmation as well, turns a blank phone into null, and
                // sends the country iso or null.
                AuthRepository.register(
                    name.trim(),
                    email.trim(),
                    password,
                    passwordConfirm,
                    phone.ifBlank { null },
                    phoneCountry?.iso
                )
            } else {
                AuthRepository.login(email.trim(), password)
            }
            // State writes and callbacks are moved back to Main before they touch Compose state or
            // the caller's navigation.
            withContext(Dispatchers.Main) {
                isLoading = false
                result.fold(
                    onSuccess = { token -> onLoginSuccess(token) },
                    onFailure = { error ->
                        val message = error.message ?: error.toString()
                        statusMsg = message
                        scope.launch { snackbar.showSnackbar(message) }
                    }
                )
            }
        }
    }

    // Scaffold insets are zeroed, and keyboard spacing comes from formImePadding on both the
    // snackbar host and the content box instead.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbar, modifier = Modifier.formImePadding()) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        Box(
            modifier = modifier
                .fillMaxSize()
                .padding(padding)
                .formImePadding(),
            contentAlignment = Alignment.Center
        ) {
            // The column scrolls so that all fields stay reachable when the keyboard or padding
            // shrinks the space.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    if (isRegister) stringResource(R.string.register_title) else stringResource(R.string.login_title),
                    style = MaterialTheme.typography.titleMedium
                )

                if (isRegister) {
                    TextField(
                        value = name,
                        onValueChange = { name = it },
                        singleLine = true,
                        label = { Text(stringResource(R.string.field_name)) },
                        modifier = Modifier
                            .fillMaxWidth(0.9f)
                            .onFocusChanged { state ->
                                if (state.isFocused) {
                                    // onFocusChanged also fires with the unfocused state when the
                                    // field is first attached. A field is marked touched only
                                    // after it has held focus and then lost it.
                                    nameFocused = true
                                } else if (nameFocused) {
                                    nameTouched = true
                                }
                            },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(
                            onNext = { emailFocus.requestFocus() }
                        ),
                        colors = formTextFieldColors()
                    )
                    // Errors stay hidden until the field is touched, so a new empty form shows no
                    // red text.
                    if (nameTouched && !nameValid) {
                        Text(
                            stringResource(R.string.login_name_required),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                if (isRegister) {
                    // The phone field shows its own error text, and it sends the user to the
                    // country picker instead of choosing a country inline.
                    CountryPhoneField(
                        country = phoneCountry,
                        phone = phone,
                        onPhoneChange = { phone = it },
                        onPickCountry = { showCountryPicker = true },
                        modifier = Modifier
                            .fillMaxWidth(0.9f)
                            .onFocusChanged { state ->
                                if (state.isFocused) {
                                    phoneFocused = true
                                } else if (phoneFocused) {
                                    phoneTouched = true
                                }
                            },
                        isError = phoneTouched && !phoneValid,
                        errorText = if (phoneTouched && !phoneValid) {
                            stringResource(R.string.login_phone_invalid)
                        } else {
                            null
                        }
                    )
                }

                TextField(
                    value = email,
                    onValueChange = { email = it },
                    singleLine = true,
                    label = { Text(stringResource(R.string.field_email)) },
                    modifier = Modifier
                        .fillMaxWidth(0.9f)
                        .focusRequester(emailFocus)
                        .onFocusChanged { state ->
                            if (state.isFocused) {
                                emailFocused = true
                            } else if (emailFocused) {
                                emailTouched = true
                            }
                        }
                        .onPreviewKeyEvent { event ->
                            // Enter or TAB moves on to the password field.
                            if (event.type == KeyEventType.KeyDown && (event.key == Key.Enter || event.key == Key.Tab)) {
                                passwordFocus.requestFocus()
                                true
                            } else {
                                false
                            }
                        },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(
                        onNext = { passwordFocus.requestFocus() }
                    ),
                    colors = formTextFieldColors()
                )
                if (emailTouched && !emailValid) {
                    Text(
                        stringResource(R.string.login_email_invalid),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                TextField(
                    value = password,
                    onValueChange = { password = it },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    label = { Text(stringResource(R.string.field_password)) },
                    modifier = Modifier
                        .fillMaxWidth(0.9f)
                        .focusRequester(passwordFocus)
                        .onFocusChanged { state ->
                            if (state.isFocused) {
                                passwordFocused = true
                            } else if (passwordFocused) {
                                passwordTouched = true
                            }
                        }
                        .onPreviewKeyEvent { event ->
                            if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                                // On the password field, Enter submits just as the IME Done action
                                // does. In registration it submits even when the confirmation
                                // field has not been filled yet.
                                focusManager.clearFocus()
                                submitAuth()
                                true
                            } else {
                                false
                            }
                        },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            focusManager.clearFocus()
                            submitAuth()
                        }
                    ),
                    colors = formTextFieldColors()
                )
                // Shown when the password is touched and under six characters.
                if (passwordTouched && !passwordValid) {
                    Text(
                        stringResource(R.string.login_password_short),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                if (isRegister) {
                    TextField(
                        value = passwordConfirm,
                        onValueChange = { passwordConfirm = it },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        label = { Text(stringResource(R.string.field_confirm_password)) },
                        modifier = Modifier
                            .fillMaxWidth(0.9f)
                            .onFocusChanged { state ->
                                if (state.isFocused) {
                                    confirmFocused = true
                                } else if (confirmFocused) {
                                    confirmTouched = true
                                }
                            }
                            .onPreviewKeyEvent { event ->
                                if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                                    // Enter on the confirmation field submits the form the same
                                    // way as on the password field.
                                    focusManager.clearFocus()
                                    submitAuth()
                                    true
                                } else if (event.type == KeyEventType.KeyDown && event.key == Key.Tab) {
                                    // TAB on the last field only drops focus.
                                    focusManager.clearFocus()
                                    true
                                } else {
                                    false
                                }
                            },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        colors = formTextFieldColors()
                    )
                    // The mismatch message needs the confirmation field to be touched, either by a
                    // blur or by a failed submit.
                    if (confirmTouched && !passwordsMatch) {
                        Text(
                            stringResource(R.string.login_password_mismatch),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                // Disabled while invalid or loading, so a click always reaches the request branch
                // of submitAuth.
                Button(
                    onClick = { submitAuth() },
                    enabled = canSubmit
                ) {
                    // While loading, a small spinner and a progress label replace the mode title.
                    if (isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .padding(end = 8.dp)
                                .size(16.dp),
                            strokeWidth = 2.dp
                        )
                        Text(
                            if (isRegister) stringResource(R.string.login_registering) else stringResource(R.string.login_logging_in)
                        )
                    } else {
                        Text(
                            if (isRegister) stringResource(R.string.register_title) else stringResource(R.string.login_title)
                        )
                    }
                }

                // Switching modes wipes every field, the country, the status message and the
                // touched flags, and the draft effect then saves the empty form. After switching
                // into registration, a country must be picked again before the phone can be valid.
                Button(
                    onClick = {
                        isRegister = !isRegister
                        name = ""
                        email = ""
                        phoneCountry = null
                        phone = ""
                        password = ""
                        passwordConfirm = ""
                        statusMsg = null
                        nameTouched = false
                        emailTouched = false
                        phoneTouched = false
                        passwordTouched = false
                        confirmTouched = false
                    }
                ) {
                    Text(
                        if (isRegister) {
                            stringResource(R.string.login_have_account)
                        } else {
                            stringResource(R.string.login_no_account)
                        }
                    )
                }

                // The reset link is offered only in login mode and passes the trimmed email, which
                // may be empty or invalid.
                if (!isRegister) {
                    TextButton(
                        onClick = { onLoginRequest(email.trim()) }
                    ) {
                        Text(stringResource(R.string.forgot_password))
                    }
                }

                // The stored message is passed through localized before display.
                statusMsg?.let { Text(localized(it), style = MaterialTheme.typography.bodySmall) }

                // The bottom padding keeps the last controls clear of the bottom bar drawn over
                // the column's lower edge.
                Spacer(modifier = Modifier.height(72.dp))
            }
            // The bar is a sibling of the column inside the Box, aligned to the bottom, so it
            // stays fixed while the form scrolls.
            GuestAuthBottomBar(
                onLanguageClick = { showLanguagePicker = true },
                showLanguageSwitch = showLanguageSwitch,
                showBackButton = showBackButton,
                onContinue = onContinue,
                isCheckingUpdate = isCheckingUpdate,
                showUpdateHint = showUpdateHint,
                onOpenUpdates = onOpenUpdates,
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }
    }
}

/**
 * Writes the fields that can be restored into the guest draft and stores the country only as its
 * iso code, which is null when no country is chosen.
 */
private fun persistDraft(
    ctx: Context,
    isRegister: Boolean,
    name: String,
    email: String,
    phone: String,
    phoneCountry: PhoneCountry?
) {
    GuestAuthDraft.saveLoginForm(
        ctx,
        isRegister,
        name,
        email,
        phone,
        phoneCountry?.iso
    )
}
