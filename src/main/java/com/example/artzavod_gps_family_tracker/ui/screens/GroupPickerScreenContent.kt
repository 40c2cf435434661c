/*
 * Holds fixed composable pieces for picking a group as single lambda instances: labels for adding
 * a group and joining by code, a title, a back-arrow icon and a snackbar renderer. Each value is
 * built once when the object initializes, so every caller gets the same instance. Text is looked
 * up through stringResource only when a lambda runs in composition, so it follows the current
 * locale.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.ui.components.AppSnackbar

object GroupPickerScreenContent {
  internal val addGroupButton:
      @Composable
      (RowScope.() -> Unit) = {
        Text(text = stringResource(id = R.string.map_add_group))
      }

  internal val joinByCodeButton:
      @Composable
      (RowScope.() -> Unit) = {
        Text(text = stringResource(id = R.string.map_join_by_code))
      }

  internal val title: @Composable (() -> Unit) = {->
    Text(text = stringResource(id = R.string.menu_groups))
  }

  internal val backIcon: @Composable (() -> Unit) = {->
    Icon(imageVector = Icons.Default.ArrowBack, contentDescription =
        stringResource(id = R.string.settings_back))
  }

  /**
   * Matches the (SnackbarData) -> Unit shape that a Material 3 SnackbarHost takes, handing each
   * shown message to AppSnackbar.
   */
  internal val snackbar: @Composable ((SnackbarData) -> Unit) = { data:
      SnackbarData ->
    AppSnackbar(data)
  }
}
