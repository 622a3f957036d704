package com.pridaro.lothub.ui.video

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.pridaro.lothub.data.prefs.UiPrefs
import com.pridaro.lothub.data.sync.CarSyncProgress
import com.pridaro.lothub.data.sync.CarSyncStatus
import com.pridaro.lothub.data.sync.CarSyncStatusStore
import com.pridaro.lothub.data.sync.SyncState
import com.pridaro.lothub.data.sync.VideoSyncQueue
import com.pridaro.lothub.data.video.StagedVideoClip
import com.pridaro.lothub.data.video.StagedVideoClipStore
import com.pridaro.lothub.data.video.VideoQuality
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Loads the one-shot board data off the main thread, and applies edits. */
class VehicleVideosViewModel(
    app: Application,
    private val postingId: Long,
    private val storeDealerId: Long,
    private val stagedStore: StagedVideoClipStore,
    private val videoSyncQueue: VideoSyncQueue,
    private val videoStatusStore: CarSyncStatusStore,
    private val uiPrefs: UiPrefs,
) : AndroidViewModel(app) {

    private data class BoardData(val clips: List<StagedVideoClip>, val quality: VideoQuality)

    private val _board = MutableStateFlow<BoardData?>(null)

    private val workInfos: Flow<List<WorkInfo>> =
        WorkManager.getInstance(app).getWorkInfosForUniqueWorkFlow("video-upload")

    val uiState: StateFlow<VehicleVideosUiState> =
        combine(_board, videoStatusStore.statuses, videoStatusStore.progress, workInfos) { board, statuses, progress, infos ->
            if (board == null) {
                VehicleVideosUiState.Loading
            } else {
                // A posting with no status or progress entry yields null, which projects as idle.
                projectReady(board, statuses[postingId], progress[postingId], infos)
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), VehicleVideosUiState.Loading)

    /**
     * With one slot of extra buffer, tryEmit does not fail when a collector is busy; with no
     * subscriber the event is dropped.
     */
    private val _uploadStarted = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val uploadStarted: SharedFlow<Unit> = _uploadStarted.asSharedFlow()

    private val _reshootRequested = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val reshootRequested: SharedFlow<Unit> = _reshootRequested.asSharedFlow()

    private val _toast = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val toast: SharedFlow<String> = _toast.asSharedFlow()

    // Quality default from the UI prefs. [@Volatile] because it is written on Dispatchers.IO and read
    // back on other dispatchers later.
    @Volatile
    private var chosenQuality: VideoQuality = VideoQuality.DEFAULT

    init {
        // First load on view entry.
        viewModelScope.launch {
            // chosenQuality is set before loadBoard so effectiveQuality falls back to the prefs
            // value when no quality is stored with the clips.
            _board.value = withContext(Dispatchers.IO) {
                chosenQuality = VideoQuality.fromName(uiPrefs.videoQualityName)
                loadBoard()
            }
        }
    }

    /** Re-read the quality default after the Settings picker changes it, keeping the quality chip
     *  in step with [effectiveQuality]. */
    fun refreshQuality() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                chosenQuality = VideoQuality.fromName(uiPrefs.videoQualityName)
            }
            val current = _board.value ?: return@launch  // not loaded yet — no chip to refresh
            val q = effectiveQuality()
            if (current.quality != q) _board.value = current.copy(quality = q)
        }
    }

    /**
     * Attach picked/filmed [uris] (duplicates dropped) to the staged row in URI order, then enqueue an
     * upload if [uiPrefs]'s `videoAutoUpload` is on (otherwise they only save on this phone). Honours the
     * 20-clip cap: only up to the remaining capacity is staged, the rest of the batch is skipped, and a
     * toast explains.
     */
    fun addClips(uris: List<Uri>) {
        if (uris.isEmpty()) return
        viewModelScope.launch {
            val app = getApplication<Application>()
            val resolver = app.contentResolver
            // Capacity check counts the already-staged clips so the whole batch respects the 20 cap.
            val staged = runCatching { stagedStore.get(postingId)?.clips?.size ?: 0 }.getOrDefault(0)
            if (staged >= MAX_CLIPS) {
                _toast.tryEmit("That's the $MAX_CLIPS-clip limit for one vehicle — remove one to add another.")
                return@launch
            }
            // URIs are compared by their string form, so the same clip picked twice is staged
            // once.
            val takeUris = uris.distinctBy { it.toString() }
            var attached = 0
            var capped = 0
            var failed = 0
            withContext(Dispatchers.IO) {
                for (uri in takeUris) {
                    // The count is re-read before each clip so the cap holds partway through a
                    // batch; with 18 staged and 5 picked, 2 attach and 3 count as capped.
                    if ((stagedStore.get(postingId)?.clips?.size ?: 0) >= MAX_CLIPS) {
                        capped++
                        continue
                    }
                    // A missing, unreadable or non-video type from the provider falls back to
                    // "video/mp4".
                    val mime = runCatching { resolver.getType(uri) }.getOrNull()?.takeIf { it.startsWith("video/") } ?: "video/mp4"
                    // Size stays null when the provider has no SIZE column, returns a null cell,
                    // or the query throws.
                    val size = runCatching {
                        resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                            ?.use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null }
                    }.getOrNull()
                    val ref = stagedStore.newClientRef()
                    // A null result means the clip couldn't be saved.
                    val clip = stagedStore.attach(
                        postingId = postingId,
                        dealerId = storeDealerId.takeIf { it > 0 },
                        qualityName = chosenQuality.name,
                        openedAt = System.currentTimeMillis(),
                        clientRef = ref,
                        source = { runCatching { resolver.openInputStream(uri) }.getOrNull() },
                        contentType = mime,
                        sizeBytes = size,
                    )
                    if (clip != null) attached++ else failed++
                }
            }
            // No upload is queued when nothing new attached, even with auto-upload on.
            if (attached > 0 && uiPrefs.videoAutoUpload) videoSyncQueue.enqueue(postingId, storeDealerId.takeIf { it > 0 })
            refreshBoard()
            // Only one toast is shown, checked in this order: a batch where nothing saved, then a
            // cap hit with some added, then a cap hit with none added, then the saved-locally
            // notice.
            when {
                failed > 0 && attached == 0 -> _toast.tryEmit("Couldn't save that video — try again")
                capped > 0 && attached > 0 -> _toast.tryEmit("That's the $MAX_CLIPS-clip limit — added $attached, skipped $capped.")
                capped > 0 -> _toast.tryEmit("That's the $MAX_CLIPS-clip limit for one vehicle — remove one to add another.")
                attached > 0 && !uiPrefs.videoAutoUpload -> _toast.tryEmit("Saved on this phone — tap Upload videos to send.")
            }
        }
    }

    /** A capture app finished without producing a video. */
    fun notifyCaptureFailed() {
        _toast.tryEmit("Couldn't record a video — try again")
    }

    /** Move strip index [from] to [to]. Re-enqueues when auto-upload is on. */
    fun move(from: Int, to: Int) {
        val current = _board.value ?: return
        val clips = current.clips
        if (from == to || from !in clips.indices || to !in clips.indices) return
        // The clip is removed before it is inserted, so [to] indexes the shortened list; moving 0
        // to 2 in [A, B, C] gives [B, C, A].
        val reordered = clips.toMutableList().also { it.add(to, it.removeAt(from)) }
        // The board is updated before the store write so the strip moves at once; refreshBoard
        // later reloads whatever the store holds.
        _board.value = current.copy(clips = reordered)
        viewModelScope.launch {
            withContext(Dispatchers.IO) { stagedStore.reorder(postingId, reordered.map { it.clientRef }) }
            // Only re-upload a reorder when auto-upload is on; otherwise it waits for the next
            // "Upload videos" tap.
            if (uiPrefs.videoAutoUpload) videoSyncQueue.enqueue(postingId, storeDealerId.takeIf { it > 0 })
            refreshBoard()
        }
    }

    fun moveUp(index: Int) = move(index, index - 1)
    fun moveDown(index: Int) = move(index, index + 1)

    fun remove(index: Int) {
        val current = _board.value ?: return
        if (index !in current.clips.indices) return
        val clip = current.clips[index]
        // Re-enqueue only when auto-upload is on, or when the board holds a Failed clip.
        val wasFailedFix = clip.failed || current.clips.any { it.failed }
        viewModelScope.launch {
            withContext(Dispatchers.IO) { stagedStore.remove(postingId, clip.clientRef) }
            refreshBoard()
            if (uiPrefs.videoAutoUpload || wasFailedFix) videoSyncQueue.enqueue(postingId, storeDealerId.takeIf { it > 0 })
        }
    }

    /** Swap a shaky clip: drop it, then tell the screen a reshoot was requested. */
    fun reshoot(index: Int) {
        val current = _board.value ?: return
        if (index !in current.clips.indices) return
        // remove() persists in its own coroutine, so the reshoot event is emitted before the
        // removal is saved.
        remove(index)
        _reshootRequested.tryEmit(Unit)
    }

    /** "Upload videos" button. */
    fun uploadNow() {
        val current = _board.value ?: return
        // An empty board never enqueues an upload or shows the upload toast.
        if (current.clips.isEmpty()) return
        videoSyncQueue.enqueue(postingId, storeDealerId.takeIf { it > 0 })
        _toast.tryEmit("Uploading in the background — track it on the Sync screen.")
        _uploadStarted.tryEmit(Unit)
    }

    /** Navigating away with dirty clips AND auto-upload ON schedules an upload; when it's OFF, edits
     *  only save on this phone and wait for the next "Upload videos" tap. */
    override fun onCleared() {
        super.onCleared()
        if (uiPrefs.videoAutoUpload) {
            // Failures while enqueuing are swallowed so they do not escape onCleared.
            runCatching { videoSyncQueue.enqueueIfDirty(postingId, storeDealerId.takeIf { it > 0 }) }
        }
    }

    private fun refreshBoard() {
        viewModelScope.launch {
            _board.value = withContext(Dispatchers.IO) { loadBoard() }
        }
    }

    private fun loadBoard(): BoardData {
        // Clips are shown in their stored order, not in attach order.
        val clips = stagedStore.get(postingId)?.clips?.sortedBy { it.order } ?: emptyList()
        return BoardData(clips, effectiveQuality())
    }

    /** Nominal quality for display: the snapshotted quality stored with the staged clips when present,
     *  else [chosenQuality]. */
    private fun effectiveQuality(): VideoQuality =
        stagedStore.get(postingId)?.qualityName?.let { VideoQuality.fromName(it) } ?: chosenQuality

    private fun projectReady(
        board: BoardData,
        status: CarSyncStatus?,
        progress: CarSyncProgress?,
        infos: List<WorkInfo>,
    ): VehicleVideosUiState.Ready {
        val autoOn = uiPrefs.videoAutoUpload
        // Drive the spinner/message off the listing's QUEUED/UPLOADING status, not the WorkInfo alone.
        // An UPLOADING state is always live; QUEUED might be Wi-Fi-waiting, so check the work.
        val queued = status?.state == SyncState.QUEUED
        val uploading = status?.state == SyncState.UPLOADING
        val inProgress = queued || uploading
        // Progress is ignored unless the posting is queued or uploading, so leftover byte counts
        // are not shown after the upload ends.
        val live = if (inProgress) progress else null
        // bytesTotal > 0 guards the division; 3,000,000 of 12,000,000 bytes gives 25, and a sent
        // count above the total is clamped to 100.
        val percent = if (live != null &&
            live.bytesSent != null && live.bytesTotal != null && live.bytesTotal > 0L
        ) {
            ((live.bytesSent.toDouble() / live.bytesTotal) * 100).toInt().coerceIn(0, 100)
        } else {
            null
        }
        // The lane is waiting on Wi-Fi only while QUEUED with its work blocked/enqueued AND the
        // network metered right now. UX-only.
        val waitingForWifi = uiPrefs.videoWifiOnly && queued && !uploading &&
            infos.any { it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.BLOCKED } &&
            !isNetworkUnmetered()
        return VehicleVideosUiState.Ready(
            clips = board.clips,
            quality = board.quality,
            autoUploadOn = autoOn,
            isUploading = uploading,
            uploadDetail = live?.detail,
            percent = percent,
            waitingForWifi = waitingForWifi,
            needsAttention = status?.state == SyncState.NEEDS_ATTENTION,
        )
    }

    /** Live metered check: is the active network currently free? Only the Wi-Fi-only mode consults
     *  this. An unreadable connectivity read assumes metered; the read runs fresh on every projection. */
    private fun isNetworkUnmetered(): Boolean {
        val cm = getApplication<Application>().getSystemService(ConnectivityManager::class.java)
            ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    private companion object {
        /** Maximum number of staged clips per vehicle. */
        const val MAX_CLIPS = 20
    }
}
