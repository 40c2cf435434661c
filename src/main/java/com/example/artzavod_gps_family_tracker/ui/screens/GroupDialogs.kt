package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.ui.util.GroupCodeVisualTransformation

/**
 * Lists the caller's groups and turns each choice into a callback, so selecting, creating and
 * joining are all handled outside this dialog; picking a row reports the group's numeric id and
 * does not close the dialog itself.
 */
@Composable
fun GroupPickerDialog(
    groups: List<GroupInfo>,
    selectedGroup: String?,
    onSelectGroup: (Long) -> Unit,
    onCreateClick: () -> Unit,
    onJoinClick: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Dismissing from outside the dialog and pressing the confirm button both call onDismiss, so
    // the confirm button only closes the picker.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = onDismiss) { Text(stringResource(id = R.string.action_close)) } },
        title = { Text(stringResource(id = R.string.map_select_group)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // With an empty list a notice is shown in place of rows, but the create and join
                // buttons below are still shown, so a user with no groups can still get one.
                if (groups.isEmpty()) {
                    Text(
                        text = stringResource(id = R.string.groups_none),
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    // Each group becomes a full-width clickable surface, so a tap anywhere on the
                    // row selects that group's id.
                    groups.forEach { group ->
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onSelectGroup(group.id) },
                            shape = MaterialTheme.shapes.small,
                            color = MaterialTheme.colorScheme.surfaceVariant,
                            tonalElevation = 1.dp
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Shows the name followed by the member count, for example a group
                                // named Home with three members reads "Home (3)".
                                Text(
                                    text = "${group.name} (${group.memberCount})",
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                // The weighted spacer takes all leftover width, which pushes the
                                // arrow icon to the row's right edge whatever the name's length.
                                Spacer(modifier = Modifier.weight(1f))
                                Icon(
                                    imageVector = Icons.Default.KeyboardArrowRight,
                                    contentDescription = stringResource(id = R.string.map_select_group)
                                )
                            }
                        }
                    }
                }
                // Both buttons have equal weight, so they split the row's width evenly after the
                // 8dp gap.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Button(onClick = onCreateClick, modifier = Modifier.weight(1f)) {
                        Text(stringResource(id = R.string.map_add_group))
                    }
                    Button(onClick = onJoinClick, modifier = Modifier.weight(1f)) {
                        Text(stringResource(id = R.string.map_join_by_code))
                    }
                }
            }
        },
        shape = MaterialTheme.shapes.small
    )
}

/**
 * The name text is hoisted: the caller owns groupNameInput and must feed each change from
 * onGroupNameChange back in, while the dialog only checks it and calls onCreate with the trimmed
 * name.
 */
@Composable
fun CreateGroupDialog(
    groupNameInput: String,
    onGroupNameChange: (String) -> Unit,
    groups: List<GroupInfo>,
    isCreating: Boolean,
    extra: String?,
    onCreate: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // These three flags are remembered across recompositions while the dialog stays shown and
    // start over as false when it is shown again.
    var touched by remember { mutableStateOf(false) }
    var blurred by remember { mutableStateOf(false) }
    var submitAttempted by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                val trimmedName = groupNameInput.trim()
                val nameTaken = groups.any { it.name.equals(trimmedName, ignoreCase = true) }
                Button(
                    onClick = {
                        submitAttempted = true
                        if (trimmedName.isNotBlank() && !isCreating && !nameTaken) {
                            // The onClick check repeats the enabled condition, so a press can only
                            // create when the trimmed name is not blank, no creation is running,
                            // and no existing group has that name ignoring case; an input "  home
                            // " with a group called "Home" is trimmed to "home", matches, and
                            // keeps the button disabled.
                            onCreate(trimmedName)
                        }
                    },
                    enabled = trimmedName.isNotBlank() && !isCreating && !nameTaken
                ) { }
            },
            dismissButton = { Button(onClick = onDismiss) { } },
            title = { },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextField(
                        value = groupNameInput,
                        onValueChange = onGroupNameChange,
                        modifier = Modifier
                            .onFocusChanged {
                                // The first focus sets touched; a later loss of focus sets blurred
                                // only after touched is true, so the unfocused state reported
                                // before the field is ever focused changes nothing.
                                if (it.isFocused) touched = true else if (touched) blurred = true
                            },
                        label = { },
                        singleLine = true
                    )
                    // This trimmed value is worked out again from the same input as the confirm
                    // button's copy, so the messages and the button's enabled state always agree.
                    val trimmedName = groupNameInput.trim()
                    // Errors appear only once the field was focused and then left, or a submit was tried
                    if (blurred || submitAttempted) {
                        // A submit attempt alone shows no message unless the field has been
                        // focused at least once.
                        if (touched) {
                            // An empty or whitespace-only name is checked first, so the duplicate
                            // message appears only for a non-blank name.
                            if (trimmedName.isBlank()) {
                                Text(
                                    text = stringResource(id = R.string.group_name_required),
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            } else if (groups.any { it.name.equals(trimmedName, ignoreCase = true) }) {
                                // The duplicate test ignores case, like the one that disables the
                                // confirm button.
                                Text(
                                    text = stringResource(id = R.string.group_already_exists),
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }
            },
            shape = MaterialTheme.shapes.small
        )
    }
}

/**
 * Like the create dialog, the code text is owned by the caller through joinCodeInput and
 * onJoinCodeChange, and onJoin receives the cleaned code.
 */
@Composable
fun JoinGroupDialog(
    joinCodeInput: String,
    onJoinCodeChange: (String) -> Unit,
    isJoining: Boolean,
    extra: String?,
    onJoin: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    Box(contentAlignment = Alignment.TopStart) {
        // The button's enabled state looks at the raw input, while the click looks at the cleaned
        // code: an input of "--" enables the button, but it cleans to an empty string, so onJoin
        // is not called.
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                Button(
                    onClick = {
                        // Keep only letters and digits, upper-cased, at most 6 characters
                        val formatted = joinCodeInput
                            .filter { it.isLetterOrDigit() }
                            .uppercase()
                            .take(6)
                        if (formatted.isNotBlank() && !isJoining) onJoin(formatted)
                    },
                    enabled = joinCodeInput.isNotBlank() && !isJoining
                ) { }
            },
            dismissButton = { Button(onClick = onDismiss) { } },
            title = { },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The visual transformation changes only how the code is drawn, so
                    // joinCodeInput keeps whatever was typed and the cleaning is done on click;
                    // for example "ab-12 cd3" becomes "AB12CD" once the dash and space are
                    // dropped, the letters upper-cased and the text cut to six characters.
                    TextField(
                        value = joinCodeInput,
                        onValueChange = onJoinCodeChange,
                        textStyle = TextStyle(fontFamily = FontFamily.Monospace),
                        label = { },
                        visualTransformation = GroupCodeVisualTransformation(),
                        singleLine = true
                    )
                }
            },
            shape = MaterialTheme.shapes.small
        )
    }
}
