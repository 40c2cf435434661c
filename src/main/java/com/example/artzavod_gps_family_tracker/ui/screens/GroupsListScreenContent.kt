/*
 * Keeps reusable composable lambdas for a list of groups: an add-group button label, a title, a
 * back-arrow icon and a hint for when there is nothing to list. Each is created once when the
 * object initializes and reads its string resource only when composed.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.artzavod_gps_family_tracker.R

object GroupsListScreenContent {
  internal val addGroupButton:
      @Composable
      (RowScope.() -> Unit) = {
        Text(text = stringResource(id = R.string.map_add_group))
      }

  internal val title: @Composable (() -> Unit) = {->
    Text(text = stringResource(id = R.string.menu_groups))
  }

  /**
   * contentDescription gives screen readers the back label, since the icon itself carries no text.
   */
  internal val backIcon: @Composable (() -> Unit) = {->
    Icon(imageVector = Icons.Default.ArrowBack, contentDescription =
        stringResource(id = R.string.settings_back))
  }

  /**
   * Shown as secondary text: bodyMedium type in the theme's onSurfaceVariant color, padded 16dp on
   * every side so it keeps clear of the surrounding edges.
   */
  internal val emptyHint: @Composable (() -> Unit) = {->
    Text(
      text = stringResource(id = R.string.group_empty_hint),
      style = MaterialTheme.typography.bodyMedium,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      modifier = Modifier.padding(16.dp),
    )
  }
}
