/*
 * Phone entry for registration: a button with the chosen country's flag and prefix (it opens the
 * country picker) beside a digits-only field capped at the country's national length, with an
 * optional error text below.
 */
package com.example.artzavod_gps_family_tracker.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.ui.theme.formTextFieldColors
import com.example.artzavod_gps_family_tracker.ui.util.PhoneCountry
import com.example.artzavod_gps_family_tracker.ui.util.normalizeNationalPhone

/**
 * The field is stateless: the caller owns phone and country, receives every edit through
 * onPhoneChange and passes the result back in. isError (the field's error styling) and errorText
 * (the line below) are independent, so passing only errorText leaves the field itself unstyled.
 */
@Composable
fun CountryPhoneField(
    country: PhoneCountry?,
    phone: String,
    onPhoneChange: (String) -> Unit,
    onPickCountry: () -> Unit,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
    errorText: String? = null,
) {
    Column(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onPickCountry) {
                // With no country chosen, the button shows the generic country label instead of a
                // flag and prefix.
                Text(country?.let { "${it.flag} ${it.prefix}" } ?: stringResource(R.string.field_phone_country))
            }
            // Each edit is cleaned before it reaches the caller. With a country,
            // normalizeNationalPhone decides what to keep. Without one, only digits survive, so
            // typing "+7 (900)" sends "7900". The dialing prefix never becomes part of the value;
            // it appears only on the button.
            TextField(
                value = phone,
                onValueChange = { value ->
                    onPhoneChange(country?.let { normalizeNationalPhone(value, it) } ?: value.filter { it.isDigit() })
                },
                singleLine = true,
                isError = isError,
                label = { Text(stringResource(R.string.field_phone)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                colors = formTextFieldColors(),
            )
        }
        // The error line is added only when errorText is non-null; an empty string still adds an
        // empty row.
        errorText?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}
