/*
 * Builds flag emoji from two-letter ISO codes and trims phone input to a national digit count.
 */
package com.example.artzavod_gps_family_tracker.ui.util

fun isoToFlagEmoji(iso: String): String {
    if (iso.length != 2) return ""
    val upper = iso.uppercase()
    // Regional indicator letters start at U+1F1E6, and "R" adds 17.
    val first = 0x1F1E6 + (upper.codePointAt(0) - 'A'.code)
    val second = 0x1F1E6 + (upper.codePointAt(1) - 'A'.code)
    return String(Character.toChars(first)) + String(Character.toChars(second))
}

/**
 * For Russia, "+7 (912) 345-67-89" gives "9123456789": digits beyond the national length that
 * start with the country's dialing prefix have it dropped.
 */
fun normalizeNationalPhone(input: String, country: PhoneCountry): String =
    input.filter { it.isDigit() }.let { digits ->
        val code = country.prefix.filter { it.isDigit() }
        if (digits.length > country.nationalLength && digits.startsWith(code)) digits.drop(code.length) else digits
    }.take(country.nationalLength)
