/*
 * The invite screen of a group: shows the group's invite code, copies it to the clipboard, sends
 * it through the system share sheet, and leads to the join screen for someone who has a code.
 * Its fixed pieces (title, back icon, snackbar, the three button labels) are the lambdas of
 * GroupCodeScreenContent.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.ui.theme.lowContrastSurface
import com.example.artzavod_gps_family_tracker.ui.theme.lowContrastSurfaceElevation
import com.example.artzavod_gps_family_tracker.ui.theme.menuCardSurface

import kotlinx.coroutines.launch

/**
 * [group] is the group being shared; with no group or a blank code the fallback text is shown
 * and copying and sending are disabled. [onJoinClick] opens the join-by-code screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupCodeScreen(
    group: GroupInfo?,
    onBackClick: () -> Unit,
    onJoinClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the host survives recomposition; it only ever shows the copy confirmation.
    val snackbarHostState = remember { SnackbarHostState() }
    // A null group or null code both give an empty string, which makes hasCode false.
    val code = group?.inviteCode.orEmpty()
    val hasCode = code.isNotBlank()
    // The strings are resolved here because stringResource is composable and cannot be called
    // inside the onClick lambdas below.
    val copiedMessage = stringResource(R.string.status_group_code_copied)
    val copiedTitle = stringResource(R.string.status_copied)
    // The code is formatted into the text even when blank, but the share button is disabled then.
    val shareText = stringResource(R.string.group_invite_share_text, code)
    val shareChooser = stringResource(R.string.group_invite_share_chooser)
    val background = MaterialTheme.colorScheme.lowContrastSurface

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = GroupCodeScreenContent.title,
                navigationIcon = {
                    IconButton(onClick = onBackClick, content = GroupCodeScreenContent.backIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = background),
            )
        },
        snackbarHost = {
            SnackbarHost(snackbarHostState, snackbar = GroupCodeScreenContent.snackbar)
        },
        containerColor = background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The group name line is left out when there is no group.
            group?.let {
                Text(
                    text = it.name,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
            Text(
                text = stringResource(R.string.group_invite_body),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                color = menuCardSurface(),
                tonalElevation = lowContrastSurfaceElevation,
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = stringResource(R.string.group_invite_code),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // A real code is shown large at 32sp with 4sp spacing in monospace; the
                    // fallback text uses 18sp and no extra spacing.
                    Text(
                        text = if (hasCode) code else stringResource(R.string.group_code_fallback),
                        fontFamily = FontFamily.Monospace,
                        fontSize = if (hasCode) 32.sp else 18.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = if (hasCode) 4.sp else 0.sp,
                    )
                }
            }
            // Copies first, then shows the confirmation. The snackbar text is one string joining
            // the type, the title and the message with '|'.
            Button(
                onClick = {
                    copyGroupCode(context, code)
                    scope.launch { snackbarHostState.showSnackbar("SUCCESS|$copiedTitle|$copiedMessage") }
                },
                enabled = hasCode,
                modifier = Modifier.fillMaxWidth(),
                content = GroupCodeScreenContent.copyCodeButton,
            )
            // Sharing shows no snackbar; the system chooser is the only feedback.
            OutlinedButton(
                onClick = { shareGroupCode(context, shareText, shareChooser) },
                enabled = hasCode,
                modifier = Modifier.fillMaxWidth(),
                content = GroupCodeScreenContent.sendInviteButton,
            )
            // The join link stays enabled whether or not the group has a code.
            TextButton(onClick = onJoinClick, content = GroupCodeScreenContent.haveCodeLink)
        }
    }
}

/** Puts the code on the clipboard as plain text, labelled as an invite code. */
internal fun copyGroupCode(context: Context, code: String) {
    // The clipboard is fetched through the context's system service and cast to ClipboardManager.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The clip's label is the localized invite-code string, and its content is the raw code.
    clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.group_invite_code), code))
}

/** Opens the system chooser with an ACTION_SEND text intent that carries the invitation. */
internal fun shareGroupCode(context: Context, text: String, chooserTitle: String) {
    // The text/plain type with EXTRA_TEXT lets any app that accepts shared plain text offer
    // itself.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // Wrapping the intent in a chooser shows the app picker, with the given title, on every share
    // instead of reusing a default app.
    val chooser = Intent.createChooser(send, chooserTitle)
    // Started from a non-activity context the chooser needs its own task.
    if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // The chooser is started from the context passed in by the screen.
    context.startActivity(chooser)
}
