/*
 * Which inbox page is shown: List, New, or Detail keyed by a Long id.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

internal sealed class InboxPage {
    data object List : InboxPage()
    data object New : InboxPage()
    data class Detail(val id: Long) : InboxPage()
}
