/*
 * The app's Material3 theme: a light or dark scheme following the system setting, plus the
 * text-field colours the guest and group forms share.
 */
package com.example.artzavod_gps_family_tracker.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
    primary = Color(0xFF1E88E5),
    secondary = Color(0xFF018786),
    error = FormErrorRed
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF90CAF9),
    secondary = Color(0xFF03DAC5)
)

@Composable
fun ArtzavodgpsfamilytrackerTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content
    )
}

@Composable
fun formTextFieldColors(): TextFieldColors = TextFieldDefaults.colors(
    errorIndicatorColor = FormErrorRed,
    errorLabelColor = FormErrorRed,
    errorSupportingTextColor = FormErrorRed
)
