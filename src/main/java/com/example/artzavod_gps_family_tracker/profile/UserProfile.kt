/*
 * Holds an immutable user record filled by ProfileRepository.parseUser; optional fields are null
 * when absent.
 */
package com.example.artzavod_gps_family_tracker.profile

data class UserProfile(
    val id: Long,
    val name: String,
    val email: String,
    val phone: String?,
    val phoneCountry: String?,
    val avatarUrl: String?,
    val appLanguage: String? = null,
    val preferredCurrency: String? = null
)
