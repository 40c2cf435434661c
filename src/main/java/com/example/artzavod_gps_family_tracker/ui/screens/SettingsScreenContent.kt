/*
 * Holds the settings screen's fixed composable content as shared lambda values: a back-arrow icon,
 * the title text, and four button labels for stopping or starting tracking, opening location
 * settings and turning off battery optimization. Each lambda reads its text from string resources
 * each time it runs, so labels follow the current locale.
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

object SettingsScreenContent {
  val backIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.ArrowBack,
      contentDescription = stringResource(R.string.settings_back)
    )
  }

  val title: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.settings_title))
  }

  /**
   * The RowScope receiver matches the content slot that Material3 buttons take, so these labels
   * can be passed straight in as button content.
   */
  val stopTrackingLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.settings_stop_tracking))
  }

  val startTrackingLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.settings_start_tracking))
  }

  val openLocationSettingsLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.settings_open_location_settings))
  }

  val disableBatteryOptimizationLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.settings_disable_battery_optimization))
  }
}
