/*
 * The in-app "update available" prompt: update now, or later (postponed by the caller). A
 * mandatory release has no "later" button and cannot be dismissed.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.locale.AppLanguage
import com.example.artzavod_gps_family_tracker.update.AppRelease

@Composable
fun UpdatePromptDialog(
    release: AppRelease,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
    modifier: Modifier = Modifier,
) {
    AlertDialog(
        onDismissRequest = { if (!release.isMandatory) onLater() },
        modifier = modifier,
        title = UpdatesScreenContent.title,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.updates_new_version_title, release.displayVersion))
                if (release.isMandatory) {
                    Text(stringResource(R.string.updates_required), color = MaterialTheme.colorScheme.error)
                }
                release.notesFor(AppLanguage.currentTag)?.let { Text(it) }
            }
        },
        confirmButton = {
            TextButton(onClick = onUpdate, content = UpdatesScreenContent.updateButtonLabel)
        },
        dismissButton = if (release.isMandatory) {
            null
        } else {
            { TextButton(onClick = onLater, content = UpdatesScreenContent.laterButtonLabel) }
        },
    )
}
