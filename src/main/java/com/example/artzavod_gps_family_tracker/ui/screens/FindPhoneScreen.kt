/*
 * The find-phone screen: pick one of your groups and one of its members, then ring that member's
 * phone. A ring goes out at once (findPhoneSendNowResult) and starts a ten-second countdown, the
 * time the phone rings; a ring asked for while the countdown runs goes out when it ends
 * (findPhoneStartCountdownResult). The backend's answer, including the refusals for your own
 * phone and for a phone that cannot be reached, comes back through onMessage.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.ui.components.AppSnackbarType
import com.example.artzavod_gps_family_tracker.ui.theme.lowContrastSurface
import com.example.artzavod_gps_family_tracker.ui.theme.menuCardSurface

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** How long the rung phone rings, as the backend answers ("ring for 10 seconds"). */
private const val RingSeconds = 10

/**
 * The whole screen state lives in remembered Compose state. One effect loads the groups for
 * authToken, and a second loads the members of the selected group. Tapping a card sets target, and
 * the button hands target to ring, which either starts send or queues it. currentUserId only marks
 * the user's own card and picks the hint text; a null id matches no member.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FindPhoneScreen(
    authToken: String,
    currentUserId: Long?,
    onBackClick: () -> Unit,
    onMessage: (type: AppSnackbarType, message: String) -> Unit,
    modifier: Modifier = Modifier,
    initialGroupId: Long? = null,
) {
    // Coroutines launched here are cancelled when the composable leaves composition, so a running
    // countdown and any queued ring stop with the screen.
    val scope = rememberCoroutineScope()
    var groups by remember { mutableStateOf<List<GroupInfo>>(emptyList()) }
    // remember has no key, so a later change to initialGroupId is ignored; the groups load
    // replaces the value if it names no loaded group.
    var groupId by remember { mutableStateOf(initialGroupId) }
    var members by remember { mutableStateOf<List<GroupMember>>(emptyList()) }
    // The target carries the group id and name along with the member, so a ring goes to the group
    // that was shown when the card was tapped.
    var target by remember { mutableStateOf<FindPhoneTarget?>(null) }
    // True only while a request is in flight, not during the countdown that follows; it disables
    // the button and switches its label.
    var sending by remember { mutableStateOf(false) }
    // A value above zero means a countdown is running, and ring reads it to choose between sending
    // now and queueing.
    var secondsLeft by remember { mutableIntStateOf(0) }
    // A ring asked for while the countdown runs; sent when it reaches zero.
    var queued by remember { mutableStateOf<FindPhoneTarget?>(null) }

    // Turns a request result into a snackbar and returns whether it succeeded, so send knows
    // whether to start a countdown. A blank success message shows nothing, and an error without a
    // message shows an empty text.
    val report: (Result<String>) -> Boolean = { result ->
        result.fold(
            onSuccess = { message ->
                if (message.isNotBlank()) onMessage(AppSnackbarType.SUCCESS, message)
                true
            },
            onFailure = { error ->
                onMessage(AppSnackbarType.ERROR, error.message.orEmpty())
                false
            }
        )
    }

    // Restarts, cancelling the previous load, whenever authToken changes; the request runs on the
    // IO dispatcher and the result is applied back on the composition's dispatcher.
    LaunchedEffect(authToken) {
        withContext(Dispatchers.IO) { findPhoneGroupsResult(authToken) }
            .onSuccess { list ->
                groups = list
                // Keeps a valid selection: with groupId 7 and loaded ids [3, 5], groupId becomes
                // 3, and an empty list makes it null.
                if (list.none { it.id == groupId }) groupId = list.firstOrNull()?.id
            }
            .onFailure { onMessage(AppSnackbarType.ERROR, it.message.orEmpty()) }
    }

    // Keyed on both values so it reruns when the user picks another group and again when the group
    // list first arrives; before that the lookup fails and the effect returns without touching
    // state.
    LaunchedEffect(groupId, groups) {
        val group = groups.firstOrNull { it.id == groupId } ?: return@LaunchedEffect
        // Clears the picked member before loading, so a target from another group is not kept.
        target = null
        withContext(Dispatchers.IO) { findPhoneMembersResult(authToken, group) }
            .onSuccess { members = it }
            .onFailure { onMessage(AppSnackbarType.ERROR, it.message.orEmpty()) }
    }

    // Sends one ring; a sent ring counts the ringing seconds down, and a ring queued meanwhile
    // goes out when the count reaches zero.
    suspend fun send(current: FindPhoneTarget, request: suspend (String, FindPhoneTarget) -> Result<String>) {
        sending = true
        // The request runs on IO, and report shows its answer and reduces it to success or
        // failure.
        val ok = report(withContext(Dispatchers.IO) { request(authToken, current) })
        sending = false
        // A failed ring starts no countdown, so secondsLeft stays 0 and the next tap sends at
        // once.
        if (!ok) return
        // Ten one-second steps: the label and hint read 10, 9 … 1, and the countdown ends when the
        // value reaches 0.
        secondsLeft = RingSeconds
        while (secondsLeft > 0) {
            delay(1000)
            secondsLeft -= 1
        }
        // With nothing queued the chain ends here.
        val next = queued ?: return
        // Cleared before sending so the button, which is disabled while a ring waits, comes back
        // and another ring can be queued during the next countdown.
        queued = null
        // A queued ring uses the countdown request instead of send-now. If it succeeds, the
        // recursive call starts a fresh countdown.
        send(next) { token, queuedTarget -> findPhoneStartCountdownResult(token, queuedTarget) }
    }

    // Only one ring can wait at a time, because the button is disabled while queued is set.
    val ring: (FindPhoneTarget) -> Unit = { current ->
        if (secondsLeft > 0) {
            queued = current
        } else {
            // Launched in the screen scope so the click returns at once while the request and
            // countdown go on.
            scope.launch { send(current) { token, now -> findPhoneSendNowResult(token, now) } }
        }
    }

    val lowContrastSurface = MaterialTheme.colorScheme.lowContrastSurface
    val cardSurface = menuCardSurface()
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.menu_find_phone)) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = lowContrastSurface),
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        // The right arrow rotated by 180 degrees serves as the back icon.
                        Icon(
                            Icons.Default.KeyboardArrowRight,
                            contentDescription = stringResource(R.string.settings_back),
                            modifier = Modifier.rotate(180f)
                        )
                    }
                }
            )
        },
        containerColor = lowContrastSurface
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Chips appear only when there is a choice; a single group is selected by the groups
            // load on its own.
            if (groups.size > 1) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    groups.forEach { group ->
                        FilterChip(
                            selected = group.id == groupId,
                            onClick = { groupId = group.id },
                            label = { Text(group.name) }
                        )
                    }
                }
            }
            // With members [you] the empty text shows. With no members at all, whether still
            // loading or after a failed load, the pick hint shows.
            val others = members.filter { it.id != currentUserId }
            Text(
                text = stringResource(
                    if (members.isNotEmpty() && others.isEmpty()) R.string.find_phone_empty
                    else R.string.find_phone_pick_hint
                ),
                style = MaterialTheme.typography.bodyMedium
            )
            // weight(1f) gives the list the remaining height, so the countdown hint and the button
            // stay visible below it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                val group = groups.firstOrNull { it.id == groupId }
                // Every member gets a card, the user's own included, marked by the suffix.
                members.forEach { member ->
                    val selected = target?.member?.id == member.id
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = group != null) {
                                // The target is built from the group found at composition; the
                                // clickable is disabled when no group matches.
                                group?.let { target = FindPhoneTarget(it.id, it.name, member) }
                            },
                        shape = MaterialTheme.shapes.medium,
                        color = cardSurface
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A null onClick makes the radio button display-only, and the whole
                            // surface takes the click.
                            RadioButton(selected = selected, onClick = null)
                            Column(Modifier.padding(start = 8.dp)) {
                                val you = if (member.id == currentUserId) " " + stringResource(R.string.map_you_suffix) else ""
                                Text(member.name + you)
                                if (member.email.isNotBlank()) {
                                    Text(
                                        member.email,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Shown only while the countdown runs.
            if (secondsLeft > 0) {
                Text(
                    text = stringResource(R.string.find_phone_countdown_hint, secondsLeft.toString()),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Copied to a local val because a delegated var cannot be smart-cast; the enabled
            // check and the click both use this value.
            val current = target
            // Enabled during a countdown with nothing queued, so a tap then queues the ring for
            // when the count ends.
            Button(
                onClick = { current?.let(ring) },
                enabled = current != null && !sending && queued == null,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    when {
                        // Sending is checked first, so its label wins over the countdown label.
                        sending -> stringResource(R.string.find_phone_sending)
                        secondsLeft > 0 -> stringResource(R.string.map_find_phone_countdown, secondsLeft.toString())
                        else -> stringResource(R.string.map_find_phone)
                    }
                )
            }
        }
    }
}
