/*
 * Holds a fixed table of countries for phone entry, each with an ISO code, dialing prefix, display
 * name and national digit count. It exposes the table sorted by name and looks entries up by ISO
 * code. The table is built once, when the object is first used. Callers only see the sorted list,
 * so the declaration order of the base table never reaches the UI. Lookup goes by ISO code rather
 * than prefix because prefixes are shared: +7 by Russia and Kazakhstan, +1 by the United States
 * and Canada.
 */
package com.example.artzavod_gps_family_tracker.ui.util

/**
 * A singleton whose two lists are built together on first access; no code here changes them
 * afterwards.
 */
object PhoneCountries {
    /**
     * Private source table in no particular display order. nationalLength is the digit cap that
     * normalizeNationalPhone applies to the number after the prefix: Russia keeps at most 10
     * digits and Armenia 8. Every iso here is two letters and unique, which isoToFlagEmoji and
     * find depend on.
     */
    private val baseCountries: List<PhoneCountry> = listOf(
        PhoneCountry(iso = "RU", prefix = "+7", name = "Russia", nationalLength = 10),
        PhoneCountry(iso = "KZ", prefix = "+7", name = "Kazakhstan", nationalLength = 10),
        PhoneCountry(iso = "BY", prefix = "+375", name = "Belarus", nationalLength = 9),
        PhoneCountry(iso = "UA", prefix = "+380", name = "Ukraine", nationalLength = 9),
        PhoneCountry(iso = "UZ", prefix = "+998", name = "Uzbekistan", nationalLength = 9),
        PhoneCountry(iso = "AM", prefix = "+374", name = "Armenia", nationalLength = 8),
        PhoneCountry(iso = "AZ", prefix = "+994", name = "Azerbaijan", nationalLength = 9),
        PhoneCountry(iso = "GE", prefix = "+995", name = "Georgia", nationalLength = 9),
        PhoneCountry(iso = "MD", prefix = "+373", name = "Moldova", nationalLength = 8),
        PhoneCountry(iso = "KG", prefix = "+996", name = "Kyrgyzstan", nationalLength = 9),
        PhoneCountry(iso = "TJ", prefix = "+992", name = "Tajikistan", nationalLength = 9),
        PhoneCountry(iso = "TM", prefix = "+993", name = "Turkmenistan", nationalLength = 8),
        PhoneCountry(iso = "US", prefix = "+1", name = "United States", nationalLength = 10),
        PhoneCountry(iso = "CA", prefix = "+1", name = "Canada", nationalLength = 10),
        PhoneCountry(iso = "GB", prefix = "+44", name = "United Kingdom", nationalLength = 10),
        PhoneCountry(iso = "DE", prefix = "+49", name = "Germany", nationalLength = 11),
        PhoneCountry(iso = "FR", prefix = "+33", name = "France", nationalLength = 9),
        PhoneCountry(iso = "ES", prefix = "+34", name = "Spain", nationalLength = 9),
        PhoneCountry(iso = "IT", prefix = "+39", name = "Italy", nationalLength = 10),
        PhoneCountry(iso = "PL", prefix = "+48", name = "Poland", nationalLength = 9),
        PhoneCountry(iso = "TR", prefix = "+90", name = "Turkey", nationalLength = 10),
        PhoneCountry(iso = "AE", prefix = "+971", name = "United Arab Emirates", nationalLength = 9),
        PhoneCountry(iso = "SA", prefix = "+966", name = "Saudi Arabia", nationalLength = 9),
        PhoneCountry(iso = "IL", prefix = "+972", name = "Israel", nationalLength = 9),
        PhoneCountry(iso = "IN", prefix = "+91", name = "India", nationalLength = 10),
        PhoneCountry(iso = "CN", prefix = "+86", name = "China", nationalLength = 11),
        PhoneCountry(iso = "JP", prefix = "+81", name = "Japan", nationalLength = 10),
        PhoneCountry(iso = "KR", prefix = "+82", name = "South Korea", nationalLength = 10),
        PhoneCountry(iso = "ID", prefix = "+62", name = "Indonesia", nationalLength = 11),
        PhoneCountry(iso = "BR", prefix = "+55", name = "Brazil", nationalLength = 11),
        PhoneCountry(iso = "MX", prefix = "+52", name = "Mexico", nationalLength = 10),
        PhoneCountry(iso = "AR", prefix = "+54", name = "Argentina", nationalLength = 10),
        PhoneCountry(iso = "AU", prefix = "+61", name = "Australia", nationalLength = 9),
        PhoneCountry(iso = "NZ", prefix = "+64", name = "New Zealand", nationalLength = 9),
        PhoneCountry(iso = "ZA", prefix = "+27", name = "South Africa", nationalLength = 9),
        PhoneCountry(iso = "EG", prefix = "+20", name = "Egypt", nationalLength = 10),
        PhoneCountry(iso = "NG", prefix = "+234", name = "Nigeria", nationalLength = 10),
        PhoneCountry(iso = "PT", prefix = "+351", name = "Portugal", nationalLength = 9),
        PhoneCountry(iso = "NL", prefix = "+31", name = "Netherlands", nationalLength = 9),
        PhoneCountry(iso = "BE", prefix = "+32", name = "Belgium", nationalLength = 9),
        PhoneCountry(iso = "CH", prefix = "+41", name = "Switzerland", nationalLength = 9),
        PhoneCountry(iso = "AT", prefix = "+43", name = "Austria", nationalLength = 10),
        PhoneCountry(iso = "SE", prefix = "+46", name = "Sweden", nationalLength = 9),
        PhoneCountry(iso = "NO", prefix = "+47", name = "Norway", nationalLength = 8),
        PhoneCountry(iso = "FI", prefix = "+358", name = "Finland", nationalLength = 9),
        PhoneCountry(iso = "CZ", prefix = "+420", name = "Czechia", nationalLength = 9),
        PhoneCountry(iso = "RO", prefix = "+40", name = "Romania", nationalLength = 9),
        PhoneCountry(iso = "HU", prefix = "+36", name = "Hungary", nationalLength = 9),
        PhoneCountry(iso = "GR", prefix = "+30", name = "Greece", nationalLength = 10),
        PhoneCountry(iso = "IE", prefix = "+353", name = "Ireland", nationalLength = 9),
        PhoneCountry(iso = "SG", prefix = "+65", name = "Singapore", nationalLength = 8),
        PhoneCountry(iso = "MY", prefix = "+60", name = "Malaysia", nationalLength = 9),
        PhoneCountry(iso = "TH", prefix = "+66", name = "Thailand", nationalLength = 9),
        PhoneCountry(iso = "VN", prefix = "+84", name = "Vietnam", nationalLength = 9),
        PhoneCountry(iso = "PH", prefix = "+63", name = "Philippines", nationalLength = 10),
    )

    /**
     * Sorting on the lowercased name makes the order case-insensitive. sortedBy is stable, so
     * equal keys would keep table order. Pairs that share a prefix end up apart: Canada sits near
     * the start and the United States near the end.
     */
    val all: List<PhoneCountry> = baseCountries.sortedBy { it.name.lowercase() }

    /**
     * Matching ignores case and surrounding whitespace, so " ru " finds Russia. A null or blank
     * code matches nothing, because every stored iso has two letters. An unknown code also yields
     * null, so callers must pick their own default country. Because the codes are unique,
     * searching the sorted list gives the same entry as searching the base table.
     */
    fun find(iso: String?): PhoneCountry? = all.firstOrNull { it.iso.equals(iso?.trim().orEmpty(), true) }
}
