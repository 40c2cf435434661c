package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.ui.components.AppSnackbar

// Внутренние объекты для генерации лямбд Compose
internal object GroupCodeScreenContent {

    // ── topBar title ──────────────────────────────────────────────────────
    val title: @Composable () -> Unit = {
        Text(stringResource(R.string.group_invite_title))
    }

// ── navigationIcon ────────────────────────────────────────────────────
    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.ArrowBack,
            contentDescription = stringResource(R.string.settings_back)
        )
    }

// ── SnackbarHost ──────────────────────────────────────────────────────
    val snackbar: @Composable (SnackbarData) -> Unit = { data -> AppSnackbar(data) }

// ── кнопка копирования кода ──────────────────────────────────────────
    val copyCodeButton: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.padding(end = 8.dp)
        )
        Text(stringResource(R.string.group_invite_copy))
    }

// ── кнопка отправки приглашения ──────────────────────────────────────
    val sendInviteButton: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Share,
            contentDescription = null,
            modifier = Modifier.padding(end = 8.dp)
        )
        Text(stringResource(R.string.group_invite_send))
    }

// ── ссылка «уже есть код» ────────────────────────────────────────────
    val haveCodeLink: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.group_invite_have_code),
            style = MaterialTheme.typography.bodyMedium.copy(
                textDecoration = TextDecoration.Underline
            )
        )
    }
}
