/*
 * Holds a file check's status with actual and expected size and hash, and turns each status into
 * short toast text.
 */
package com.example.artzavod_gps_family_tracker.update

/** Result of verifying a file's on-disk integrity. */
data class FileVerifyResult(
    val status: FileVerifyStatus,
    val filePath: String,
    val actualSize: Long = 0L,
    val expectedSize: Long? = null,
    val actualHash: String? = null,
    val expectedHash: String? = null,
) {
    /**
     * Only OK counts as passing; every other status is a failure.
     */
    val ok: Boolean get() = status == FileVerifyStatus.OK

    /** Short mismatch/summary line for a toast. */
    fun toastDetail(): String = when (status) {
        // actualHash may be null, so orEmpty prints nothing instead of the word null.
        FileVerifyStatus.OK -> "${actualSize}B sha=${actualHash.orEmpty()}"
        FileVerifyStatus.MISSING -> "Missing file at $filePath"
        FileVerifyStatus.EMPTY -> "Empty file at $filePath"
        FileVerifyStatus.SIZE_MISMATCH -> "Size mismatch: got $actualSize, expected $expectedSize"
        FileVerifyStatus.HASH_MISMATCH ->
            "SHA mismatch: got $actualHash, expected $expectedHash (${actualSize}"
    }
}
