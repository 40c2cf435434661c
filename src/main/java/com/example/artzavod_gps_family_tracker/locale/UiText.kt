/*
 * Turns fixed English status and validation messages, produced elsewhere as plain text, into
 * localized string resources at the moment they are shown. A message first goes through an exact
 * lookup in a table that maps English text to resource ids. If that misses, a pattern for backend
 * HTTP errors pulls out the numeric status code and formats it into a resource. Anything else is
 * returned as given. The table and pattern are immutable and shared, so any caller with a Context
 * can use them without setup, and a Compose helper supplies that Context from the composition so
 * screens can call it inline.
 */
package com.example.artzavod_gps_family_tracker.locale

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.example.artzavod_gps_family_tracker.R

/**
 * Converts internal English status messages into a localized,
 * user-facing string at render time.
 *
 * Rules for adding strings:
 * - Prefer an exact internal key -> resource entry in [phrases].
 * - The backend's dynamic `"Backend error: HTTP <code>"` is handled by a
 *   regex so the status code is preserved.
 * - Unknown text passes through unchanged.
 */
object UiText {

    /** Exact internal key -> resource id. */
    private val phrases: Map<String, Int> = mapOf(
        // ---------- validation ----------
        "Enter a name." to R.string.validation_enter_name,
        "Enter a valid email." to R.string.validation_enter_email,
        "Enter a phone number." to R.string.validation_enter_phone,
        "The password contains characters that are not allowed." to R.string.validation_password_chars,
        "Password must be at least 6 characters." to R.string.validation_password_short,
        "Password is too long." to R.string.validation_password_long,
        "Passwords do not match" to R.string.login_password_mismatch,
        "validation.uploaded" to R.string.file_upload_failed,
        "This email is already registered." to R.string.validation_email_taken,
        "Invalid credentials." to R.string.validation_invalid_credentials,
        "Invalid invite code" to R.string.validation_invalid_invite,
        "Check the entered data." to R.string.validation_check_data,

        // ---------- status / feedback ----------
        "Saving..." to R.string.status_saving,
        "Saved" to R.string.status_saved,
        "Creating..." to R.string.status_creating,
        "Joining..." to R.string.status_joining,
                 "Request failed" to R.string.status_request_failed,
        "Save failed: request timed out" to R.string.status_save_failed_timeout,
        "Save failed" to R.string.status_save_failed,
        "Network error" to R.string.status_network_error,
        "Request timed out" to R.string.status_request_timeout,
        "Session expired" to R.string.status_session_expired,
        "Please login" to R.string.status_please_login,
        "Backend unavailable" to R.string.status_backend_unavailable,
        "Failed to load places" to R.string.status_failed_load_places,
        "Failed to save place" to R.string.status_failed_save_place,
        "Failed to load history" to R.string.status_failed_load_history,
        "Failed to load members" to R.string.status_failed_load_members,
        "Failed to load groups" to R.string.status_failed_load_groups,
        "Failed to load profile" to R.string.status_failed_load_profile,
        "Failed to join group" to R.string.status_failed_join_group,
        "Failed to create group" to R.string.status_failed_create_group,
        "Failed to remove member" to R.string.status_failed_remove_member,
        "You cannot ring your own phone." to R.string.find_phone_self,
        "Failed to delete place" to R.string.status_failed_delete_place,
        "Failed to update group" to R.string.status_failed_update_group,
        "Failed to delete group" to R.string.status_failed_delete_group,
        "Failed to leave group" to R.string.status_failed_leave,
        "Member removed" to R.string.status_member_removed,
        "Left group" to R.string.status_left_group,
        "Group joined" to R.string.status_group_joined,
        "Group created" to R.string.status_group_created,
        "Group deleted" to R.string.status_group_deleted,
        "Deleting group..." to R.string.status_deleting_group,
        "Removing member..." to R.string.status_removing_member,
        "Leaving group..." to R.string.status_leaving_group,
        "Join group failed" to R.string.status_join_group_failed,
        "Create group failed" to R.string.status_create_group_failed,
        "Delete group failed" to R.string.status_delete_group_failed,
        "No groups yet" to R.string.status_no_groups,
        "Loading groups..." to R.string.status_loading_groups,
        "Fetching data..." to R.string.status_fetching,
        "The owner cannot leave. Remove the other members, then delete the group." to R.string.group_owner_cannot_leave,
        "Location: while in use only — choose \"Allow all the time\" for reliable background" to R.string.status_while_in_use_hint,
        "Requesting background location" to R.string.status_requesting_background,
        "Requesting permission" to R.string.status_requesting_permission,
        "Location permission denied" to R.string.status_location_denied,
        "Permission granted" to R.string.status_permission_granted,
        "Notification permission denied" to R.string.status_notification_denied,
                "Group not found or places endpoint not available." to R.string.place_group_not_found,
        "Authentication failed. Please login again." to R.string.place_auth_failed,
        "Access denied. Only group members can view places." to R.string.place_access_denied,
        "Server error. Please try again later." to R.string.place_server_error,
        "Authentication required" to R.string.place_auth_required,
        "No group selected" to R.string.place_no_group,
        "Failed to read image" to R.string.status_failed_read_image,
        "Upload failed" to R.string.status_upload_failed,
        "Registration failed" to R.string.register_failed_title,
        "Address not found" to R.string.map_address_not_found,
        "Address error" to R.string.map_address_error,
        "Resolving address..." to R.string.map_resolving_address,
        "No location yet" to R.string.map_no_location,
        "Deleting account..." to R.string.profile_deleting_account,
        "Could not delete the account" to R.string.status_failed_delete_account,
        "The account was deleted." to R.string.status_account_deleted,
        "Delete failed" to R.string.status_delete_failed,
        "Leave or delete all groups before deleting the account." to R.string.profile_delete_in_groups,
        "To delete a group, you must first remove all members" to R.string.map_delete_members_first,

        // ---------- find phone / SOS ----------
        "The phone will ring for 10 seconds." to R.string.find_phone_sent,
        "This phone cannot be reached right now." to R.string.find_phone_unreachable,
        "The alert was sent." to R.string.sos_sent,
        "No one in the group can be reached right now." to R.string.sos_unreachable,
        "You are the only person in this group." to R.string.sos_alone,

        // ---------- snackbar / generic feedback ----------
        "Success" to R.string.snackbar_success,
        "Avatar updated" to R.string.status_avatar_updated,
        "Avatar deleted" to R.string.status_avatar_deleted,
        "Profile updated" to R.string.status_profile_updated,
        "Profile saved" to R.string.status_profile_saved,
        "Avatar operation failed" to R.string.status_avatar_failed,
        "Operation failed" to R.string.status_operation_failed,
        "Uploading avatar..." to R.string.status_uploading_avatar,
        "Deleting avatar..." to R.string.status_deleting_avatar,
        "Group code copied to clipboard" to R.string.status_group_code_copied,
        "Copied" to R.string.status_copied,
        "Information" to R.string.status_information,

        // ---------- debug ----------
        "yes" to R.string.debug_yes,
        "no" to R.string.debug_no,

        // ---------- login / register / forgot ----------
        "Register success" to R.string.status_register_success,
        "Login success" to R.string.status_login_success,
        "Register failed" to R.string.status_register_failed,
        "Login failed" to R.string.status_login_failed,
        "If that email is registered, a code was sent. Check your inbox." to R.string.forgot_reset_sent,
        "Could not send the email. Try again later." to R.string.forgot_mail_failed,
        "The code is wrong or has expired." to R.string.forgot_invalid_code,
        "The password was changed. You can sign in." to R.string.forgot_done,

        // ---------- send-message ----------
        "Could not send the message" to R.string.contact_failed,
        "Message sent" to R.string.contact_sent,
        "Choose a topic" to R.string.contact_choose_topic,
        "Enter a message" to R.string.contact_need_message,
        "You can attach up to 5 files" to R.string.contact_file_limit,
        "The file is larger than the allowed size." to R.string.contact_file_too_large,
        "The photo is larger than the allowed size." to R.string.avatar_too_large,
        "Could not upload the file." to R.string.file_upload_failed,
        "Choose a photo file." to R.string.avatar_not_image,

        // ---------- settings / service / updates ----------
        "Stopped" to R.string.settings_stopped,
        "Running" to R.string.settings_running,
        "Loading…" to R.string.settings_loading,
        "Cannot start download" to R.string.updates_cannot_start,
        "Update check failed" to R.string.updates_check_failed,
        "No app can install the package on this device." to R.string.updates_no_installer,
        "The downloaded file is damaged. Downloading again…" to R.string.updates_file_corrupt,
        "The downloaded file is missing. Download it again." to R.string.updates_file_missing,
        "Allow \"Install unknown apps\" for this app, then come back." to R.string.updates_allow_unknown,
    )

