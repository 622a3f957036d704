package com.pridaro.lothub.ui.sync

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.pridaro.lothub.data.model.VehiclesRepository
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.prefs.UiPrefs
import com.pridaro.lothub.data.sync.CarSyncProgress
import com.pridaro.lothub.data.sync.CarSyncQueue
import com.pridaro.lothub.data.sync.CarSyncStatus
import com.pridaro.lothub.data.sync.CarSyncStatusStore
import com.pridaro.lothub.data.sync.SyncState
import com.pridaro.lothub.data.sync.VideoSyncQueue
import com.pridaro.lothub.ui.inventory.vehicleDisplayTitle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class SyncHubViewModel(
    app: Application,
    private val carSyncStatusStore: CarSyncStatusStore,
    private val carSyncQueue: CarSyncQueue,
    private val videoStatusStore: CarSyncStatusStore,
    private val videoSyncQueue: VideoSyncQueue,
    private val vehiclesRepository: VehiclesRepository,
    private val uiPrefs: UiPrefs,
) : AndroidViewModel(app) {
    /** Resolved labels, keyed by postingId. */
    private val _labels = MutableStateFlow<Map<Long, VehicleLabel>>(emptyMap())

    /** postingIds we've already asked the repository about, so they aren't fetched again. */
    private var requestedIds: Set<Long> = emptySet()

    /** WorkManager infos for the video upload lane's unique work. */
    private val videoWorkInfos = WorkManager.getInstance(app)
        .getWorkInfosForUniqueWorkFlow("video-upload")

    /**
     * Photo+video statuses AND progress snapshots plus resolved labels,
     * bundled so the reclassifying `combine` below stays within operator
     * arity. The *progress* maps drive the live rows; the statuses drive
     * the groups and summary counts.
     */
    private val storeBundle: Flow<StoreBundle> = combine(
        carSyncStatusStore.statuses,
        carSyncStatusStore.progress,
        videoStatusStore.statuses,
        videoStatusStore.progress,
        _labels,
    ) { photoStatuses, photoProgress, videoStatuses, videoProgress, labels ->
        StoreBundle(photoStatuses, photoProgress, videoStatuses, videoProgress, labels)
    }

    /**
     * WhileSubscribed(5_000) keeps the upstream combine and the WorkManager flow alive for 5 s
     * after the last collector leaves. A configuration change therefore doesn't restart them.
     */
    val uiState: StateFlow<SyncHubUiState> =
        combine(storeBundle, videoWorkInfos) { bundle, videoInfos ->
            buildState(bundle, videoInfos)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SyncHubUiState.Empty)

    init {
        // When the ledger's id set grows (a new posting synced), resolve its
        // label so the row can show the stock number and vehicle title.
        viewModelScope.launch {
            // This collection runs for the whole ViewModel lifetime, independent of whether anyone
            // collects `uiState`.
            combine(carSyncStatusStore.statuses, videoStatusStore.statuses) { photos, videos ->
                photos.keys + videos.keys
            }.collect { fetchMissingLabels(it) }
        }
    }

    /** "Upload pending videos": flush pending video uploads now. */
    fun uploadPendingVideos(): Int =
        videoSyncQueue.flushDirty()

    /** Retry a single row, routed by lane. */
    fun retry(postingId: Long, mediaType: SyncMediaType) {
        when (mediaType) {
            // The photo enqueue runs inside a coroutine. The video enqueue is called directly on
            // the caller's thread.
            SyncMediaType.PHOTO -> viewModelScope.launch { carSyncQueue.enqueueNow(postingId) }
            SyncMediaType.VIDEO -> videoSyncQueue.enqueue(postingId)
        }
    }

    /**
     * Drop settled rows from the history of both lanes. Records-only - it
     * never touches the queues. Runs the prune on IO off the main thread and
     * reports how many records went (0 if the prune failed).
     */
    fun clearFinishedRecords(onResult: (Int) -> Unit) {
        viewModelScope.launch {
            val count = withContext(Dispatchers.IO) {
                // One failure covers both prunes. If the video prune throws, the photo count is
                // discarded and 0 is reported.
                runCatching {
                    carSyncStatusStore.pruneSettled(olderThanMs = 0) +
                        videoStatusStore.pruneSettled(olderThanMs = 0)
                }.getOrDefault(0)
            }
            // Called back on viewModelScope's main dispatcher, not on IO.
            onResult(count)
        }
    }

    /** Retry every stuck row in one tap. */
    fun retryAll() {
        (uiState.value as? SyncHubUiState.Content)?.rows
            ?.filter { it.state == SyncState.NEEDS_ATTENTION }
            ?.forEach { retry(it.postingId, it.mediaType) }
    }

    /**
     * "Sync now" master button: kick BOTH lanes so every in-flight
     * posting starts moving at once - the car sync via enqueueNow, the
     * video lane via a fresh enqueue. Returns how many postings were
     * kicked, for the toast.
     */
    fun syncNow(): Int {
        // The statuses are read synchronously, so the returned count matches the ids kicked even
        // though the photo enqueues run later. NEEDS_ATTENTION and WAITING_NOT_SWITCHED_ON
        // postings are included.
        val photoIds = carSyncStatusStore.statuses.value
            .filterValues { it.state != SyncState.IDLE && it.state != SyncState.SYNCED }
            .keys
        viewModelScope.launch {
            photoIds.forEach { carSyncQueue.enqueueNow(it) }
        }
        val videoIds = videoStatusStore.statuses.value
            .filterValues { it.state != SyncState.IDLE && it.state != SyncState.SYNCED }
            .keys
        videoIds.forEach { videoSyncQueue.enqueue(it) }
        return photoIds.size + videoIds.size
    }

    private fun fetchMissingLabels(postingIds: Set<Long>) {
        val missing = postingIds - requestedIds
        if (missing.isEmpty()) return
        // Marked as requested before the fetch starts, so ledger emissions that arrive while it is
        // in flight don't fetch the same ids again. Ids the repository simply doesn't return stay
        // marked and are never fetched again.
        requestedIds = requestedIds + missing
        viewModelScope.launch {
            when (val result = vehiclesRepository.fetchByPostingIds(missing.toList())) {
                is ApiResult.Success -> {
                    // If two vehicles share a postingId, the last one wins. A blank stock number
                    // and the "Vehicle" fallback title both become null, so the row falls back
                    // cleanly.
                    val labels = result.data.associate { vehicle ->
                        vehicle.postingId to
                            VehicleLabel(
                                stockNumber = vehicle.stockNumber?.trim()?.takeIf { it.isNotBlank() },
                                title = vehicleDisplayTitle(vehicle).takeIf { it != "Vehicle" },
                            )
                    }
                    // Merged into the existing labels rather than replacing them. An empty result
                    // skips the write, so `uiState` isn't rebuilt for nothing.
                    if (labels.isNotEmpty()) _labels.value = _labels.value + labels
                }
                // Not fatal: rows fall back to "Vehicle #id". Allow a retry
                // on the next ledger change.
                is ApiResult.NetworkError, is ApiResult.HttpError -> {
                    // Only failed fetches are unmarked, so the next ledger change retries them.
                    // Their rows keep the "Vehicle #id" headline until then.
                    requestedIds = requestedIds - missing
                }
            }
        }
    }

    private fun buildState(bundle: StoreBundle, videoInfos: List<WorkInfo>): SyncHubUiState {
        // One Counts is shared by both lanes, so the summary totals photo and video rows. A
        // posting active in both lanes counts twice, once per lane.
        val counts = Counts()
        val carRows = rowsFor(
            statuses = bundle.photoStatuses,
            progress = bundle.photoProgress,
            labels = bundle.labels,
            mediaType = SyncMediaType.PHOTO,
            counts = counts,
        )
        val videoRows = rowsFor(
            statuses = bundle.videoStatuses,
            progress = bundle.videoProgress,
            labels = bundle.labels,
            mediaType = SyncMediaType.VIDEO,
            counts = counts,
        )
        // Groups sort by sortOrder, newest first within a group. Ties go by postingId, then by
        // SyncMediaType declaration order, so a posting's two lane rows sit together in a stable
        // order.
        val rows = (carRows + videoRows).sortedWith(
            compareBy<SyncHubRowUi> { it.group.sortOrder }
                .thenByDescending { it.updatedAt }
                .thenBy { it.postingId }
                .thenBy { it.mediaType.ordinal },
        )
        // Both lanes empty or all IDLE gives the same Empty state used as the initial value.
        if (rows.isEmpty()) return SyncHubUiState.Empty

        // The Wi-Fi-only banner: the lane is waiting when a video worker
        // sits enqueued/blocked, Wi-Fi-only is on and the network isn't
        // unmetered. Only shown while a video row is in progress.
        val laneWaiting = videoInfos.any { info ->
            info.state == WorkInfo.State.ENQUEUED || info.state == WorkInfo.State.BLOCKED
        }
        val hasInFlightVideo = rows.any {
            it.mediaType == SyncMediaType.VIDEO && it.group == SyncGroup.IN_PROGRESS
        }
        // The `&&` chain short-circuits, so the ConnectivityManager lookup only runs when
        // Wi-Fi-only is on and a video worker is waiting.
        val videoWaitingForWifi = uiPrefs.videoWifiOnly &&
            laneWaiting &&
            !isNetworkUnmetered() &&
            hasInFlightVideo

        return SyncHubUiState.Content(
            summary = SyncHubSummary(
                inProgress = counts.inProgress,
                needsAttention = counts.needsAttention,
                synced = counts.synced,
                waiting = counts.waiting,
            ),
            rows = rows,
            videoWaitingForWifi = videoWaitingForWifi,
            hasPendingVideos = rows.any {
                // Only video rows count here. Photo rows never make this true.
                it.mediaType == SyncMediaType.VIDEO &&
                    (it.group == SyncGroup.IN_PROGRESS || it.group == SyncGroup.NEEDS_ATTENTION)
            },
        )
    }

    /**
     * No manager, no active network or no capabilities all count as metered. That means the Wi-Fi
     * banner can also show while offline.
     */
    private fun isNetworkUnmetered(): Boolean {
        val cm = getApplication<Application>().getSystemService(ConnectivityManager::class.java)
            ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    private fun rowsFor(
        statuses: Map<Long, CarSyncStatus>,
        progress: Map<Long, CarSyncProgress>,
        labels: Map<Long, VehicleLabel>,
        mediaType: SyncMediaType,
        counts: Counts,
    ): List<SyncHubRowUi> =
        statuses
            .filterValues { it.state != SyncState.IDLE }
            .map { (postingId, carSyncStatus) ->
                val group = when (carSyncStatus.state) {
                    SyncState.NEEDS_ATTENTION -> {
                        counts.needsAttention++
                        SyncGroup.NEEDS_ATTENTION
                    }
                    SyncState.QUEUED, SyncState.UPLOADING -> {
                        counts.inProgress++
                        SyncGroup.IN_PROGRESS
                    }
                    SyncState.WAITING_NOT_SWITCHED_ON -> {
                        counts.waiting++
                        SyncGroup.WAITING
                    }
                    SyncState.SYNCED -> {
                        counts.synced++
                        SyncGroup.SYNCED
                    }
                    // Not present in a snapshot (filtered above); kept so the
                    // `when` over the enum stays exhaustive.
                    SyncState.IDLE -> SyncGroup.SYNCED
                }
                val label = labels[postingId]
                // A progress snapshot is attached only while QUEUED or UPLOADING. A leftover
                // snapshot for a settled or stuck row is ignored.
                val snapshot = if (
                    carSyncStatus.state == SyncState.QUEUED ||
                    carSyncStatus.state == SyncState.UPLOADING
                ) {
                    progress[postingId]
                } else {
                    null
                }
                SyncHubRowUi(
                    postingId = postingId,
                    // Headline: "#<stock>" when known, otherwise "Vehicle #<postingId>".
                    stockLabel = label?.stockNumber?.let { "#$it" } ?: "Vehicle #$postingId",
                    // Only a real vehicle title - never the "Vehicle"
                    // fallback title.
                    subtitle = label?.title,
                    state = carSyncStatus.state,
                    lastError = carSyncStatus.lastError,
                    updatedAt = carSyncStatus.updatedAt,
                    group = group,
                    detail = snapshot?.detail,
                    itemsTotal = snapshot?.itemsTotal,
                    newToUpload = snapshot?.newToUpload,
                    uploadedSoFar = snapshot?.uploadedSoFar,
                    bytesSent = snapshot?.bytesSent,
                    bytesTotal = snapshot?.bytesTotal,
                    change = carSyncStatus.lastChange,
                    mediaType = mediaType,
                )
            }

    /**
     * A fresh instance per buildState, mutated as a side effect of rowsFor's eager `map`.
     */
    private class Counts {
        var inProgress = 0
        var needsAttention = 0
        var synced = 0
        var waiting = 0
    }

    /** Resolved display label for a posting: stock number and vehicle title. */
    private data class VehicleLabel(val stockNumber: String?, val title: String?)

    /** Both lanes' statuses + progress plus resolved labels, for the reclassifying combine. */
    private data class StoreBundle(
        val photoStatuses: Map<Long, CarSyncStatus>,
        val photoProgress: Map<Long, CarSyncProgress>,
        val videoStatuses: Map<Long, CarSyncStatus>,
        val videoProgress: Map<Long, CarSyncProgress>,
        val labels: Map<Long, VehicleLabel>,
    )
}
