package com.pridaro.lothub.data.sync

/**
 * Status of a car sync run.
 *
 * @param detail One short line describing what's happening right now.
 * @param itemsTotal Number of items to process.
 * @param newToUpload Items that still need an upload.
 * @param uploadedSoFar Uploads completed so far.
 * @param updatedAt Time of the last state change.
 * @param bytesSent Bytes transferred so far, or null if not known.
 * @param bytesTotal Total bytes to transfer, or null if not known.
 */
data class CarSyncProgress(
    val detail: String,
    val itemsTotal: Int,
    val newToUpload: Int,
    val uploadedSoFar: Int,
    val updatedAt: Long,
    val bytesSent: Long? = null,
    val bytesTotal: Long? = null,
)
