/*
 * The bar at the foot of the guest screens (login, forgot password): the language button that opens
 * GuestLanguagePickerScreen, an optional back/continue button, and the update line — a link to the
 * updates screen when a newer release is known, a small spinner while the check runs, else the
 * installed version.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.locale.AppLanguage

@Composable
fun GuestAuthBottomBar(
    onLanguageClick: () -> Unit,
    modifier: Modifier = Modifier,
    showLanguageSwitch: Boolean = false,
    showBackButton: Boolean = false,
    onContinue: () -> Unit = {},
    showBottomLinks: Boolean = true,
    onLanguageChanged: () -> Unit = {},
    isCheckingUpdate: Boolean = false,
    showUpdateHint: Boolean = false,
    onOpenUpdates: () -> Unit = {},
) {
    val context = LocalContext.current
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showLanguageSwitch) {
            val current = AppLanguage.options.firstOrNull { it.tag == AppLanguage.currentTag }
            TextButton(onClick = onLanguageClick) {
                Text(current?.let { "${it.flag} ${it.nativeName}" } ?: stringResource(R.string.language_title))
            }
        }
        if (showBackButton) {
            TextButton(onClick = onContinue) { Text(stringResource(R.string.settings_back)) }
        }
        if (showBottomLinks) {
            when {
                showUpdateHint -> TextButton(onClick = onOpenUpdates) {
                    Text(stringResource(R.string.login_update_app))
                }
                isCheckingUpdate -> CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                else -> Text(
                    stringResource(
                        R.string.login_version_current,
                        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty(),
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
