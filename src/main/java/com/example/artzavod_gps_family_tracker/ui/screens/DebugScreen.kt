/*
 * The diagnostics screen: the live tracking snapshot (status, service, position, battery, sync,
 * sampling), the device (user id, Android ID, model, network, VPN, charging, activity permission,
 * last location failure), the session token with a copy button, the API base, and the newest
 * stored track points (latestTrackPoints, read from the Room database off the main thread).
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.example.artzavod_gps_family_tracker.latestTrackPoints
import com.example.artzavod_gps_family_tracker.tracking.LocationFixMonitor
import com.example.artzavod_gps_family_tracker.tracking.MotionActivity
import com.example.artzavod_gps_family_tracker.tracking.NetworkState
import com.example.artzavod_gps_family_tracker.tracking.TrackingSnapshot
import com.example.artzavod_gps_family_tracker.tracking.storage.TrackPoint
import com.example.artzavod_gps_family_tracker.tracking.storage.TrackingDatabase
import com.example.artzavod_gps_family_tracker.ui.theme.lowContrastSurface
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun DebugScreen(
    state: TrackingSnapshot,
    authToken: String,
    apiBase: String,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val userId = remember { AuthPreferences.getUserId(context) }
    val points = remember { mutableStateOf<List<TrackPoint>>(emptyList()) }
    // Read again when a new fix or sync reaches the snapshot.
    LaunchedEffect(userId, state.updatedAtMillis, state.lastSyncAtMillis) {
        val id = userId ?: return@LaunchedEffect
        points.value = withContext(Dispatchers.IO) {
            runCatching { latestTrackPoints(TrackingDatabase.getInstance(context), id) }.getOrDefault(emptyList())
        }
    }
    val network = remember(state.updatedAtMillis) { NetworkState.current(context) }
    val yes = stringResource(R.string.debug_yes)
    val no = stringResource(R.string.debug_no)
    fun flag(value: Boolean?): String = when (value) {
        true -> yes
        false -> no
        null -> "—"
    }
    val copied = stringResource(R.string.status_copied)
    val background = MaterialTheme.colorScheme.lowContrastSurface

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.menu_debug)) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = stringResource(R.string.settings_back))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = background),
            )
        },
        containerColor = background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            DebugLine(R.string.debug_status, state.status)
            DebugLine(R.string.debug_service, flag(state.isTracking))
            DebugLine(R.string.debug_latitude, state.latitude?.toString())
            DebugLine(R.string.debug_longitude, state.longitude?.toString())
            DebugLine(R.string.debug_battery, state.batteryPercent?.let { "$it%" })
            DebugLine(R.string.debug_last_update, formatDebugTime(state.updatedAtMillis))
            DebugLine(
                R.string.debug_last_sync,
                listOfNotNull(state.lastSyncStatus, formatDebugTime(state.lastSyncAtMillis)).joinToString(" · ").ifBlank { null },
            )
            DebugLine(R.string.debug_fast_sampling, flag(state.fastSampling))
            DebugLine(R.string.debug_sleep_sampling, flag(state.sleeping))
            DebugLine(R.string.debug_fail_reason, LocationFixMonitor.lastFailReason(context)?.code)

            DebugHeader(R.string.debug_device)
            DebugLine(R.string.debug_user_id, userId?.toString())
            DebugLine(R.string.debug_android_id, androidId(context))
            DebugLine(R.string.debug_device, "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}")
            DebugLine(R.string.debug_network, network?.type)
            DebugLine(R.string.debug_vpn, flag(network?.vpnActive))
            DebugLine(R.string.debug_charging, flag(NetworkState.isCharging(context)))
            DebugLine(R.string.debug_activity_permission, flag(MotionActivity.hasPermission(context)))
            DebugLine(R.string.debug_api_base, apiBase)
            DebugLine(R.string.debug_token, authToken.take(12) + if (authToken.length > 12) "…" else "")
            OutlinedButton(onClick = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("token", authToken))
                Toast.makeText(context, copied, Toast.LENGTH_SHORT).show()
            }) { Text(stringResource(R.string.debug_copy_token)) }

            DebugHeader(R.string.debug_latest_point)
            val list = points.value
            if (list.isEmpty()) {
                Text(stringResource(R.string.debug_no_points), color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                DebugPoint(list.first(), ::flag)
                DebugHeader(R.string.debug_last_points)
                list.forEach { point ->
                    Text(
                        "${formatDebugTime(point.timestampMillis)}  ${point.latitude}, ${point.longitude}" +
                            "  ±${point.accuracyMeters ?: "—"} m  ${samplingLabel(context, point)}  " +
                            "${stringResource(R.string.debug_synced)}: ${flag(point.synced)}",
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun DebugPoint(point: TrackPoint, flag: (Boolean?) -> String) {
    val context = LocalContext.current
    DebugLine(R.string.debug_last_update, formatDebugTime(point.timestampMillis))
    DebugLine(R.string.debug_latitude, point.latitude?.toString())
    DebugLine(R.string.debug_longitude, point.longitude?.toString())
    DebugLine(R.string.debug_accuracy, point.accuracyMeters?.let { "$it m" })
    DebugLine(R.string.debug_speed, point.speedMps?.let { "$it m/s" })
    DebugLine(R.string.debug_bearing, point.bearingDegrees?.let { "$it°" })
    DebugLine(R.string.debug_satellites, point.satellitesUsed?.toString())
    DebugLine(R.string.debug_mock, flag(point.isMock))
    DebugLine(R.string.debug_battery, point.batteryPercent?.let { "$it%" })
    DebugLine(R.string.debug_charging, flag(point.isCharging))
    DebugLine(R.string.debug_network, point.networkType)
    DebugLine(R.string.debug_vpn, flag(point.vpnActive))
    DebugLine(R.string.debug_activity, point.activityType?.let { type -> point.activityConfidence?.let { "$type ($it%)" } ?: type })
    DebugLine(R.string.debug_steps_since, point.steps?.toString())
    DebugLine(R.string.debug_fast_sampling, samplingLabel(context, point))
    DebugLine(R.string.debug_synced, flag(point.synced))
    DebugLine(R.string.debug_fail_reason, point.failReason)
}

private fun samplingLabel(context: Context, point: TrackPoint): String = context.getString(
    when {
        point.sleepSampling == true -> R.string.debug_sampling_still
        point.fastSampling == true -> R.string.debug_sampling_fast
        else -> R.string.debug_sampling_normal
    }
)

@SuppressLint("HardwareIds")
private fun androidId(context: Context): String? =
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

private fun formatDebugTime(millis: Long?): String? =
    millis?.let { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(Date(it)) }

@Composable
private fun DebugHeader(label: Int) {
    Text(
        stringResource(label),
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 12.dp),
    )
}

@Composable
private fun DebugLine(label: Int, value: String?) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(label), modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value ?: "—", modifier = Modifier.weight(1f), fontFamily = FontFamily.Monospace)
    }
}