    /**
     * Capture group 1 holds the run of digits, so "Backend error: HTTP 404" yields "404". Any
     * extra text, such as a trailing space or a message after the code, makes the match fail, and
     * the text then falls through unchanged.
     */
    private val HTTP_ERROR = Regex("^Backend error: HTTP (\\d+)$")

    /**
     * Resolution order is exact table, then HTTP pattern, then passthrough, so the result is never
     * null. It is empty only when the input was empty and no entry matched. Strings are resolved
     * through the given context's resources, so the language follows that context's configuration.
     */
    fun of(context: Context, text: String): String {
        // Lookup is an exact, case-sensitive and character-sensitive key match. "saved" or
        // "Saved." misses the "Saved" entry, and "Loading..." with three dots differs from the
        // "Loading…" key, which uses a single ellipsis character. Several keys share one resource:
        // "validation.uploaded" and "Could not upload the file." both give the same text. Because
        // the table is checked first, a table key equal to some backend error text would win over
        // the pattern.
        phrases[text]?.let { return context.getString(it) }
        // groupValues[1] is the digit capture. For "Backend error: HTTP 503" it parses to 503,
        // which is the only format argument passed with status_backend_http. A digit run beyond
        // the Int range makes toInt throw NumberFormatException, which is not caught here and
        // propagates out of of.
        HTTP_ERROR.matchEntire(text)?.let { m ->
            return context.getString(R.string.status_backend_http, m.groupValues[1].toInt())
        }
        // Unknown text, including server messages and strings with dynamic parts other than the
        // HTTP code, is shown as-is in English. A new message stays untranslated until its exact
        // text is added to the table.
        return text
    }
}

/** Composable convenience that resolves against the current context. */
@Composable
fun localized(text: String): String {
    // Reading LocalContext.current inside composition ties the result to the context provided at
    // this point in the tree. A change of the provided context therefore triggers recomposition
    // and a fresh lookup.
    val context = LocalContext.current
    // The result is not remembered, so the lookup runs again on every recomposition. Each run is
    // one map access plus at most one regex match and one resource read.
    return UiText.of(context, text)
}

/** Receiver form of localized(text), for call sites that read `message.localized()`. */
@JvmName("localizedReceiver")
@Composable
fun String.localized(): String = localized(this)
