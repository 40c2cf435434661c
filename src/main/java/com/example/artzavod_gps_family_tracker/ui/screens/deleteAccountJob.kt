/*
 * Deletes the account on the IO dispatcher and clears the deleting flag whatever the outcome. On
 * success it closes the dialog and notifies the caller; on failure it reports the error message.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteAccountJob(
    authToken: String,
    deletePassword: MutableState<String>,
    isDeletingAccount: MutableState<Boolean>,
    onStatusUpdate: (String) -> Unit,
    onAccountDeleted: () -> Unit,
    showDeleteDialog: MutableState<Boolean>
) {
    val result = withContext(Dispatchers.IO) { deleteAccountCall(authToken, deletePassword) }
    // The flag is reset before branching, so the progress flag clears on both success and failure.
    isDeletingAccount.value = false
    result
        .onSuccess {
            showDeleteDialog.value = false
            onStatusUpdate("The account was deleted.")
            onAccountDeleted()
        }
        .onFailure { error ->
            onStatusUpdate(error.message ?: "Could not delete the account")
        }
}
