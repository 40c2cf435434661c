/*
 * Renders app snackbars as a card with a coloured top strip, a type icon, a bold title and a
 * message. AppSnackbar splits the host's message string into a type and body text, picks the title
 * from string resources and passes everything to AppSnackbarCard, along with a dismiss callback
 * bound to the SnackbarData. AppSnackbarCard only draws: it derives the accent colour from the
 * type and never parses text, so the preview can call it directly with plain strings.
 */
package com.example.artzavod_gps_family_tracker.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.locale.localized

/**
 * Snackbar message format: "TYPE|<anything>|message". Anything else is shown as INFO.
 */
@Composable
fun AppSnackbar(data: SnackbarData) {
    val rawMessage = data.visuals.message
    // limit = 3 keeps any further '|' inside the message: "ERROR|x|Fail|retry" yields parts
    // ["ERROR","x","Fail|retry"] and the body "Fail|retry". Fewer than three parts, e.g.
    // "ERROR|Fail", fall to the else branch, and the whole raw string is shown as INFO.
    val (type, message) = rawMessage.split('|', limit = 3)
        .let { parts ->
            if (parts.size == 3) {
                // valueOf is case-sensitive and throws on unknown names, so "error|x|Fail" or
                // "NOTE|x|Fail" becomes INFO with body "Fail". The middle segment is never read.
                val type = runCatching { AppSnackbarType.valueOf(parts[0]) }
                    .getOrElse { AppSnackbarType.INFO }
                type to parts[2]
            } else {
                AppSnackbarType.INFO to rawMessage
            }
        }

    // The title depends only on the parsed type, never on the message text.
    val titleRaw = when (type) {
        AppSnackbarType.SUCCESS -> stringResource(R.string.snackbar_success)
        AppSnackbarType.ERROR   -> stringResource(R.string.snackbar_error)
        AppSnackbarType.WARNING -> stringResource(R.string.snackbar_warning)
        AppSnackbarType.INFO    -> stringResource(R.string.snackbar_info)
    }

    // Keyed on data, so one lambda instance survives recompositions of the same snackbar, and a
    // new one is built for the next snackbar, whose dismiss it must call.
    val onDismiss: () -> Unit = remember(data) {{ data.dismiss() }}

    AppSnackbarCard(
        type    = type,
        title   = titleRaw,
        message = localized(message),
        onDismiss = onDismiss,
    )
}

/**
 * Stateless renderer whose callers supply the final title and message strings. A null onDismiss
 * hides the close button entirely.
 */
@Composable
internal fun AppSnackbarCard(
    type: AppSnackbarType,
    title: String,
    message: String,
    onDismiss: (() -> Unit)? = null,
) {
    // Fixed colours that don't come from MaterialTheme, so the accent stays the same in any colour
    // scheme. The icons reuse them as tints.
    val successColor = Color(0xFF4CAF50)
    val errorColor = Color(0xFFF44336)
    val warningColor = Color(0xFFFFC107)
    val infoColor = Color(0xFF2196F3)

    val accentColor = when (type) {
        AppSnackbarType.SUCCESS -> successColor
        AppSnackbarType.ERROR   -> errorColor
        AppSnackbarType.WARNING -> warningColor
        AppSnackbarType.INFO    -> infoColor
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 4.dp,
        shadowElevation = 4.dp,
    ) {
        Column {
            // Accent strip on top of the card
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .background(accentColor)
            )
            // The leading icon, the text column and the optional close button share this row,
            // centred vertically.
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                when (type) {
                    AppSnackbarType.SUCCESS -> Icon(
                        imageVector = Icons.Default.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier
                            .padding(end = 12.dp)
                            .size(20.dp),
                        tint = successColor,
                    )
                    // ERROR draws its own badge instead of a vector icon. ErrorCircleIcon uses the
                    // same end padding and 20dp size as the other icons, so the text starts at the
                    // same place for every type.
                    AppSnackbarType.ERROR -> ErrorCircleIcon(accentColor)
                    AppSnackbarType.WARNING -> Icon(
                        imageVector = Icons.Default.Warning,
                        contentDescription = null,
                        modifier = Modifier
                            .padding(end = 12.dp)
                            .size(20.dp),
                        tint = warningColor,
                    )
                    AppSnackbarType.INFO -> Icon(
                        imageVector = Icons.Default.Info,
                        contentDescription = null,
                        modifier = Modifier
                            .padding(end = 12.dp)
                            .size(20.dp),
                        tint = infoColor,
                    )
                }

                // weight(1f) gives the text all remaining width, which keeps the close button at
                // the row's end even for short messages.
                Column(modifier = Modifier.weight(1f)) {
                    // A blank title or message is skipped rather than leaving an empty Text line.
                    if (title.isNotBlank()) {
                        Text(
                            text = title,
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
                        )
                    }
                    if (message.isNotBlank()) {
                        Text(
                            text = message,
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // The button is shrunk to 20dp to match the leading icon's size.
                if (onDismiss != null) {
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .size(20.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = null,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A circle filled with the given colour, with a white bold "!" centred in it.
 */
@Composable
private fun ErrorCircleIcon(color: Color) {
    Box(
        modifier = Modifier
            .padding(end = 12.dp)
            .size(20.dp)
            .background(color, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "!",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Stacks all four types with no-op dismiss callbacks, so the close button is visible in each.
 */
@Preview
@Composable
private fun AppSnackbarPreviewAll() {
    MaterialTheme {
        Column {
            AppSnackbarCard(AppSnackbarType.SUCCESS, "Success", "Operation completed", onDismiss = {})
            AppSnackbarCard(AppSnackbarType.ERROR, "Error", "Something went wrong", onDismiss = {})
            AppSnackbarCard(AppSnackbarType.WARNING, "Warning", "Please check the settings", onDismiss = {})
            AppSnackbarCard(AppSnackbarType.INFO, "Info", "Just so you know", onDismiss = {})
        }
    }
}
