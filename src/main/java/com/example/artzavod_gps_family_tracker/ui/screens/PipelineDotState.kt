/*
 * Four states for a pipeline progress dot.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

internal enum class PipelineDotState { PENDING, ACTIVE, DONE, FAILED }
