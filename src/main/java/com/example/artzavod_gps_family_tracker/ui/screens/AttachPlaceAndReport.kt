/*
 * Attaches a place to a group through GroupRepository on the IO dispatcher, then reports the
 * outcome through shared Compose state. Success closes the attach screen and bumps the places
 * refresh counter, and failure shows a snackbar.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.example.artzavod_gps_family_tracker.groups.Place

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Attaches the place on the IO dispatcher; on success closes the attach screen and refreshes the places,
// on failure shows the error in the snackbar.
internal suspend fun attachPlaceAndReport(
  authToken: String,
  group: GroupInfo,
  place: Place,
  isAttachingPlace: MutableState<Boolean>,
  showAttachPlaceScreen: MutableState<Boolean>,
  placesRefreshTrigger: MutableState<Int>,
  snackbarHostState: SnackbarHostState,
  lockedTitle: String,
) {
  val result = withContext(Dispatchers.IO) { GroupRepository.attachPlace(authToken, group.id, place.id) }
  // This is cleared for both success and failure.
  isAttachingPlace.value = false
  if (result.isSuccess) {
    showAttachPlaceScreen.value = false
    placesRefreshTrigger.value++
  }
  // The snackbar text is joined with pipes, for example INFO|<lockedTitle>|Failed when the
  // exception has no message.
  result.exceptionOrNull()?.let { throwable -> snackbarHostState.showSnackbar("INFO|$lockedTitle|${throwable.message ?: "Failed"}") }
}
