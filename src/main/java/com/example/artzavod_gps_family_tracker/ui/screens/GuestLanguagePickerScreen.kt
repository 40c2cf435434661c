/*
 * Full-screen language list for signed-out users (AppLanguage.options). A choice is saved with
 * AppLanguage.save and the activity is recreated, so every screen is built again in the new
 * language; the guest draft brings the form back. Choosing the current language, or back, just
 * closes the list.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.example.artzavod_gps_family_tracker.locale.AppLanguage
import com.example.artzavod_gps_family_tracker.ui.util.findActivity

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GuestLanguagePickerScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    BackHandler(onBack = onBack)
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = GuestLanguagePickerScreenContent.title,
                navigationIcon = {
                    IconButton(onClick = onBack, content = GuestLanguagePickerScreenContent.backIcon)
                },
            )
        },
    ) { padding ->
        LazyColumn(modifier = Modifier.padding(padding)) {
            items(AppLanguage.options) { option ->
                val selected = option.tag == AppLanguage.currentTag
                ListItem(
                    headlineContent = { Text("${option.flag} ${option.nativeName}") },
                    supportingContent = { Text(option.englishName) },
                    trailingContent = { if (selected) Icon(Icons.Filled.Check, contentDescription = null) },
                    modifier = Modifier.clickable {
                        if (selected) {
                            onBack()
                        } else {
                            AppLanguage.save(context, option.tag)
                            context.findActivity()?.recreate() ?: onBack()
                        }
                    },
                )
            }
        }
    }
}
