/*
 * Bundles a backend check result: whether the server is reachable, whether the token is valid, and
 * an optional message; being private, it is usable only inside this file.
 */
package com.example.artzavod_gps_family_tracker

internal data class BackendCheckResult(
    val available: Boolean, // Определяет доступность сервера
    val tokenValid: Boolean, // Определяет валидность токена
    val message: String? = null // Сообщение для текущего результата
)
