/*
 * The profile editor: name, e-mail, phone with its country and an optional new password, saved
 * through onSave (the main screen's saveProfile); the photo, picked from the device and uploaded
 * (uploadAvatarFromPicker) or deleted (deleteAvatarJob); and deleting the account after the
 * password is entered again in a confirmation that opens under its button (deleteAccountJob). The outcome of each call comes back as the
 * profile status text, shown under the form. The country picker replaces the form while it is
 * open; the form's values are remembered above it, so they survive the detour.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.util.Patterns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.locale.localized
import com.example.artzavod_gps_family_tracker.profile.UserProfile
import com.example.artzavod_gps_family_tracker.ui.components.CountryPhoneField
import com.example.artzavod_gps_family_tracker.ui.components.CountryPickerScreen
import com.example.artzavod_gps_family_tracker.ui.components.UserAvatar
import com.example.artzavod_gps_family_tracker.ui.theme.formTextFieldColors
import com.example.artzavod_gps_family_tracker.ui.theme.lowContrastSurface
import com.example.artzavod_gps_family_tracker.ui.theme.lowContrastSurfaceElevation
import com.example.artzavod_gps_family_tracker.ui.theme.menuCardSurface
import com.example.artzavod_gps_family_tracker.ui.util.PhoneCountries
import com.example.artzavod_gps_family_tracker.ui.util.PhoneCountry
import com.example.artzavod_gps_family_tracker.ui.util.normalizeNationalPhone
import kotlinx.coroutines.launch

/**
 * The parent owns profile, isSaving and statusMessage and changes them in answer to the callbacks.
 * Everything else here, including the typed fields, the avatar progress and the delete panel, is
 * local remembered state.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun ProfileEditorScreen(
    profile: UserProfile?,
    authToken: String,
    isSaving: Boolean,
    statusMessage: String?,
    onBackClick: () -> Unit,
    onSave: (name: String, email: String, phone: String?, phoneCountry: String?, password: String?) -> Unit,
    onProfileUpdated: (UserProfile) -> Unit,
    onStatusUpdate: (String) -> Unit,
    onAccountDeleted: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The context is read here, during composition, because the picker's result callback and the
    // coroutine it launches run outside composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // The scope belongs to this composition, so any upload or delete coroutine launched from it is
    // cancelled when the screen leaves composition. When that happens, the busy reset that follows
    // the helper call does not run.
    val scope = rememberCoroutineScope()
    // Keyed on profile?.id, so the field refills only when the id changes. For example, profile
    // null at first and then loaded with an id means the key changes and the field takes the
    // loaded name. A new profile object with the same id, such as one passed back through
    // onProfileUpdated, keeps unsaved edits.
    val name = remember(profile?.id) { mutableStateOf(profile?.name.orEmpty()) }
    val email = remember(profile?.id) { mutableStateOf(profile?.email.orEmpty()) }
    val phone = remember(profile?.id) { mutableStateOf(profile?.phone.orEmpty()) }
    // The state is nullable. When the country is null, any non-blank phone fails the check below.
    val phoneCountry = remember(profile?.id) { mutableStateOf<PhoneCountry?>(PhoneCountries.find(profile?.phoneCountry)) }
    // The password field is not keyed on the profile id. It is cleared only after a save is handed
    // to onSave.
    val password = remember { mutableStateOf("") }
    // The errors are computed on every recomposition but shown only once Save has been pressed, so
    // a fresh form is not marked red.
    val attempted = remember { mutableStateOf(false) }
    val showCountryPicker = remember { mutableStateOf(false) }
    val localAvatarBitmap = remember { mutableStateOf<ImageBitmap?>(null) }
    // Passed to UserAvatar as refreshKey and to both avatar helpers as the state object itself. A
    // change a helper makes to it is read by UserAvatar on the next recomposition.
    val avatarVersion = remember { mutableStateOf(0) }
    // One Int serves as both flag and label. 0 means idle, and any other value is the string
    // resource id of the progress text. This works because Android resource ids are never 0.
    val avatarBusy = remember { mutableIntStateOf(0) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val deletePassword = remember { mutableStateOf("") }
    val isDeletingAccount = remember { mutableStateOf(false) }
    val deleteMessage = remember { mutableStateOf<String?>(null) }

    // PickVisualMedia hands back null when the user backs out of the picker, and then nothing
    // changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            avatarBusy.intValue = R.string.profile_uploading
            // The parent receives a literal string rather than a resource id. statusMessage is
            // passed through localized() where it is shown below the form.
            onStatusUpdate("Uploading avatar...")
            scope.launch {
                uploadAvatarFromPicker(
                    onStatusUpdate, context, uri, authToken, onProfileUpdated, localAvatarBitmap, avatarVersion
                )
                // This runs only after the suspend helper returns, so the upload and delete
                // buttons stay hidden for the whole upload.
                avatarBusy.intValue = 0
            }
        }
    }

    // The whole screen is swapped for the picker. Every remember call and the launcher
    // registration come before this branch, so the form's state stays in composition during the
    // detour.
    if (showCountryPicker.value) {
        CountryPickerScreen(
            selected = phoneCountry.value,
            onSelect = { country ->
                phoneCountry.value = country
                phone.value = normalizeNationalPhone(phone.value, country)
                showCountryPicker.value = false
            },
            onBack = { showCountryPicker.value = false },
            modifier = modifier.fillMaxSize(),
        )
        // Returning here skips the Scaffold, so the form is not composed while the picker shows.
        return
    }

    // These flags are recomputed from the current state on every recomposition. After the first
    // Save press, the errors therefore follow typing immediately.
    val nameError = name.value.isBlank()
    // The address is trimmed before matching, and onSave receives the trimmed value, so
    // surrounding spaces never cause an error.
    val emailError = !Patterns.EMAIL_ADDRESS.matcher(email.value.trim()).matches()
    val country = phoneCountry.value
    // A blank phone is valid because the phone is optional. A non-blank phone needs a country and
    // exactly nationalLength characters. For example, with nationalLength 10, "12345" is an error
    // and "" is not.
    val phoneError = phone.value.isNotBlank() && (country == null || phone.value.length != country.nationalLength)
    // Empty means the password stays unchanged. For example, "abc" is an error and "abcdef"
    // passes. Six spaces also pass this check, but ifBlank in the save call turns them into null.
    val passwordError = password.value.isNotEmpty() && password.value.length < 6
    val background = MaterialTheme.colorScheme.lowContrastSurface

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.profile_title)) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = stringResource(R.string.settings_back))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = background),
            )
        },
        containerColor = background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // When the name field is blanked, the avatar falls back to the profile's stored
                // name. A local bitmap, when set, is passed alongside the URL.
                UserAvatar(
                    name = name.value.ifBlank { profile?.name.orEmpty() },
                    size = 96.dp,
                    avatarUrl = profile?.avatarUrl,
                    authToken = authToken,
                    userId = profile?.id,
                    refreshKey = avatarVersion.value,
                    bitmap = localAvatarBitmap.value,
                )
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // While an avatar job runs, the upload and delete buttons are not composed, so
                    // a second job cannot start until the first resets the busy value to 0.
                    if (avatarBusy.intValue != 0) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CircularProgressIndicator(Modifier.size(20.dp))
                            // The resource id shown here was stored when the job started, either
                            // the uploading or the deleting label.
                            Text(stringResource(avatarBusy.intValue))
                        }
                    } else {
                        OutlinedButton(onClick = {
                            picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        }) { Text(stringResource(R.string.profile_upload_avatar)) }
                        // Delete is offered when the server has an avatar URL or a picked image is
                        // held locally.
                        if (profile?.avatarUrl != null || localAvatarBitmap.value != null) {
                            TextButton(onClick = {
                                avatarBusy.intValue = R.string.status_deleting_avatar
                                onStatusUpdate("Deleting avatar...")
                                scope.launch {
                                    deleteAvatarJob(authToken, onProfileUpdated, onStatusUpdate, avatarVersion, localAvatarBitmap)
                                    avatarBusy.intValue = 0
                                }
                            }) { Text(stringResource(R.string.action_delete)) }
                        }
                    }
                }
            }

            TextField(
                value = name.value,
                onValueChange = { name.value = it },
                label = { Text(stringResource(R.string.field_name)) },
                singleLine = true,
                isError = attempted.value && nameError,
                supportingText = if (attempted.value && nameError) {
                    { Text(stringResource(R.string.login_name_required)) }
                } else null,
                colors = formTextFieldColors(),
                modifier = Modifier.fillMaxWidth(),
            )
            TextField(
                value = email.value,
                onValueChange = { email.value = it },
                label = { Text(stringResource(R.string.field_email)) },
                singleLine = true,
                isError = attempted.value && emailError,
                supportingText = if (attempted.value && emailError) {
                    { Text(stringResource(R.string.login_email_invalid)) }
                } else null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                colors = formTextFieldColors(),
                modifier = Modifier.fillMaxWidth(),
            )
            // Picking a country only raises the flag. The next recomposition takes the early
            // return and shows the picker.
            CountryPhoneField(
                country = country,
                phone = phone.value,
                onPhoneChange = { phone.value = it },
                onPickCountry = { showCountryPicker.value = true },
                isError = attempted.value && phoneError,
                errorText = if (attempted.value && phoneError) stringResource(R.string.login_phone_invalid) else null,
            )
            TextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = { Text(stringResource(R.string.field_password)) },
                singleLine = true,
                isError = attempted.value && passwordError,
                supportingText = if (attempted.value && passwordError) {
                    { Text(stringResource(R.string.login_password_short)) }
                } else null,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                colors = formTextFieldColors(),
                modifier = Modifier.fillMaxWidth(),
            )
            // attempted is set first, so a press with invalid input reveals the errors even though
            // nothing is sent.
            Button(
                onClick = {
                    attempted.value = true
                    if (!nameError && !emailError && !phoneError && !passwordError) {
                        // A blank phone sends null for both the phone and its country. A non-blank
                        // phone can only get here with a country, because phoneError is true when
                        // the country is null.
                        onSave(
                            name.value.trim(),
                            email.value.trim(),
                            phone.value.ifBlank { null },
                            if (phone.value.isBlank()) null else country?.iso,
                            password.value.ifBlank { null },
                        )
                        // Only the password is cleared, right after the hand-off and before the
                        // save result arrives. The name, e-mail and phone stay as typed.
                        password.value = ""
                    }
                },
                enabled = !isSaving,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The button is disabled while isSaving is true, which stops repeat presses from
                // sending duplicate saves until the parent resets isSaving.
                Text(if (isSaving) localized("Saving...") else stringResource(R.string.action_save))
            }
            // The status line shows the latest outcome from the parent, covering avatar, save and
            // delete messages alike.
            statusMessage?.let { Text(localized(it), color = MaterialTheme.colorScheme.onSurfaceVariant) }

            // Opening the panel clears the password entered last time and any old error, so a
            // stale failure is not shown.
            OutlinedButton(
                onClick = {
                    deletePassword.value = ""
                    deleteMessage.value = null
                    showDeleteDialog.value = true
                },
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.profile_delete_account)) }
            if (showDeleteDialog.value) {
                // The confirmation opens in place under the button rather than in a dialog window.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.medium,
                    color = menuCardSurface(),
                    tonalElevation = lowContrastSurfaceElevation,
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(stringResource(R.string.profile_delete_title), style = MaterialTheme.typography.titleMedium)
                        Text(stringResource(R.string.profile_delete_body))
                        TextField(
                            value = deletePassword.value,
                            onValueChange = { deletePassword.value = it },
                            label = { Text(stringResource(R.string.profile_delete_password)) },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            colors = formTextFieldColors(),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The error is set through the callback given to deleteAccountJob and is
                        // shown inside the panel in the error colour.
                        deleteMessage.value?.let { Text(localized(it), color = MaterialTheme.colorScheme.error) }
                        Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Cancel is disabled while a deletion runs. Cancelling leaves
                            // deletePassword as typed until the next opening clears it.
                            TextButton(onClick = { showDeleteDialog.value = false }, enabled = !isDeletingAccount.value) {
                                Text(stringResource(R.string.action_cancel))
                            }
                            TextButton(
                                onClick = {
                                    isDeletingAccount.value = true
                                    deleteMessage.value = null
                                    scope.launch {
                                        // The state objects themselves are handed over. Nothing in
                                        // this function sets isDeletingAccount back to false or
                                        // closes the panel after a request, so both are left to
                                        // deleteAccountJob.
                                        deleteAccountJob(
                                            authToken,
                                            deletePassword,
                                            isDeletingAccount,
                                            { message ->
                                                deleteMessage.value = message
                                                // Each message goes to both the panel and the
                                                // parent's status line.
                                                onStatusUpdate(message)
                                            },
                                            onAccountDeleted,
                                            showDeleteDialog,
                                        )
                                    }
                                },
                                enabled = deletePassword.value.isNotBlank() && !isDeletingAccount.value,
                            ) {
                                // The confirm label switches to the in-progress text for as long
                                // as isDeletingAccount is true.
                                Text(
                                    stringResource(if (isDeletingAccount.value) R.string.profile_deleting else R.string.profile_delete_confirm),
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
