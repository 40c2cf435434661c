/*
 * Draws the navigation drawer body: a clickable profile card followed by three rounded menu cards,
 * all inside one vertically scrolling column. The drawer holds no state and does no navigation
 * itself; each tap is forwarded to a lambda supplied by the caller. Profile fields are read with
 * fallbacks, so a null profile still renders a complete card. Every menu row goes through
 * DrawerItem, where passing a click handler makes the row tappable and also adds a trailing arrow.
 */
package com.example.artzavod_gps_family_tracker.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.profile.UserProfile

/**
 * Because onGroupsClick defaults to an empty lambda rather than null, the Groups row is always
 * tappable and always shows an arrow, even when a caller leaves the parameter out. A tap then does
 * nothing.
 */
@Composable
fun DrawerContent(
    profile: UserProfile?,
    authToken: String,
    onProfileClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onGroupsClick: () -> Unit = {},
    onLogoutClick: () -> Unit,
    onDebugClick: () -> Unit,
    onPlacesClick: (() -> Unit)? = null,
    onPremiumClick: (() -> Unit)? = null,
    onHelpClick: (() -> Unit)? = null,
    onContactClick: (() -> Unit)? = null,
    onFindPhoneClick: (() -> Unit)? = null,
    onUpdatesClick: (() -> Unit)? = null
) {
    // The scroll keeps the lower cards reachable when the drawer is taller than the screen. The
    // 16dp spacing is the only gap between the cards.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {

        // The whole profile card is the tap target for onProfileClick, not just the arrow.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onProfileClick() },
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceVariant,
            tonalElevation = 1.dp,
            shadowElevation = 0.dp
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This fallback differs from the one in the text line below. With a null
                    // profile or null name, the avatar receives "?" while the title shows the
                    // localized fallback string.
                    val displayName = profile?.name ?: "?"
                    // The trailing false is passed by position after named arguments. Kotlin
                    // accepts this only because every preceding named argument sits in its
                    // declared position, so reordering them breaks compilation. With a null
                    // profile, avatarUrl and userId are both null.
                    UserAvatar(
                        name = displayName,
                        size = 48.dp,
                        avatarUrl = profile?.avatarUrl,
                        authToken = authToken,
                        userId = profile?.id,
                        false
                    )

                    Column(
                        modifier = Modifier.padding(start = 12.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = profile?.name ?: stringResource(R.string.menu_user_fallback),
                            style = MaterialTheme.typography.bodyLarge,
                            fontWeight = FontWeight.Medium
                        )
                        // A missing email shows "-", so the second line never collapses and the
                        // card height stays constant.
                        Text(
                            text = profile?.email ?: "-",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }

                // The arrow only signals that the card opens something. The card's own clickable
                // handles the tap.
                Icon(
                    Icons.Filled.KeyboardArrowRight,
                    contentDescription = stringResource(R.string.menu_profile),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
                )
            }
        }


        Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceVariant,
            tonalElevation = 1.dp,
            shadowElevation = 0.dp
        ) {
            // The column adds no horizontal padding and no spacing between items. Row spacing
            // therefore comes entirely from the 12dp vertical padding inside each DrawerItem.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp),
                horizontalAlignment = Alignment.Start
            ) {
                DrawerItem(stringResource(R.string.menu_groups), Icons.Filled.Groups, onClick = onGroupsClick)
                DrawerItem(stringResource(R.string.menu_places), Icons.Filled.Place, onClick = onPlacesClick)
                DrawerItem(stringResource(R.string.menu_find_phone), Icons.Filled.PhoneAndroid, onClick = onFindPhoneClick)
                DrawerItem(stringResource(R.string.menu_settings), Icons.Filled.Settings, onClick = onSettingsClick)
            }
        }


        Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceVariant,
            tonalElevation = 1.dp,
            shadowElevation = 0.dp
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // A row whose handler is left null does not react to taps and shows no arrow.
                DrawerItem(stringResource(R.string.menu_premium), Icons.Filled.Star, onClick = onPremiumClick)
                DrawerItem(stringResource(R.string.menu_help), Icons.Filled.Help, onClick = onHelpClick)
                DrawerItem(stringResource(R.string.menu_contact), Icons.Filled.Email, onClick = onContactClick)
                DrawerItem(stringResource(R.string.menu_updates), Icons.Filled.SystemUpdate, onClick = onUpdatesClick)
            }
        }


        Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceVariant,
            tonalElevation = 1.dp,
            shadowElevation = 0.dp
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Logout passes the theme's error colour, which DrawerItem applies to the icon,
                // the label and the faded arrow.
                DrawerItem(stringResource(R.string.menu_debug), Icons.Filled.BugReport, onClick = onDebugClick)
                DrawerItem(
                    stringResource(R.string.menu_logout),
                    Icons.Filled.Logout,
                    color = MaterialTheme.colorScheme.error,
                    onClick = onLogoutClick
                )
            }
        }
    }
}

/**
 * The default colour is read from the current theme each time the item is composed. Any other
 * colour passed in tints the icon, the label and the arrow.
 */
@Composable
private fun DrawerItem(
    label: String,
    icon: ImageVector,
    color: Color = MaterialTheme.colorScheme.onSurface,
    onClick: (() -> Unit)? = null
) {
    // Padding comes before clickable, so the 4dp and 12dp padding lies outside the tap area and
    // the ripple. When onClick is null, the modifier is returned unchanged, with no click
    // semantics.
    val modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 4.dp, vertical = 12.dp)
        .let { modifier ->
            if (onClick != null) modifier.clickable { onClick() }
            else modifier
        }

    Row(
        modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {

        // weight(1f) lets the icon and label take all width left after the arrow, so the arrow
        // always stays at the row's end.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.weight(1f)
        ) {
            // The icon has no content description because the label next to it already names the
            // item.
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = color,
                modifier = Modifier.size(22.dp)
            )
            Text(
                label,
                color = color,
                style = MaterialTheme.typography.bodyMedium
            )
        }


        // The arrow is drawn under the same null check that made the row clickable, so clickable
        // rows and arrows always match. It uses the row colour at 60% alpha.
        if (onClick != null) {
            Icon(
                imageVector = Icons.Filled.KeyboardArrowRight,
                contentDescription = stringResource(R.string.menu_item),
                tint = color.copy(alpha = 0.6f)
            )
        }
    }
}
