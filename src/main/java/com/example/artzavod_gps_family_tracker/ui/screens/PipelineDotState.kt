/*
 * Four states for a pipeline progress dot, usable only inside this file.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

private enum class PipelineDotState { PENDING, ACTIVE, DONE, FAILED }
