/*
 * Holds the HTTP status, size figures and server MD5 from one avatar fetch.
 */
package com.example.artzavod_gps_family_tracker.ui.components

internal data class AvatarMeta(val http: Int?, val len: Long?, val file: Long?, val serverLen: Long?, val serverMd5: String?)
