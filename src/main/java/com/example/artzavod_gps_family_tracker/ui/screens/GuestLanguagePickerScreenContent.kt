/*
 * Supplies a language title and a back-arrow icon as composable lambdas, each created once and
 * resolving its localized string when composed.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.artzavod_gps_family_tracker.R

object GuestLanguagePickerScreenContent {
  internal val title: @Composable (() -> Unit) = {->
    Text(text = stringResource(id = R.string.language_title))
  }

  internal val backIcon: @Composable (() -> Unit) = {->
    Icon(imageVector = Icons.Default.ArrowBack, contentDescription =
        stringResource(id = R.string.settings_back))
  }
}
