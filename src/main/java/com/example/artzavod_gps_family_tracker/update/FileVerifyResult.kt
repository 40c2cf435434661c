package com.example.artzavod_gps_family_tracker.update

/** Result of verifying a file's on-disk integrity. */
data class FileVerifyResult(
    val status: FileVerifyStatus,
    val path: String,
    val actualSize: Long = 0L,
    val expectedSize: Long? = null,
    val actualShaPrefix: String? = null,
    val expectedShaPrefix: String? = null,
) {
    val ok: Boolean get() = status == FileVerifyStatus.OK

    /** Short mismatch/summary line for a toast. */
    fun toastDetail(): String = when (status) {
        FileVerifyStatus.OK -> "${actualSize}B sha=${actualShaPrefix.orEmpty()}"
        FileVerifyStatus.MISSING -> "Missing file at $path"
        FileVerifyStatus.EMPTY -> "Empty file at $path"
        FileVerifyStatus.SIZE_MISMATCH -> "Size mismatch: got $actualSize, expected $expectedSize"
        FileVerifyStatus.HASH_MISMATCH ->
            "SHA mismatch: got $actualShaPrefix, expected $expectedShaPrefix (${actualSize}"
    }
}
