package com.pridaro.lothub.ui.settings

import android.app.Activity
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.pridaro.lothub.data.media.CameraRollPurge
import com.pridaro.lothub.data.media.CameraRollPurgeReadiness
import com.pridaro.lothub.data.media.OutstandingWork
import com.pridaro.lothub.data.media.PurgeScan
import com.pridaro.lothub.ui.common.HubActionCardEnabled
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Deletes camera-roll media from this phone once nothing is waiting to upload.
 *
 * If [CameraRollPurgeReadiness.evaluate] reports outstanding work, nothing is deleted and
 * the user is offered a sync instead. Media still attached to a car and anything from the
 * last 24 hours are left out of the scan. [CameraRollPurge.usesSystemConfirmation] decides
 * whether Android's own confirmation or a direct delete is used.
 */
@Composable
fun FreeUpCameraStorageCard(readiness: CameraRollPurgeReadiness, onSyncNow: () -> Int) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var busy by remember { mutableStateOf<String?>(null) }
    var blocked by remember { mutableStateOf<OutstandingWork?>(null) }
    var confirm by remember { mutableStateOf<PurgeScan?>(null) }
    var outcome by remember { mutableStateOf<String?>(null) }

    // Result of Android's own delete confirmation. The scan that produced it is kept so the
    // report can say what was actually freed rather than repeating the optimistic figure.
    val pending = confirm
    val systemConfirm = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        val before = pending
        confirm = null
        // A cancelled system dialog, or a missing scan, ends without a report. Clearing busy
        // removes the progress dialog.
        if (result.resultCode != Activity.RESULT_OK || before == null) {
            busy = null
            return@rememberLauncherForActivityResult
        }
        scope.launch {
            busy = "Finishing up…"
            // The roll is scanned again and compared with the earlier scan. For example, 40 items
            // and 120 MB before, then 3 items and 10 MB after, gives "37 items" and "110 MB".
            val after = scanOrNull(context, readiness)
            busy = null
            outcome = if (after == null) {
                "Deleted. Couldn't measure how much was freed."
            } else {
                // Media added between the two scans can make the second scan larger, so negative
                // differences are clamped to zero.
                val gone = (before.count - after.count).coerceAtLeast(0)
                val freed = (before.bytes - after.bytes).coerceAtLeast(0)
                if (gone == 0) {
                    "Nothing was deleted."
                } else {
                    "Deleted ${plural(gone, "item", "items")} and freed ${formatBytes(freed)}."
                }
            }
        }
    }

    HubActionCardEnabled(
        icon = Icons.Filled.DeleteSweep,
        label = "Free up camera storage",
        onClick = {
            scope.launch {
                busy = "Checking what's synced…"
                // readiness.evaluate() runs on the IO dispatcher, away from the main thread.
                val work = withContext(Dispatchers.IO) { readiness.evaluate() }
                // Any outstanding upload work stops the flow before measuring, so nothing can be
                // deleted while work is still unsynced.
                if (!work.isClear) {
                    busy = null
                    blocked = work
                    return@launch
                }
                busy = "Measuring…"
                // A null scan means the check could not run, so it is reported apart from an empty
                // roll. Otherwise the user would be told the roll is already clear.
                val scan = scanOrNull(context, readiness)
                busy = null

                when {
                    scan == null -> outcome =
                        "Couldn't check which photos are still in use on this phone. Nothing was deleted."
                    // When the count is zero, the message still mentions recent items that were
                    // kept, so the user knows why the roll is not empty.
                    scan.count == 0 -> outcome = buildString {
                        append("Nothing to delete — the camera roll is already clear")
                        if (scan.recentSkipped > 0) {
                            append(" apart from ")
                            append(plural(scan.recentSkipped, "item", "items"))
                            append(" from the last 24 hours.")
                        } else {
                            append(".")
                        }
                    }
                    else -> confirm = scan
                }
            }
        },
    )

    // onDismissRequest and confirmButton are empty, so the progress dialog cannot be closed until
    // the work clears busy.
    busy?.let { text ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text(text) },
            text = { LinearProgressIndicator() },
        )
    }

    blocked?.let { work ->
        AlertDialog(
            onDismissRequest = { blocked = null },
            icon = { Icon(Icons.Filled.Warning, contentDescription = null) },
            title = { Text("Hold on.") },
            text = {
                Text(
                    buildString {
                        append(work.summary())
                        append("\n\n")
                        append(
                            "Deleting now would destroy work that hasn't reached the server, and the app would keep reporting it as still syncing. Finish uploading first, then try again."
                        )
                    }
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    blocked = null
                    val started = onSyncNow()
                    outcome = if (started > 0) {
                        "Syncing ${plural(started, "vehicle", "vehicles")}. Try again once it finishes."
                    } else {
                        "Nothing could be queued. Open the Sync screen to see what's stuck."
                    }
                }) { Text("Sync now") }
            },
            dismissButton = {
                TextButton(onClick = { blocked = null }) { Text("Not now") }
            },
        )
    }

    // Hidden while something is in progress, including Android's own confirmation.
    confirm?.takeIf { busy == null }?.let { scan ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            icon = { Icon(Icons.Filled.DeleteSweep, contentDescription = null) },
            title = { Text("Delete ${plural(scan.count, "item", "items")} from the camera roll?") },
            text = {
                Text(
                    buildString {
                        append("This deletes ")
                        append(describe(scan))
                        append(" from this phone's camera roll, freeing about ")
                        append(formatBytes(scan.bytes))
                        append(".\n\n")
                        append(
                            "Nothing is waiting to upload right now, and anything from the last 24 hours is left alone. "
                        )
                        if (scan.protectedSkipped > 0) {
                            append(plural(scan.protectedSkipped, "item", "items"))
                            append(" still attached to a car ")
                            append(if (scan.protectedSkipped == 1) "is" else "are")
                            append(" also being kept. ")
                        }
                        append("\n\nThis includes any photos or videos taken on this phone outside Lot Hub. ")
                        append(
                            "Photos already sent to AutoClip are not affected — they live on the server. "
                        )
                        append("This can't be undone.")
                    }
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (CameraRollPurge.usesSystemConfirmation()) {
                            val request = CameraRollPurge.deleteRequest(context, scan.uris)
                            // With no request there is nothing to launch, so the dialog closes and
                            // nothing is deleted.
                            if (request == null) {
                                confirm = null
                                outcome = "Couldn't start the delete. Try again."
                            } else {
                                // confirm is left set on purpose. Setting busy only hides the
                                // confirmation dialog, and the result callback needs the scan
                                // through pending to work out what was freed.
                                busy = "Waiting for Android…"
                                systemConfirm.launch(
                                    IntentSenderRequest.Builder(request.intentSender).build()
                                )
                            }
                        } else {
                            // On the direct path no result callback reads confirm, so it is
                            // cleared at once.
                            confirm = null
                            scope.launch {
                                busy = "Deleting…"
                                val result = withContext(Dispatchers.IO) {
                                    CameraRollPurge.deleteDirectly(context, scan.uris)
                                }
                                busy = null
                                outcome = buildString {
                                    append("Deleted ")
                                    append(plural(result.deleted, "item", "items"))
                                    if (result.deleted > 0) {
                                        append(", freeing about ")
                                        // This figure is the scan's total, not a fresh
                                        // measurement.
                                        append(formatBytes(scan.bytes))
                                    }
                                    append(".")
                                    // needsConsent and failed are reported apart from deleted,
                                    // each as its own paragraph.
                                    if (result.needsConsent > 0) {
                                        append("\n\n")
                                        append(plural(result.needsConsent, "item", "items"))
                                        append(" ")
                                        append(if (result.needsConsent == 1) "was" else "were")
                                        append(" created by the camera app and this version of Android ")
                                        append("won't let Lot Hub remove ")
                                        append(if (result.needsConsent == 1) "it" else "them")
                                        append(" — delete those in the phone's Gallery app.")
                                    }
                                    if (result.failed > 0) {
                                        append("\n\n")
                                        append(plural(result.failed, "item", "items"))
                                        append(" couldn't be deleted.")
                                    }
                                }
                            }
                        }
                    },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.error,
                    ),
                ) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirm = null }) { Text("Cancel") }
            },
        )
    }

    outcome?.let { text ->
        AlertDialog(
            onDismissRequest = { outcome = null },
            title = { Text("Free up camera storage") },
            text = { Text(text) },
            confirmButton = {
                TextButton(onClick = { outcome = null }) { Text("OK") }
            },
        )
    }
}

