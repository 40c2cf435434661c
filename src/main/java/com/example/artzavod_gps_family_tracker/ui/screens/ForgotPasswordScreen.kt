/*
 * Builds a two-step password reset form: first the user submits an e-mail to request a code, then
 * enters the six-digit code and a new password twice. Form state lives in remembered Compose
 * state, and the e-mail, code and "code sent" flag are mirrored into GuestAuthDraft, so the form
 * can resume from the draft when it is built again. Both network calls run on the IO dispatcher
 * and switch back to Main before touching state. The isBusy flag blocks repeated submits while a
 * call is running. Results reach the user through a snackbar.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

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
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.auth.AuthRepository
import com.example.artzavod_gps_family_tracker.auth.GuestAuthDraft
import com.example.artzavod_gps_family_tracker.ui.components.AppSnackbar
import com.example.artzavod_gps_family_tracker.ui.theme.formTextFieldColors
import com.example.artzavod_gps_family_tracker.ui.util.formImePadding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Форма «Забыли пароль»; тексты — в [R.string]; черновик в [GuestAuthDraft]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForgotPasswordScreen(
    modifier: Modifier = Modifier,
    initialEmail: String = "",
    showLanguageSwitch: Boolean = false,
    showBottomLinks: Boolean = false,
    onLanguageChanged: () -> Unit = {},
    onBack: () -> Unit,
    onDone: () -> Unit,
    isCheckingUpdate: Boolean = false,
    showUpdateHint: Boolean = false,
    onOpenUpdates: () -> Unit = {},
) {
    val context = LocalContext.current
    // The draft is loaded once per composition lifetime, so later recompositions never re-read
    // storage and the fields below start from it only on first entry.
    val draft = remember { GuestAuthDraft.load(context) }
    var email by remember {
        mutableStateOf(if (draft.forgotEmail.isBlank()) initialEmail else draft.forgotEmail)
    }
    // Restored as stored, without the digit filter applied on typing, which is why validation and
    // the reset call filter digits again.
    var code by remember { mutableStateOf(draft.forgotCode) }
    // Passwords start empty every time and are never passed to the draft save, so they are not
    // persisted.
    var newPassword by remember { mutableStateOf("") }
    var newPasswordConfirm by remember { mutableStateOf("") }
    // When true, the e-mail field is locked and the code and password fields are shown instead of
    // the send button.
    var codeSent by remember { mutableStateOf(draft.forgotCodeSent) }
    // Set on Main before a request starts and cleared on Main when it ends; it disables both
    // submit buttons and shows their spinners.
    var isBusy by remember { mutableStateOf(false) }
    var showLanguageScreen by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val focusManager = LocalFocusManager.current

    // Saves only e-mail, codeSent and code; both password fields are deliberately left out of the
    // call.
    fun saveDraftNow() {
        GuestAuthDraft.saveForgotForm(context, email, codeSent, code)
    }

    // Сохраняем черновик при изменении e-mail, кода или признака отправки.
    DisposableEffect(email, codeSent, code) {
        // Keyed on email, codeSent and code, so the effect re-runs and saves after every change to
        // any of them; nothing needs undoing on dispose.
        saveDraftNow()
        onDispose { }
    }

    // The language picker replaces the whole form while this flag is set, and the draft is saved
    // first so nothing typed is lost.
    if (showLanguageScreen) {
        saveDraftNow()
        GuestLanguagePickerScreen(
            onBack = { showLanguageScreen = false },
            modifier = modifier,
        )
        // Returning early skips the Scaffold; the state above was remembered before this branch,
        // so it survives until onBack clears the flag.
        return
    }

    val emailValid = email.isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
    // A six-digit rule on digits only: "12-34 56" filters to "123456" and is valid, but "12345" is
    // not.
    val codeDigits = code.filter { it.isDigit() }
    val codeValid = codeDigits.length == 6
    // Requires at least six characters, so "abcde" fails. An empty confirm field matches an empty
    // password, but the button stays disabled because of this length check.
    val pwValid = newPassword.length >= 6
    val pwMatch = newPasswordConfirm == newPassword

    // The snackbar text is a pipe-separated string: a kind tag, a title and then the message.
    // showInfo and showError differ only in the tag and title.
    fun showInfo(message: String) {
        coroutineScope.launch {
            snackbarHostState.showSnackbar("INFO|Information|$message")
        }
    }

    fun showError(message: String) {
        coroutineScope.launch {
            snackbarHostState.showSnackbar("ERROR|Error|$message")
        }
    }

    Scaffold(
        snackbarHost = {
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier.formImePadding(),
            ) { AppSnackbar(it) }
        },
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.settings_back),
                        )
                    }
                },
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        val scrollState = rememberScrollState()
        // One requester per field lets each field scroll itself into view when focused, for
        // example when the keyboard would cover it.
        val emailBring = remember { BringIntoViewRequester() }
        val codeBring = remember { BringIntoViewRequester() }
        val passwordBring = remember { BringIntoViewRequester() }
        val passwordConfirmBring = remember { BringIntoViewRequester() }

        // Прокручивает поле в видимую область, когда оно получает фокус.
        fun Modifier.bringIntoViewWhenFocused(
            scope: CoroutineScope,
            requester: BringIntoViewRequester,
        ): Modifier =
            bringIntoViewRequester(requester).onFocusEvent { state ->
                if (state.isFocused) {
                    // bringIntoView is a suspending call, so it is launched in the screen scope
                    // rather than called from the focus callback; the pause lets the keyboard open.
                    scope.launch {
                        delay(300)
                        requester.bringIntoView()
                    }
                }
            }

        // The guard repeats the button's enabled check, so a stray second call while a request is
        // running does nothing.
        fun sendCode() {
            if (!emailValid || isBusy) return
            isBusy = true
            focusManager.clearFocus()
            // The request runs on IO, and its Result is handled on Main because it writes Compose
            // state.
            coroutineScope.launch(Dispatchers.IO) {
                val result = AuthRepository.requestPasswordReset(email.trim())
                // isBusy is cleared on both outcomes. On success, codeSent is set, which switches
                // the form to the second step, and the server's message is shown. On failure, the
                // exception text is shown, or an empty string if it has none.
                withContext(Dispatchers.Main) {
                    isBusy = false
                    result
                        .onSuccess { success ->
                            codeSent = true
                            showInfo(success)
                        }
                        .onFailure { error ->
                            showError(error.message ?: "Could not send the email. Try again later.")
                        }
                }
            }
        }

        // Runs only when all four checks pass and no request is in flight; these are the same
        // conditions that enable the reset button.
        fun resetPassword() {
            if (!emailValid || !codeValid || !pwValid || !pwMatch || isBusy) return
            isBusy = true
            focusManager.clearFocus()
            coroutineScope.launch(Dispatchers.IO) {
                // The e-mail is trimmed and the code re-filtered to digits, so a draft-restored
                // code with stray characters is sent clean.
                val result = AuthRepository.resetPassword(
                    email.trim(),
                    code.filter { it.isDigit() },
                    newPassword,
                    newPasswordConfirm,
                )
                withContext(Dispatchers.Main) {
                    isBusy = false
                    result
                        .onSuccess { message ->
                            showInfo(message)
                            // The success message is queued first, then onDone is invoked to leave
                            // the flow.
                            onDone()
                        }
                        .onFailure { error -> showError(error.message ?: "The code is wrong or has expired.") }
                }
            }
        }

        // The Scaffold's content insets are zeroed, so inner padding and keyboard padding are
        // applied here, on the Box that holds both the form and the bottom bar.
        Box(
            modifier = modifier
                .fillMaxSize()
                .padding(innerPadding)
                .formImePadding(),
            contentAlignment = Alignment.TopStart,
        ) {
        // The column scrolls, so fields pushed up by the keyboard stay reachable, and each field's
        // requester can move it into view.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TextField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .bringIntoViewWhenFocused(coroutineScope, emailBring),
                enabled = !codeSent,
                label = {},
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
                colors = formTextFieldColors(),
            )
            // Step one shows only the send button. Step two shows the hint, the code field, the
            // two password fields and the reset action.
            if (!codeSent) {
                Button(
                    onClick = { sendCode() },
                    modifier = Modifier.fillMaxWidth(0.9f),
                    enabled = emailValid && !isBusy,
                ) {
                    // The spinner sits next to the label instead of replacing it, so the button
                    // keeps its text while busy.
                    if (isBusy) {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .padding(end = 8.dp)
                                .size(16.dp),
                            strokeWidth = 2.dp,
                        )
                    }
                    Text(stringResource(R.string.forgot_send_code))
                }
            } else {
                Text(
                    text = stringResource(R.string.forgot_sent_hint),
                    modifier = Modifier.fillMaxWidth(0.9f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Non-digits are dropped and the input is cut to six characters, so a pasted
                // "123-4567" becomes "123456".
                TextField(
                    value = code,
                    onValueChange = { value ->
                        code = value.filter { it.isDigit() }.take(6)
                    },
                    modifier = Modifier
                        .fillMaxWidth(0.9f)
                        .bringIntoViewWhenFocused(coroutineScope, codeBring),
                    label = {},
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    colors = formTextFieldColors(),
                )
                TextField(
                    value = newPassword,
                    onValueChange = { newPassword = it },
                    modifier = Modifier
                        .fillMaxWidth(0.9f)
                        .bringIntoViewWhenFocused(coroutineScope, passwordBring),
                    label = {},
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    colors = formTextFieldColors(),
                )
                TextField(
                    value = newPasswordConfirm,
                    onValueChange = { newPasswordConfirm = it },
                    modifier = Modifier
                        .fillMaxWidth(0.9f)
                        .bringIntoViewWhenFocused(coroutineScope, passwordConfirmBring),
                    label = {},
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    colors = formTextFieldColors(),
                )
                // The mismatch hint appears only once something is typed in the confirm field, so
                // an empty confirm field shows no error.
                if (newPasswordConfirm.isNotEmpty() && !pwMatch) {
                    Text(
                        text = stringResource(R.string.login_password_mismatch),
                        modifier = Modifier.fillMaxWidth(0.9f),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Button(
                    onClick = { resetPassword() },
                    modifier = Modifier.fillMaxWidth(0.9f),
                    enabled = emailValid && codeValid && pwValid && pwMatch && !isBusy,
                ) {
                    if (isBusy) {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .padding(end = 8.dp)
                                .size(16.dp),
                            strokeWidth = 2.dp,
                        )
                    }
                    Text(stringResource(R.string.forgot_reset))
                }
                // Returns to step one: the e-mail field is unlocked and the code and both
                // passwords are cleared. The draft effect then saves codeSent false with an empty
                // code.
                TextButton(
                    onClick = {
                        codeSent = false
                        code = ""
                        newPassword = ""
                        newPasswordConfirm = ""
                    },
                    modifier = Modifier.fillMaxWidth(0.9f),
                ) {
                }
            }
            TextButton(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth(0.9f),
            ) {
            }
            // The bottom space keeps the last buttons from ending up under the bottom bar, which
            // is drawn over the same Box.
            Spacer(Modifier.height(72.dp))
        }
        // Aligned to the bottom of the Box, on top of the scrolling column. Its language action
        // sets the flag that swaps the form for the picker above.
        GuestAuthBottomBar(
            onLanguageClick = { showLanguageScreen = true },
            showLanguageSwitch = showLanguageSwitch,
            showBottomLinks = showBottomLinks,
            onLanguageChanged = onLanguageChanged,
            isCheckingUpdate = isCheckingUpdate,
            showUpdateHint = showUpdateHint,
            onOpenUpdates = onOpenUpdates,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
    }
}
