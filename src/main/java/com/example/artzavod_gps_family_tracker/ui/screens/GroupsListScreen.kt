/*
 * Renders a screen listing the user's groups, each as a tappable card showing its name, member
 * count and the user's role, with a back arrow in the top bar and a create-group button at the
 * bottom. The caller owns all data and navigation: the list is passed in, and the screen only
 * reports taps through the onGroupClick, onCreateClick and onBackClick callbacks. No state is kept
 * here beyond the scroll position. Groups whose viewAllowed flag is false are still shown and
 * clickable, but are drawn in a muted color with a lock icon.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.ui.theme.lowContrastSurface
import com.example.artzavod_gps_family_tracker.ui.theme.lowContrastSurfaceElevation
import com.example.artzavod_gps_family_tracker.ui.theme.menuCardSurface

/** Список групп с числом участников и ролью; внизу кнопка создания группы. */
@Composable
fun GroupsListScreen(
    groups: List<GroupInfo>,
    onGroupClick: (GroupInfo) -> Unit,
    onCreateClick: () -> Unit,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The same low-contrast color fills both the top bar and the scaffold container, so the bar
    // and the page behind the cards read as one surface.
    val lowContrastSurface = MaterialTheme.colorScheme.lowContrastSurface
    // Read once per composition and shared by the empty-state card and every group card, so they
    // all use the same background.
    val cardSurface = menuCardSurface()
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.menu_groups)) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = lowContrastSurface),
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        // Compose has no left arrow in this import set, so the right arrow is
                        // rotated 180 degrees to point back; its content description keeps it
                        // announced as a back action.
                        Icon(Icons.Default.KeyboardArrowRight, contentDescription = stringResource(R.string.settings_back), modifier = Modifier.rotate(180f))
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
            // Группы прокручиваются только при переполнении; кнопка «Создать группу» остаётся на месте.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // With no groups, a single message card takes the place of the rows, while the
                // create button below still shows.
                if (groups.isEmpty()) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.medium,
                        color = cardSurface,
                        tonalElevation = lowContrastSurfaceElevation
                    ) {
                        Text(
                            text = stringResource(R.string.group_empty_hint),
                            modifier = Modifier.padding(16.dp)
                        )
                    }
                } else {
                    // The groups are placed in a plain scrolling Column, so every card is composed
                    // at once in list order and no item keys are given.
                    groups.forEach { g ->
                        val restricted = !g.viewAllowed
                        // Only the exact string "owner" gets the owner label; any other role value
                        // is shown with the member label.
                        val ownerTag = g.role == "owner"
                        val muted = MaterialTheme.colorScheme.onSurfaceVariant
                        // The whole card is the click target and passes the group back unchanged,
                        // including restricted groups, so what a restricted tap does is up to the
                        // caller.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onGroupClick(g) },
                            shape = MaterialTheme.shapes.medium,
                            color = cardSurface,
                            tonalElevation = lowContrastSurfaceElevation
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    Icons.Default.Groups,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .padding(end = 12.dp)
                                        .size(22.dp),
                                    tint = if (restricted) muted else MaterialTheme.colorScheme.onSurfaceVariant
                                )
                                // The weight makes this column take whatever width the icons
                                // leave, which keeps the lock and chevron pinned to the right
                                // edge; a long name wraps to two lines and then ends in an
                                // ellipsis.
                                Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                                    Text(
                                        g.name,
                                        style = MaterialTheme.typography.bodyLarge,
                                        fontWeight = FontWeight.Medium,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                        color = if (restricted) muted else MaterialTheme.colorScheme.onSurface
                                    )
                                    // The string resource is chosen by count: memberCount 1 gives
                                    // the one-member form, while 0 or 5 give the many form. Both
                                    // forms receive the count first and the localized role label
                                    // second as format arguments.
                                    Text(
                                        stringResource(
                                            if (g.memberCount == 1) R.string.group_member_line_one
                                            else R.string.group_member_line_many,
                                            g.memberCount,
                                            stringResource(if (ownerTag) R.string.role_owner else R.string.role_member)
                                        ),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = muted
                                    )
                                }
                                // The lock appears only when viewAllowed is false and carries its
                                // own content description, unlike the decorative group icon, whose
                                // description is null.
                                if (restricted) {
                                    Icon(
                                        Icons.Default.Lock,
                                        contentDescription = stringResource(R.string.premium_locked_cd),
                                        modifier = Modifier.padding(end = 4.dp),
                                        tint = muted
                                    )
                                }
                                // The chevron is onSurface at 60 percent alpha, so it stays
                                // visible but lighter than the group name.
                                Icon(
                                    Icons.Default.KeyboardArrowRight,
                                    contentDescription = stringResource(R.string.map_edit_group),
                                    tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                                )
                            }
                        }
                    }
                }
            }
            // The button sits after the weighted list column, outside its scroll, and calls
            // onCreateClick whether or not any groups exist.
            Button(
                onClick = onCreateClick,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.map_add_group))
            }
        }
    }
}
