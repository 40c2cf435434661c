/*
 * Builds the User-Agent once, on first use, wrapping the system http.agent value or "Android".
 */
package com.example.artzavod_gps_family_tracker.network

object AppUserAgent {
  val value: String by lazy {
    val base = System.getProperty("http.agent") ?: "Android"
    "gps-family-tracker/0.4.1089 ($base)"
  }
}
