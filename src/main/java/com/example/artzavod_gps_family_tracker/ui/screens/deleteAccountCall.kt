/*
 * Passes the auth token and the current delete-password text to ProfileRepository's account
 * deletion, returning its Result.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.runtime.MutableState

import com.example.artzavod_gps_family_tracker.profile.ProfileRepository

import kotlin.Result

internal suspend fun deleteAccountCall(authToken: String, deletePassword: MutableState<String>): Result<Unit> =
    ProfileRepository.deleteAccount(authToken, deletePassword.value)
