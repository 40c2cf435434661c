/*
 * Holds the SOS screens' fixed button labels (send now, cancel and stop) as shared composable
 * lambdas. Each has a RowScope receiver, the content slot type Material3 buttons take.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

import com.example.artzavod_gps_family_tracker.R

object SosScreensContent {
  val sendNowLabel: @Composable RowScope.() -> Unit = @Composable {
    // Centering only shows when the label wraps or is narrower than its Text.
    Text(
      text = stringResource(R.string.sos_send_now),
      textAlign = TextAlign.Center
    )
  }

  val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.action_cancel))
  }

  val stopLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.sos_stop))
  }
}
