/*
 * Draws a compact row of 16dp icons for the current connection type and, if active, a VPN lock,
 * each with a localized content description. The type label picks an icon and string. The VPN flag
 * appends the lock after it. When neither applies, nothing is composed at all.
 */
package com.example.artzavod_gps_family_tracker.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.SettingsEthernet
import androidx.compose.material.icons.filled.SignalCellularAlt
import androidx.compose.material.icons.filled.VpnLock
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.artzavod_gps_family_tracker.R

@Composable
fun NetworkStatus(networkType: String?, isVpn: Boolean?, modifier: Modifier = Modifier) {
    // Тип сети: маппим лэйбл на иконку. null/неизвестно — нет иконки вообще.
    val typeIcon: Pair<ImageVector, String>? = when (networkType) {
        "wifi" -> Icons.Default.Wifi to stringResource(R.string.network_wifi)
        "cellular" -> Icons.Default.SignalCellularAlt to stringResource(R.string.network_cellular)
        "ethernet" -> Icons.Default.SettingsEthernet to stringResource(R.string.network_ethernet)
        "none" -> Icons.Default.CloudOff to stringResource(R.string.network_none)
        else -> null
    }
    // Early return when there is nothing to show: for example, networkType "bluetooth" with isVpn
    // null composes no Row, so the caller's modifier takes no space.
    if (typeIcon == null && isVpn != true) return

    // Both icons share this single theme tint.
    val tint = MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Skipped for an unrecognized type, so a VPN-only state shows just the lock icon.
        typeIcon?.let { (icon, description) ->
            Icon(icon, contentDescription = description, modifier = Modifier.size(16.dp), tint = tint)
        }
        // Comparing with true makes null behave like false.
        if (isVpn == true) {
            Icon(
                Icons.Default.VpnLock,
                contentDescription = stringResource(R.string.network_vpn),
                modifier = Modifier.size(16.dp),
                tint = tint,
            )
        }
    }
}
