/*
 * Lists the stages shown during an app update, CHECK through INSTALLER in declaration order, each
 * paired with a string resource for its label.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.annotation.StringRes
import com.example.artzavod_gps_family_tracker.R

internal enum class UpdatePipelineStep {
    CHECK,
    QUEUE,
    FINISH,
    SETTLE,
    VERIFY,
    INSTALLER,
    ;

    /**
     * The exhaustive when keeps every step tied to a label.
     */
    @get:StringRes
    val labelRes: Int
        get() =
            when (this) {
                CHECK -> R.string.updates_step_check
                QUEUE -> R.string.updates_step_queue
                FINISH -> R.string.updates_step_finish
                SETTLE -> R.string.updates_step_settle
                VERIFY -> R.string.updates_step_verify
                INSTALLER -> R.string.updates_step_installer
            }
}
