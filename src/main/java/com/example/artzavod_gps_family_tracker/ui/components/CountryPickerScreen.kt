/*
 * Full-screen country list for the phone field (PhoneCountries.all, sorted by name) with a search
 * box that matches the name, the ISO code or the dialing prefix; the chosen country is ticked.
 */
package com.example.artzavod_gps_family_tracker.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.ui.util.PhoneCountries
import com.example.artzavod_gps_family_tracker.ui.util.PhoneCountry

/**
 * The screen does not close itself. A tap only reports the country through onSelect, so the caller
 * decides whether to leave. The system back gesture and the arrow both call onBack.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CountryPickerScreen(
    selected: PhoneCountry?,
    onSelect: (PhoneCountry) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember keeps the query across recompositions but drops it when the screen leaves the
    // composition, so a reopened picker starts with an empty search.
    var query by remember { mutableStateOf("") }
    // While this screen is composed, BackHandler takes the system back press. That closes the
    // picker rather than whatever screen lies underneath.
    BackHandler(onBack = onBack)
    // Only the filter uses the trimmed text; the search box keeps showing exactly what was typed.
    val q = query.trim()
    // The filter is recomputed on every recomposition and keeps the order of PhoneCountries.all.
    // The name matches as a substring, the ISO code only as a whole, and the prefix as a substring
    // after one leading "+" is dropped. For example, "+44" becomes "44" and matches a prefix of
    // "+44". A query of just "+" becomes "", which every prefix contains, so all countries stay
    // listed.
    val countries = PhoneCountries.all.filter {
        q.isEmpty() || it.name.contains(q, ignoreCase = true) || it.iso.equals(q, ignoreCase = true) ||
            it.prefix.contains(q.removePrefix("+"))
    }
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.field_phone_country)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.settings_back))
                    }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.padding(padding)) {
            TextField(
                value = query,
                onValueChange = { query = it },
                singleLine = true,
                label = { Text(stringResource(R.string.phone_country_search)) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            )
            LazyColumn {
                // Keying rows by iso requires unique ISO codes, because LazyColumn rejects
                // duplicate keys. The tick also compares iso, so it shows even when selected is a
                // different object for the same country.
                items(countries, key = { it.iso }) { country ->
                    ListItem(
                        headlineContent = { Text("${country.flag} ${country.name}") },
                        supportingContent = { Text(country.prefix) },
                        trailingContent = {
                            if (country.iso == selected?.iso) Icon(Icons.Filled.Check, contentDescription = null)
                        },
                        modifier = Modifier.clickable { onSelect(country) },
                    )
                }
            }
        }
    }
}
