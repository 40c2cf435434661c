/*
 * The four kinds of message an app snackbar can show.
 */
package com.example.artzavod_gps_family_tracker.ui.components

enum class AppSnackbarType { SUCCESS, ERROR, WARNING, INFO }
