/*
 * Renders a form for naming a new group, checks the name against the supplied groups, and hands
 * creation to the caller through onCreate. The screen keeps only local form state: the typed text
 * and three flags that decide when a validation error may appear. The caller drives progress
 * through isCreating, which disables the field and shows a spinner, and through statusMessage,
 * whose "created" wording resets the form. Every recomposition recomputes the validation from the
 * trimmed name.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.ui.theme.FormErrorRed
import com.example.artzavod_gps_family_tracker.ui.theme.formTextFieldColors
import com.example.artzavod_gps_family_tracker.ui.theme.lowContrastSurface

/**
 * The duplicate check sees only the groups list passed in, and onCreate always receives the
 * trimmed text, never the raw input.
 */
@Composable
fun CreateGroupScreen(
    groups: List<GroupInfo>,
    isCreating: Boolean,
    statusMessage: String?,
    onBackClick: () -> Unit,
    onCreate: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    var groupName by remember { mutableStateOf("") }
    // Show validation errors (e.g. duplicate name) only after the user has
    // interacted with the field.
    var groupNameHadFocus by remember { mutableStateOf(false) }
    // Set only when focus leaves a field that was focused before, so no error appears while the
    // user is still typing for the first time.
    var groupNameTouched by remember { mutableStateOf(false) }
    // Pressing "Create" also reveals the validation error, provided the field
    // has been focused at least once.
    var attemptCreate by remember { mutableStateOf(false) }

    // The effect is keyed on statusMessage, so the reset runs only when the message changes; an
    // identical message arriving again does not clear the form a second time. The match is a
    // case-insensitive substring, so "Group Created" qualifies.
    LaunchedEffect(statusMessage) {
        if (statusMessage?.contains("created", ignoreCase = true) == true) {
            groupName = ""
            groupNameHadFocus = false
            groupNameTouched = false
            attemptCreate = false
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.group_add_title)) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.settings_back)
                        )
                    }
                }
            )
        },
        containerColor = MaterialTheme.colorScheme.lowContrastSurface
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            val trimmedName = groupName.trim()
            // Equivalent to (touched || attemptCreate) && hadFocus. Pressing Create without ever
            // focusing the field leaves hadFocus false, so no error is shown.
            val showValidationError = !(!groupNameTouched && !attemptCreate) &&
                groupNameHadFocus
            // While the status text contains "created", every error is suppressed, whatever the
            // field or flags hold.
            val isCreated = statusMessage?.contains("created", ignoreCase = true) == true
            // Only the input is trimmed, not the stored names. The match ignores case, so " family
            // " matches an existing "Family".
            val nameExists = groups.any { it.name.equals(trimmedName, ignoreCase = true) }
            val nameError = when {
                isCreated -> false
                showValidationError && trimmedName.isBlank() -> true
                showValidationError && nameExists -> true
                else -> false
            }

            TextField(
                value = groupName,
                onValueChange = { groupName = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { focusState ->
                        if (focusState.isFocused) {
                            // A focus event records the first real focus; later blurs rely on this
                            // flag.
                            groupNameHadFocus = true
                        } else if (groupNameHadFocus) {
                            // An unfocused callback that arrives before any focus fails the
                            // hadFocus check, so touched needs a real focus followed by a blur.
                            groupNameTouched = true
                        }
                    },
                enabled = !isCreating,
                label = { Text(stringResource(R.string.group_new_name)) },
                isError = nameError,
                singleLine = true,
                colors = formTextFieldColors()
            )

            if (nameError) {
                Text(
                    text = when {
                        // Blank is tested before duplicate, so an empty field always shows the
                        // required message.
                        trimmedName.isBlank() -> stringResource(R.string.group_name_required)
                        nameExists -> stringResource(R.string.group_already_exists)
                        else -> ""
                    },
                    color = FormErrorRed,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // The button uses the same rules as the error but applies them even when no error is
            // visible yet. A duplicate name can therefore disable the button with no message
            // shown.
            val isCreateEnabled = trimmedName.isNotBlank() && !isCreating && !nameExists
            Button(
                onClick = {
                    attemptCreate = true
                    if (isCreateEnabled) onCreate(trimmedName)
                },
                modifier = Modifier.align(Alignment.CenterHorizontally),
                enabled = isCreateEnabled
            ) {
                // While creating, a small spinner and the progress label replace the normal text,
                // and the button stays disabled.
                if (isCreating) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .padding(end = 8.dp)
                            .size(16.dp),
                        strokeWidth = 2.dp
                    )
                    Text(stringResource(R.string.group_creating))
                } else {
                    Text(stringResource(R.string.action_create))
                }
            }
        }
    }
}
