/*
 * Returns a help document refreshed from the network (null when the refresh fails), always handing
 * the catalog the application context rather than the given one.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import com.example.artzavod_gps_family_tracker.help.HelpCatalog
import com.example.artzavod_gps_family_tracker.help.HelpDocument

internal suspend fun freshHelpDocument(context: Context): HelpDocument? =
    HelpCatalog.refreshFromNetwork(context.applicationContext)
