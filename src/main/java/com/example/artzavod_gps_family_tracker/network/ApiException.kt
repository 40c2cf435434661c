/*
 * Error with a message, the HTTP status and optional server-sent code, viewer role and purchase
 * flag.
 */
package com.example.artzavod_gps_family_tracker.network

class ApiException(
    message: String,
    val httpCode: Int? = null,
    val code: String? = null,
    val viewerRole: String? = null,
    val canPurchase: Boolean? = null,
) : IllegalStateException(message)
