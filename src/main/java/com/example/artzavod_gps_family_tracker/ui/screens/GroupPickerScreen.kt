/*
 * Full-screen group picker: the user's groups as rows (the active one marked), and the create and
 * join-by-code buttons below. Picking a row reports the group's id; what happens then is up to
 * the caller. Its fixed pieces are the lambdas of GroupPickerScreenContent.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.ui.theme.lowContrastSurface
import com.example.artzavod_gps_family_tracker.ui.theme.lowContrastSurfaceElevation
import com.example.artzavod_gps_family_tracker.ui.theme.menuCardSurface

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupPickerScreen(
    groups: List<GroupInfo>,
    selectedGroupId: Long?,
    onSelectGroup: (Long) -> Unit,
    onCreateClick: () -> Unit,
    onJoinClick: () -> Unit,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
    snackbarHostState: SnackbarHostState = remember { SnackbarHostState() },
) {
    val background = MaterialTheme.colorScheme.lowContrastSurface
    val cardColor = menuCardSurface()
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = GroupPickerScreenContent.title,
                navigationIcon = {
                    IconButton(onClick = onBackClick, content = GroupPickerScreenContent.backIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = background),
            )
        },
        snackbarHost = {
            SnackbarHost(snackbarHostState, snackbar = GroupPickerScreenContent.snackbar)
        },
        containerColor = background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (groups.isEmpty()) {
                // With no groups the notice takes the list's place and the buttons follow it.
                Text(
                    text = stringResource(R.string.group_empty_hint),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Button(
                    onClick = onCreateClick,
                    modifier = Modifier.fillMaxWidth(),
                    content = GroupPickerScreenContent.addGroupButton,
                )
                OutlinedButton(
                    onClick = onJoinClick,
                    modifier = Modifier.fillMaxWidth(),
                    content = GroupPickerScreenContent.joinByCodeButton,
                )
            } else {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    groups.forEach { group ->
                        val muted = MaterialTheme.colorScheme.onSurfaceVariant
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onSelectGroup(group.id) },
                            shape = MaterialTheme.shapes.medium,
                            color = cardColor,
                            tonalElevation = lowContrastSurfaceElevation,
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text = group.name,
                                        style = MaterialTheme.typography.bodyLarge,
                                        fontWeight = FontWeight.Medium,
                                        color = if (group.viewAllowed) MaterialTheme.colorScheme.onSurface else muted,
                                    )
                                    Text(
                                        text = stringResource(
                                            if (group.memberCount == 1) R.string.group_member_line_one
                                            else R.string.group_member_line_many,
                                            group.memberCount,
                                            stringResource(if (group.role == "owner") R.string.role_owner else R.string.role_member),
                                        ),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = muted,
                                    )
                                }
                                if (!group.viewAllowed) {
                                    Icon(
                                        Icons.Default.Lock,
                                        contentDescription = stringResource(R.string.premium_locked_cd),
                                        tint = muted,
                                    )
                                } else if (group.id == selectedGroupId) {
                                    Icon(
                                        Icons.Default.Check,
                                        contentDescription = stringResource(R.string.map_select_group),
                                        tint = MaterialTheme.colorScheme.primary,
                                    )
                                }
                            }
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = onCreateClick,
                        modifier = Modifier.weight(1f),
                        content = GroupPickerScreenContent.addGroupButton,
                    )
                    OutlinedButton(
                        onClick = onJoinClick,
                        modifier = Modifier.weight(1f),
                        content = GroupPickerScreenContent.joinByCodeButton,
                    )
                }
            }
        }
    }
}
