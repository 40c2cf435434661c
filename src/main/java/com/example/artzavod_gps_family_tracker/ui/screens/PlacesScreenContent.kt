/*
 * Holds the fixed pieces of the places screen's UI as composable lambdas, each built once by
 * composableLambdaInstance and stored in a field so every recomposition reuses the same instance.
 * None of them read outside state; they only resolve string resources and theme values when
 * invoked. Callers run the ones without arguments as plain functions, passing the current Composer
 * and an Int of change flags; the ones taking the slot's SnackbarData or RowScope are plain
 * composable lambdas (a second wrapper would fail the runtime's arity check) and are called
 * directly. They cover the top bar
 * title and back icon, the snackbar body, the two empty-list messages, dialog and button labels,
 * and the edit and delete icons.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.ui.components.AppSnackbar
import com.example.artzavod_gps_family_tracker.ui.theme.FormErrorRed

// Static composable lambdas shared by PlacesScreen.
@Suppress("UNCHECKED_CAST")
object PlacesScreenContent {
    /**
     * Title text for the places screen, using the menu_places string.
     */
    internal val titleText: (Composer, Int) -> Unit = composableLambdaInstance(-454637699, false) @Composable {
        Text(text = stringResource(
            id = R.string.menu_places
        ))
    } as (Composer, Int) -> Unit

    /**
     * Back-arrow icon. Its content description comes from the settings_back string, so screen
     * readers announce the same wording used on the settings screen.
     */
    internal val backIcon: (Composer, Int) -> Unit = composableLambdaInstance(-680195236, false) @Composable {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = stringResource(
                id = R.string.settings_back
            ),
        )
    } as (Composer, Int) -> Unit

    /**
     * Snackbar slot: takes the SnackbarData the host is showing and hands it to AppSnackbar, so
     * every snackbar on this screen gets the same look.
     */
    internal val snackbar: @Composable (SnackbarData) -> Unit = @Composable { data: SnackbarData ->
        AppSnackbar(data)
    }

    /**
     * Message shown when no group is chosen yet, padded 16 dp and styled bodyLarge so it matches
     * the message for a group with no places.
     */
    internal val selectGroupFirstText: (Composer, Int) -> Unit = composableLambdaInstance(
        49115301,
        false,
        @Composable {
            Text(
                text = stringResource(
                    id = R.string.place_select_group_first
                ),
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    ) as (Composer, Int) -> Unit

    /**
     * Message for a chosen group that has no places, with the same 16 dp padding and bodyLarge
     * style as the message above.
     */
    internal val noPlacesText: (Composer, Int) -> Unit = composableLambdaInstance(-517796732, false) @Composable {
        Text(
            text = stringResource(
                id = R.string.place_none_in_group
            ),
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodyLarge,
        )
    } as (Composer, Int) -> Unit

    /**
     * Button content with RowScope as its argument, which it ignores; it shows only the place_add
     * label.
     */
    internal val addPlaceLabel: @Composable (RowScope) -> Unit =
        @Composable { _: RowScope ->
            Text(
                text = stringResource(
                    id = R.string.place_add
                ),
            )
        }

    /**
     * Delete button label, tinted FormErrorRed so the destructive choice stands out from Cancel.
     */
    internal val deleteLabel: @Composable (RowScope) -> Unit =
        @Composable { _: RowScope ->
            Text(
                text = stringResource(
                    id = R.string.action_delete
                ),
                color = FormErrorRed,
            )
        }

    /**
     * Cancel button label, left in the default text colour.
     */
    internal val cancelLabel: @Composable (RowScope) -> Unit =
        @Composable { _: RowScope ->
            Text(text = stringResource(
                id = R.string.action_cancel
            ))
        }

    /**
     * Title for the confirm dialog shown before a place is deleted.
     */
    internal val deleteDialogTitle: (Composer, Int) -> Unit = composableLambdaInstance(-131190681, false) @Composable {
        Text(text = stringResource(
            id = R.string.place_delete_title
        ))
    } as (Composer, Int) -> Unit

    /**
     * Edit icon with the action_edit string as its content description.
     */
    internal val editIcon: (Composer, Int) -> Unit = composableLambdaInstance(
        -320834022,
        false,
        @Composable {
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = stringResource(
                    id = R.string.action_edit
                ),
            )
        }
    ) as (Composer, Int) -> Unit

    internal val deleteIcon: (Composer, Int) -> Unit = composableLambdaInstance(
        1985770559,
        false,
        @Composable {
            // Delete icon tinted FormErrorRed, matching the red delete label; its description
            // reuses the action_delete string.
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = stringResource(
                    id = R.string.action_delete
                ),
                tint = FormErrorRed
            )
        }
    ) as (Composer, Int) -> Unit
}
