/*
 * Gathers a snapshot of the device, its permissions, preferences, sync queues, staged media, print
 * queue and time clock, adds rep and build identity, and POSTs it as JSON to the hub's
 * device_diagnostics REST table on the IO dispatcher. send checks for a signed-in user, then calls
 * collect, which wraps most reads in try or runCatching so a failing source yields null, -1, an
 * empty section or "unknown" while the other sections still fill in. The id of the row the server
 * returns goes through referenceOf to make the short reference, and sendReport maps the result for
 * the dialog.
 */
package com.pridaro.lothub.data.diagnostics

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.StatFs
import androidx.core.content.ContextCompat
import com.pridaro.lothub.BuildConfig
import com.pridaro.lothub.data.net.HubClient
import com.pridaro.lothub.data.prefs.UiPrefs
import com.pridaro.lothub.data.printqueue.PrintQueueStore
import com.pridaro.lothub.data.session.SessionIdentity
import com.pridaro.lothub.data.staged.StagedPhotoStore
import com.pridaro.lothub.data.sync.CarSyncStatusStore
import com.pridaro.lothub.data.timeclock.ClockStatus
import com.pridaro.lothub.data.timeclock.TimeClockRepository
import com.pridaro.lothub.data.video.StagedVideoClipStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Builds a diagnostics snapshot and POSTs it to `device_diagnostics`.
 * Every read is best-effort; a failing source is reported as null,
 * empty or "unknown" instead of aborting the report.
 */
