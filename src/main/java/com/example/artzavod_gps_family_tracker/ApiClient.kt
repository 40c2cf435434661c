/*
 * The client MainActivity.handleLogout signs out through: the auth API (AuthRepository.logout).
 */
package com.example.artzavod_gps_family_tracker

import com.example.artzavod_gps_family_tracker.auth.AuthRepository

fun apiClient(): AuthRepository = AuthRepository
