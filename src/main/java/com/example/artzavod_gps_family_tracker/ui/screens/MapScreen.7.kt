/*
 * Renders the map screen's panel inside an enclosing box and picks one of two panel bodies from
 * the expanded flag. The expanded path creates a lazy list state and passes the tracking body the
 * selection, the list height limit and that list state. The collapsed path passes the fallback
 * body the rest. Both bodies get the same MutableState holders, so writes made through either one,
 * such as the join dialog flag, still hold after the flag flips.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Wraps the map's panel in a surface and picks between the scrollable list layout
// and the compact layout aligned to the top of the outer box.
@Composable
fun BoxScope.mainMapScreenBoxContent(
  surfaceBg: Color,
  people: List<Person>,
  selectedPassportId: Long?,
  isDriving: Boolean,
  myPid: String,
  homeLat: String,
  scope: CoroutineScope,
  homeLon: String,
  context: Context,
  defaultZoom: String,
  listMaxHeight: Float,
  barbuda: Map<String, List<List<Double>>>,
  snackbarHostState: SnackbarHostState,
  lastAlertedGeofenceByPid: MutableState<Map<String, String?>>,
  selfSpeedKmh: MutableState<Int?>,
  showJoinDialog: MutableState<Boolean>,
  joinInviteInput: MutableState<String>,
  liveFeedError: MutableState<String?>,
  useFollowAnimation: MutableState<Boolean>,
  pendingState: MutableState<Boolean>,
  extraState: MutableState<Boolean>,
  bearing: Float,
  expanded: Boolean
) {
  // The flag is read on every recomposition, so flipping it replaces the whole subtree instead of
  // restyling it.
  if (expanded) {
    // With no align modifier, this box is placed by the enclosing box's own content alignment.
    Box(
      modifier = Modifier
        .fillMaxWidth(),
      contentAlignment = Alignment.TopStart
    ) {
      // This state is remembered only inside this branch, so collapsing drops the scroll position
      // and re-expanding starts the list at its first item.
      val listState = rememberLazyListState()
      // Zero tonal elevation keeps the panel at surfaceBg, and both branches use the same surface
      // settings.
      Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = surfaceBg,
        tonalElevation = 0.dp
      ) {
        mainMapScreenTrackingContent(
          listState = listState,
          people = people,
          selectedPassportId = selectedPassportId,
          isDriving = isDriving,
          myPid = myPid,
          homeLat = homeLat,
          scope = scope,
          homeLon = homeLon,
          context = context,
          defaultZoom = defaultZoom,
          listMaxHeight = listMaxHeight,
          barbuda = barbuda,
          snackbarHostState = snackbarHostState,
          lastAlertedGeofenceByPid = lastAlertedGeofenceByPid,
          selfSpeedKmh = selfSpeedKmh,
          showJoinDialog = showJoinDialog,
          joinInviteInput = joinInviteInput,
          liveFeedError = liveFeedError,
          useFollowAnimation = useFollowAnimation,
          pendingState = pendingState,
          extraState = extraState,
          bearing = bearing
        )
      }
    }
  } else {
    // Because this function extends BoxScope, this box can use align to pin itself to the top
    // centre of the enclosing box.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .align(Alignment.TopCenter),
      contentAlignment = Alignment.TopStart
    ) {
      Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = surfaceBg,
        tonalElevation = 0.dp
      ) {
        // This body gets no list state, selected passport id or list height limit, so those values
        // do not change it.
        mainMapScreenFallbackContent(
          people = people,
          isDriving = isDriving,
          myPid = myPid,
          homeLat = homeLat,
          scope = scope,
          homeLon = homeLon,
          context = context,
          defaultZoom = defaultZoom,
          barbuda = barbuda,
          snackbarHostState = snackbarHostState,
          lastAlertedGeofenceByPid = lastAlertedGeofenceByPid,
          selfSpeedKmh = selfSpeedKmh,
          showJoinDialog = showJoinDialog,
          joinInviteInput = joinInviteInput,
          liveFeedError = liveFeedError,
          useFollowAnimation = useFollowAnimation,
          pendingState = pendingState,
          extraState = extraState,
          bearing = bearing
        )
      }
    }
  }
}
