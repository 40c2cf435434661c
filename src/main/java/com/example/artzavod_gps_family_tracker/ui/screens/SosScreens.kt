/*
 * The SOS screens. SosButton starts an SOS (the caller runs startSos, which asks for a group
 * first). SosCountdownScreen covers the map while the ten-second countdown runs and while the
 * alert is being sent: send now skips the rest of the countdown, cancel stops both. SosAlertScreen
 * shows an SOS received from a family member: stop silences the siren, and a tap on the alert
 * opens the sender on the map. The button labels are the shared lambdas in
 * SosScreensContent.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.push.SosAlerts
import com.example.artzavod_gps_family_tracker.ui.theme.FormErrorRed

/** Round red button that starts an SOS; sos_hint is its description. */
@Composable
fun SosButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val hint = stringResource(R.string.sos_hint)
    Button(
        onClick = onClick,
        modifier = modifier
            .size(64.dp)
            .semantics { contentDescription = hint },
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(containerColor = FormErrorRed, contentColor = Color.White),
        contentPadding = PaddingValues(0.dp),
    ) {
        Text("SOS", fontWeight = FontWeight.Bold)
    }
}

/**
 * Shown while the countdown runs (seconds left in [seconds]) or, with [sending], while the alert is
 * on its way; send now is offered only during the countdown.
 */
@Composable
fun SosCountdownScreen(
    seconds: Int,
    sending: Boolean,
    onSendNow: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("SOS", color = FormErrorRed, fontSize = 40.sp, fontWeight = FontWeight.Bold)
            Box(
                modifier = Modifier.size(160.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (sending) {
                    CircularProgressIndicator(color = FormErrorRed, modifier = Modifier.size(96.dp))
                } else {
                    Text(
                        text = seconds.toString(),
                        color = FormErrorRed,
                        fontSize = 96.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Text(
                text = stringResource(if (sending) R.string.sos_sending else R.string.sos_hint),
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )
            if (!sending) {
                Button(
                    onClick = onSendNow,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = FormErrorRed, contentColor = Color.White),
                    content = SosScreensContent.sendNowLabel,
                )
            }
            OutlinedButton(
                onClick = onCancel,
                modifier = Modifier.fillMaxWidth(),
                content = SosScreensContent.cancelLabel,
            )
        }
    }
}

/**
 * An SOS received from [incoming]'s sender. A tap on the alert calls [onOpen]; stop, offered while
 * the siren [playing], calls [onStop].
 */
@Composable
fun SosAlertScreen(
    incoming: SosAlerts.Incoming,
    playing: Boolean,
    onOpen: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val text = if (incoming.fromName.isBlank()) {
        stringResource(R.string.sos_alert)
    } else {
        stringResource(R.string.sos_alert_named, incoming.fromName)
    }
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(16.dp),
        shape = RoundedCornerShape(16.dp),
        color = FormErrorRed,
        contentColor = Color.White,
        shadowElevation = 8.dp,
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = onOpen),
            ) {
                Text("SOS", fontWeight = FontWeight.Bold, fontSize = 20.sp)
                Text(text, style = MaterialTheme.typography.bodyLarge)
            }
            if (playing) {
                Button(
                    onClick = onStop,
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = FormErrorRed),
                    content = SosScreensContent.stopLabel,
                )
            }
        }
    }
}
