/*
 * Possible outcomes of a file check: OK or one kind of failure.
 */
package com.example.artzavod_gps_family_tracker.update

enum class FileVerifyStatus {
    OK,
    MISSING,
    EMPTY,
    SIZE_MISMATCH,
    HASH_MISMATCH,
}
