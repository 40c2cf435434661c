/*
 * Keeps four parameterless composable lambdas as single object properties, so every caller gets
 * the same instance. Each one looks up its text in string resources only when it is composed, so
 * the text follows the current locale.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.artzavod_gps_family_tracker.R

/**
 * Caches the updates screens' composable lambdas that have no parameters and no captures.
 */
object UpdatesScreenContent {
  /**
   * The content description lets accessibility services announce the arrow icon.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.ArrowBack,
      contentDescription = stringResource(R.string.settings_back)
    )
  }

  /**
   * The RowScope receiver suits slots that lay out their content in a row, such as button content.
   */
  internal val laterButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.action_later)
    )
  }

  internal val updateButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.action_update)
    )
  }

  /**
   * Takes no receiver, unlike the two row-scoped labels above.
   */
  internal val title: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.menu_updates)
    )
  }
}