public class DiagnosticsReporter(
    private val context: Context,
    private val hub: HubClient,
    private val sessionIdentity: SessionIdentity,
    private val photoStatus: CarSyncStatusStore,
    private val videoStatus: CarSyncStatusStore,
    private val stagedPhotos: StagedPhotoStore,
    private val stagedVideos: StagedVideoClipStore,
    private val printQueue: PrintQueueStore,
    private val timeClock: TimeClockRepository,
    private val uiPrefs: UiPrefs,
) {
    /**
     * The media type is attached to the request body, and a Content-Type header is also set on the
     * request.
     */
    private val jsonMedia = "application/json".toMediaType()

    /**
     * reference is the four-character code from referenceOf, or "----" when the server returned no
     * usable id.
     */
    public data class Sent(val reference: String)

    /**
     * A null userId fails at once with no network call. Any exception thrown while building the
     * payload, calling the server or parsing the reply is caught and returned as a failure rather
     * than thrown. A non-2xx status also becomes a failure, and its message carries the status
     * code.
     */
    public suspend fun send(note: String?): Result<Sent> = withContext(Dispatchers.IO) {
        if (sessionIdentity.userId == null) {
            return@withContext Result.failure(
                IllegalStateException("Not signed in"),
            )
        }
        try {
            val payloadJson = buildJsonObject {
                put("rep_id", sessionIdentity.userId)
                put("app_version", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
                put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
                put("android_sdk", Build.VERSION.SDK_INT)
                // The note is trimmed and capped at 1000 characters, and a blank result is sent as
                // JSON null. For example, "  " becomes null, and a null note stays null.
                put("note", note?.trim()?.take(1000)?.ifBlank { null })
                put("payload", collect())
            }.toString()

            val req = Request.Builder()
                .url("${hub.baseUrl}/rest/v1/device_diagnostics")
                .post(payloadJson.toRequestBody(jsonMedia))
                .header("Content-Type", "application/json")
                // return=representation returns the inserted row, whose id
                // becomes the short reference.
                .header("Prefer", "return=representation")
                .build()
            // use closes the response on every path, including the early failure return inside the
            // block.
            hub.client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    return@withContext Result.failure(
                        IllegalStateException("Couldn't send (${resp.code})"),
                    )
                }
                // An empty body is parsed as an empty array, which leads to the "----" reference.
                // A body that is not a JSON array throws, and the catch turns that into a failure.
                val rows = hub.json.decodeFromString(
                    JsonArray.serializer(),
                    body.ifBlank { "[]" },
                )
                // Only the first row is used. Its id is taken only when the row is an object and
                // id is a primitive, and any other shape gives null.
                val id = rows.firstOrNull()
                    ?.let { it as? JsonObject }
                    ?.get("id")?.let { it as? JsonPrimitive }
                    ?.content
                // For example, an id beginning "a1-b2c3" gives the reference "A1B2".
                Result.success(Sent(referenceOf(id)))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** [send] as the dialog reads it. */
    public suspend fun sendReport(userNote: String, userTriggered: Boolean): DiagnosticsReportResult =
        send(userNote).fold({ DiagnosticsReportResult.Sent(it.reference) }, { DiagnosticsReportResult.Failed })

    /**
     * The visible report reference — first 4 chars of the row id,
     * dashes stripped, upper-cased.
     */
    private fun referenceOf(id: String?): String =
        id?.replace("-", "")?.take(4)?.uppercase() ?: "----"

    /**
     * Each section is put under its own key, so a section whose read fails leaves the others in
     * place.
     */
    private suspend fun collect(): JsonObject = buildJsonObject {
        // --- Network ---
        val cm = ContextCompat.getSystemService(context, ConnectivityManager::class.java)
        val net = cm?.let {
            try {
                // When there is no active network, no capabilities come back. A thrown exception
                // is also mapped to null.
                it.getNetworkCapabilities(it.activeNetwork)
            } catch (e: Exception) {
                null
            }
        }
        put("network", buildJsonObject {
            // online only means capabilities were obtained for an active network, so a failed
            // capabilities read reports false.
            put("online", net != null)
            put("unmetered", net?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true)
            put("wifi", net?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true)
            put("cellular", net?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true)
        })

        // --- Storage (app files volume) ---
        val freeMb = try {
            // Free space is measured on the volume that holds filesDir. Integer division by 1 MiB
            // rounds down, so 1,572,864 bytes gives 1, and any failure gives the sentinel -1.
            val stat = StatFs(context.filesDir.absolutePath)
            (stat.availableBytes / (1024 * 1024)).toInt()
        } catch (e: Exception) {
            -1
        }
        put("storage_free_mb", freeMb)

        // --- Permissions ---
        put("permissions", buildJsonObject {
            put("camera", granted(Manifest.permission.CAMERA))
            put("location_fine", granted(Manifest.permission.ACCESS_FINE_LOCATION))
            // Below SDK 33 there is no runtime notification permission to check, so this reports
            // true.
            put("notifications", if (Build.VERSION.SDK_INT >= 33) granted(Manifest.permission.POST_NOTIFICATIONS) else true)
        })

        // --- Prefs ---
        put("prefs", buildJsonObject {
            // A pref that throws on read is sent as JSON null instead of a boolean.
            put("video_wifi_only", runCatching { uiPrefs.videoWifiOnly }.getOrNull())
            put("video_auto_upload", runCatching { uiPrefs.videoAutoUpload }.getOrNull())
        })

        // --- Sync queues: counts + a short list of problem cars ---
        put("photo_sync", syncSummary(photoStatus))
        put("video_sync", syncSummary(videoStatus))

        // --- Staged media (counts and total video size) ---
        put("staged", buildJsonObject {
            put("photos", runCatching { stagedPhotos.allStagedMediaIds().size }.getOrNull())
            put("video_cars", runCatching { stagedVideos.allStagedPostingIds().size }.getOrNull())
            val clips = runCatching {
                // Postings with no staged entry count as zero clips. The posting list is read
                // again here and inside each block below.
                stagedVideos.allStagedPostingIds().sumOf { stagedVideos.get(it)?.clips?.size ?: 0 }
            }.getOrNull()
            put("video_clips", clips)
            // The sizes are summed as Long, and clips with an unknown size add 0. The total is
            // divided by 1 MiB and rounded down, so three clips of 700,000 bytes give 2.
            val totalMb = runCatching {
                stagedVideos.allStagedPostingIds().sumOf { postingId ->
                    stagedVideos.get(postingId)?.clips?.sumOf { it.sizeBytes ?: 0L } ?: 0L
                } / (1024 * 1024)
            }.getOrNull()
            put("video_mb", totalMb)
        })

        // --- Print queue ---
        put("print_queue", buildJsonObject {
            // If the queue can't be read, the list is empty and the counts are 0 rather than null.
            val items = runCatching { printQueue.items.value.values.toList() }.getOrNull().orEmpty()
            put("count", items.size)
            put("missing_documents", items.count { it.documents.isEmpty() })
        })

        // --- Time clock ---
        put("time_clock", when (runCatching { timeClock.status.value }.getOrNull()) {
            is ClockStatus.ClockedIn -> "clocked_in"
            is ClockStatus.ClockedOut -> "clocked_out"
            is ClockStatus.NeedsReview -> "needs_review"
            else -> "unknown"
        })
    }

    /**
     * by_state maps each state name that is present to the number of cars in it. States with no
     * cars do not appear.
     */
    private fun syncSummary(store: CarSyncStatusStore) = buildJsonObject {
        // If the store can't be read, the map is empty, so both by_state and problem_cars come out
        // empty.
        val all = runCatching { store.statuses.value }.getOrNull().orEmpty()
        put("by_state", buildJsonObject {
            all.values.groupingBy { it.state.name }.eachCount().forEach { (state, n) -> put(state, n) }
        })
        // Problem cars only (never the healthy bulk): posting id + state
        // + attempts + last error, capped at 30 so the payload is bounded.
        put("problem_cars", buildJsonArray {
            // SYNCED and IDLE are excluded by name. Sorting by posting id before the cap means the
            // same first cars are picked each time for the same statuses.
            all.entries
                .filter { it.value.state.name != "SYNCED" && it.value.state.name != "IDLE" }
                .sortedBy { it.key }
                .take(30)
                .forEach { (postingId, s) ->
                    add(buildJsonObject {
                        put("posting_id", postingId)
                        put("state", s.state.name)
                        put("attempts", s.attempts)
                        // The last error is truncated to 160 characters, and a null error stays
                        // null.
                        put("last_error", s.lastError?.take(160))
                    })
                }
        })
    }

    /**
     * Only an exact PERMISSION_GRANTED counts, and any other result reports false.
     */
    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

}