/** Null means the scan itself could not run, which must not be reported as an empty roll. */
private suspend fun scanOrNull(
    context: Context,
    readiness: CameraRollPurgeReadiness,
): PurgeScan? = withContext(Dispatchers.IO) {
    // If either protected-ID lookup fails, no scan runs. Without those IDs, media still attached
    // to a car could not be excluded.
    val photos = readiness.protectedPhotoMediaIds() ?: return@withContext null
    val videos = readiness.protectedVideoMediaIds() ?: return@withContext null
    CameraRollPurge.scan(context, photos, videos)
}

private fun describe(scan: PurgeScan): String {
    val p = scan.photos.size
    val v = scan.videos.size
    // If neither list has items this falls back to the photo wording, for example "0 photos".
    return when {
        p > 0 && v > 0 -> "${plural(p, "photo", "photos")} and ${plural(v, "clip", "clips")}"
        v > 0 -> plural(v, "clip", "clips")
        else -> plural(p, "photo", "photos")
    }
}

/**
 * For example, 1 gives "1 item", and 0 or 2 give "0 items" or "2 items".
 */
private fun plural(n: Int, one: String, many: String): String =
    "$n ${if (n == 1) one else many}"

/**
 * Units are decimal, with 1 KB being 1,000 bytes. For example, 2,345,000,000 bytes gives "2.3 GB".
 * Locale.US keeps the decimal point a dot.
 */
private fun formatBytes(bytes: Long): String {
    if (bytes < 1_000) return "$bytes B"
    val kb = bytes / 1_000.0
    if (kb < 1_000) return "%.0f KB".format(Locale.US, kb)
    val mb = kb / 1_000.0
    if (mb < 1_000) return "%.0f MB".format(Locale.US, mb)
    return "%.1f GB".format(Locale.US, mb / 1_000.0)
}
