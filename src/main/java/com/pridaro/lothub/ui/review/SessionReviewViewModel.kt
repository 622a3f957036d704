package com.pridaro.lothub.ui.review

import android.app.Application
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pridaro.lothub.data.activity.SessionReporter
import com.pridaro.lothub.data.capture.CaptureSessionStore
import com.pridaro.lothub.data.media.CameraPhoto
import com.pridaro.lothub.data.media.CameraRoll
import com.pridaro.lothub.data.media.ManualPhotoImporter
import com.pridaro.lothub.data.media.MediaPermissions
import com.pridaro.lothub.data.photos.ExistingPhotosSource
import com.pridaro.lothub.data.photos.ListingPhotos
import com.pridaro.lothub.data.photos.PhotoPlacement
import com.pridaro.lothub.data.prefs.UiPrefs
import com.pridaro.lothub.data.staged.StagedPhotoStore
import com.pridaro.lothub.data.staged.StagedRecordRepository
import com.pridaro.lothub.data.sync.VideoSyncQueue
import com.pridaro.lothub.data.video.StagedVideoClipStore
import com.pridaro.lothub.data.video.VideoConfigRepository
import com.pridaro.lothub.data.video.VideoQuality
import com.pridaro.lothub.data.video.VideoSessionImporter
import com.pridaro.lothub.ui.common.ManualAddState
import com.pridaro.lothub.ui.nativecapture.NativeCaptureLauncher
import com.pridaro.lothub.ui.overlay.OverlayController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// SessionReviewViewModel: holds the merged session photos and staged video clips for the review screen.
class SessionReviewViewModel(
    app: Application,
    private val postingId: Long,
    private val dealerId: Long?,
    private val windowStart: Long,
    private val stagedStore: StagedPhotoStore,
    private val captureSessionStore: CaptureSessionStore,
    private val overlayController: OverlayController,
    private val stagedRecordRepository: StagedRecordRepository,
    private val existingPhotosSource: ExistingPhotosSource,
    private val videoConfigRepository: VideoConfigRepository? = null,
    private val stagedVideoClipStore: StagedVideoClipStore? = null,
    private val videoSyncQueue: VideoSyncQueue? = null,
    private val videoSessionImporter: VideoSessionImporter? = null,
    private val uiPrefs: UiPrefs? = null,
    private val sessionReporter: SessionReporter? = null,
) : AndroidViewModel(app) {

    private val _uiState = MutableStateFlow<SessionReviewUiState>(SessionReviewUiState.Loading)
    val uiState: StateFlow<SessionReviewUiState> = _uiState.asStateFlow()

    private val _videoStrip = MutableStateFlow(VideoStripState())
    val videoStrip: StateFlow<VideoStripState> = _videoStrip.asStateFlow()

    /**
     * tryEmit never suspends. With no collector the event is dropped, and with one slot an event
     * emitted while the previous one is still buffered is dropped too.
     */
    private val _attached = MutableSharedFlow<AttachOutcome>(extraBufferCapacity = 1)
    val attached: SharedFlow<AttachOutcome> = _attached.asSharedFlow()

    private val _discarded = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val discarded: SharedFlow<Unit> = _discarded.asSharedFlow()

    private val _toast = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val toast: SharedFlow<String> = _toast.asSharedFlow()

    private val _manualAdd = MutableStateFlow<ManualAddState>(ManualAddState.Idle)
    val manualAdd: StateFlow<ManualAddState> = _manualAdd.asStateFlow()

    /** One-shot event per merged batch. */
    private val _merged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val merged: SharedFlow<Unit> = _merged.asSharedFlow()

    /** Handler the content observers are delivered on; merges are debounced through [mergeDebounceJob]. */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var mergeDebounceJob: Job? = null
    private var contentObserver: ContentObserver? = null

    /** Serializes video import passes with the confirm paths that read the staged clips. */
    private val importVideosMutex = Mutex()
    /** Set while a video-only confirmation is running, so a second tap does not start another. */
    private var videoOnlyConfirming = false
    private var contentObserverVideo: ContentObserver? = null
    /**
     * This stays null until the first import pass resolves it; takeMorePhotos reads it from the
     * main thread, so an early tap starts capture without video.
     */
    @Volatile
    private var videoEnabledResolved: Boolean? = null

    private companion object {
        private const val MERGE_DEBOUNCE_MS = 400L

        private const val VIDEO_ONLY_CONFIRM_MS = 1_200L
    }

    init {
        // Both launch coroutines, so the photo load and the first video import run concurrently.
        load()
        importSessionVideos()
    }

    /**
     * Imports videos recorded in the session time window and stages them for this posting.
     * Runs at session open and again on debounced MediaStore changes. Does nothing for dealers
     * with video disabled; failed clips surface a toast and are counted in the strip.
     */
    private fun importSessionVideos(pass: String = "initial") {
        // Any missing video dependency silently disables import.
        val dealer = dealerId ?: return
        val configRepo = videoConfigRepository ?: return
        val importer = videoSessionImporter ?: return
        if (stagedVideoClipStore == null) return
        if (videoSyncQueue == null) return
        viewModelScope.launch {
            importVideosMutex.withLock {
                // The enabled flag is looked up once and cached, so later rescans reuse it even if
                // the dealer's config changes while the screen is open.
                val enabled = videoEnabledResolved
                    ?: withContext(Dispatchers.IO) { configRepo.isEnabled(dealer) }
                        .also { videoEnabledResolved = it }
                if (!enabled) return@withLock
                _videoStrip.value = _videoStrip.value.copy(enabled = true, importing = true)
                val app = getApplication<Application>()
                if (!MediaPermissions.hasVideoAccess(app)) {
                    _toast.tryEmit("Video import needs photo & video access — turn it on in Settings to attach videos.")
                    _videoStrip.value = _videoStrip.value.copy(importing = false)
                    return@withLock
                }
                val quality = importSessionVideosQualityName()
                // An importer exception becomes a null result and is reported with a toast. The strip
                // is still refreshed from the store below.
                val attempt = runCatching {
                    importer.importForWindow(app, postingId, dealer, windowStart, quality, pass, false)
                }
                val result = attempt.getOrNull()
                // Read back everything staged for the posting, not only this pass, so the strip
                // reflects earlier passes too.
                val clips = withContext(Dispatchers.IO) { stagedVideoClipStore?.get(postingId)?.clips.orEmpty() }
                _videoStrip.value = _videoStrip.value.copy(
                    enabled = true,
                    clips = clips,
                    importing = false,
                    failed = result?.failed ?: 0,
                )
                val failed = result?.failed ?: 0
                if (failed > 0) {
                    _toast.tryEmit(
                        if (failed == 1) "1 video couldn't be attached — re-shoot it before leaving this vehicle."
                        else "$failed videos couldn't be attached — re-shoot them before leaving this vehicle."
                    )
                } else if (attempt.isFailure) {
                    _toast.tryEmit("Videos couldn't be imported — re-shoot them before leaving this vehicle.")
                }
            }

        }
    }

    /**
     * Subscribes to MediaStore image changes (and, with video import available, video changes)
     * so new captures are merged while the review screen is open. Undone by [stopWatching].
     */
    fun startWatching() {
        // The guard keys on the image observer only.
        if (contentObserver != null) return
        val handler = mainHandler
        // Callbacks are posted to the main looper, so scheduleMerge and mergeDebounceJob are only
        // touched on the main thread.
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) = scheduleMerge()
            // Both overloads funnel into scheduleMerge; the debounce absorbs duplicate deliveries.
            override fun onChange(selfChange: Boolean, uri: Uri?) = scheduleMerge()
        }
        try {
            getApplication<Application>().contentResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true,
                observer,
            )
            contentObserver = observer
        } catch (_: Exception) {
            // No observer means merges only land on screen entry, which still works.
            contentObserver = null
        }
        // Also observe MediaStore video changes so videos recorded while the review screen is open
        // appear without re-entering the screen.
        if (videoSessionImporter != null && dealerId != null) {
            val videoObserver = object : ContentObserver(handler) {
                override fun onChange(selfChange: Boolean) = scheduleMerge()
                override fun onChange(selfChange: Boolean, uri: Uri?) = scheduleMerge()
            }
            try {
                getApplication<Application>().contentResolver.registerContentObserver(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    true,
                    videoObserver,
                )
                contentObserverVideo = videoObserver
            } catch (_: Exception) {
                contentObserverVideo = null
            }
        }
    }

    fun stopWatching() {
        val observer = contentObserver
        val observerVideo = contentObserverVideo
        if (observer != null) {
            try {
                getApplication<Application>().contentResolver.unregisterContentObserver(observer)
            } catch (_: Exception) {
            }
        }
        if (observerVideo != null) {
            try {
                getApplication<Application>().contentResolver.unregisterContentObserver(observerVideo)
            } catch (_: Exception) {
            }
        }
        contentObserver = null
        contentObserverVideo = null
        // Cancel any pending debounce so no merge or rescan runs after watching stops.
        mergeDebounceJob?.cancel()
        mergeDebounceJob = null
    }

    /** Debounce rapid change bursts (an in-app capture can fire several URIs at once). */
    private fun scheduleMerge() {
        // Each change restarts the 400 ms wait. Changes at 0, 100 and 200 ms produce a single
        // merge at 600 ms.
        mergeDebounceJob?.cancel()
        mergeDebounceJob = viewModelScope.launch {
            delay(MERGE_DEBOUNCE_MS)
            // Image and video changes both run the photo merge and the video rescan, in that
            // order.
            mergeLatest()
            importSessionVideos(pass = "rescan")
        }
    }

    /**
     * Appends newly observed in-window photos at the bottom of the list, selected, never
     * disturbing existing selection state or manual order. Window-bounded re-query, so an
     * unrelated gallery save can't surface.
     */
    fun mergeLatest() {
        val app = getApplication<Application>()
        when (val current = _uiState.value) {
            is SessionReviewUiState.Success -> if (current.attaching) return
            SessionReviewUiState.Empty -> Unit
            else -> return
        }
        if (!MediaPermissions.hasFullAccess(app)) return
        viewModelScope.launch {
            val found = try {
                withContext(Dispatchers.IO) { mergeLatestCameraPhotos(app) }
            } catch (_: Exception) {
                return@launch
            }
            // Re-read the state after the IO query, because it may have changed during the query.
            val latest = _uiState.value
            // Dedupe against the CURRENT list: the queries above are async and
            // initial load + observer can overlap, so the state checked above may
            // predate photos already appended. `base` is the merge base at
            // append time, so a photo is added at most once.
            val base = when (latest) {
                is SessionReviewUiState.Success -> {
                    if (latest.attaching) return@launch
                    latest.photos
                }
                SessionReviewUiState.Empty -> emptyList()
                else -> return@launch
            }
            // Dedupe by mediaId.
            val present = base.mapTo(HashSet(base.size)) { it.mediaId }
            // Already-in-working-list photos are skipped (never double-added);
            // everything else joins selected at the bottom, in observed order.
            val appended = found
                .filter { it.mediaId !in present }
                .map { ReviewPhoto(mediaId = it.mediaId, uri = it.uri, selected = true) }
            if (appended.isEmpty()) return@launch
            // The first merged photos turn Empty into Success, using the stored placement like
            // load does.
            _uiState.value = if (latest is SessionReviewUiState.Success) {
                latest.copy(photos = base + appended)
            } else {
                SessionReviewUiState.Success(
                    photos = base + appended,
                    placement = PhotoPlacement.fromStored(uiPrefs?.lastPhotoPlacement),
                )
            }
            _merged.tryEmit(Unit)
        }
    }

    fun load() {
        // Resetting to Loading makes mergeLatest a no-op until this read finishes.
        _uiState.value = SessionReviewUiState.Loading
        val app = getApplication<Application>()
        if (!MediaPermissions.hasFullAccess(app)) {
            // Reading the session photos requires full media access.
            _uiState.value = SessionReviewUiState.Error(permissionDenied = true)
            return
        }
        viewModelScope.launch {
            val photos = try {
                withContext(Dispatchers.IO) { loadCameraPhotos(app) }
            } catch (_: Exception) {
                _uiState.value = SessionReviewUiState.Error(permissionDenied = false)
                return@launch
            }
            // Empty is kept distinct from Error because mergeLatest can still grow it into a list.
            if (photos.isEmpty()) {
                _uiState.value = SessionReviewUiState.Empty
                return@launch
            }
            val initial = photos.map { ReviewPhoto(it.mediaId, it.uri, selected = true) }
            val lastUsed = uiPrefs?.lastPhotoPlacement
            _uiState.value = SessionReviewUiState.Success(
                photos = initial,
                placement = PhotoPlacement.fromStored(lastUsed),
            )
            // Fetched after Success is published. A null count leaves existingCount as is, and the
            // update is dropped if the state is no longer Success.
            loadExistingCount()
        }
    }

    private fun loadExistingCount() {
        viewModelScope.launch {
            val count = withContext(Dispatchers.IO) { existingPhotoCount() }
            if (count != null) {
                (_uiState.value as? SessionReviewUiState.Success)?.let {
                    _uiState.value = it.copy(existingCount = count)
                }
            }
        }
    }

    fun setPlacement(placement: PhotoPlacement) {
        val current = _uiState.value as? SessionReviewUiState.Success ?: return
        // Placement is frozen while attaching, and an unchanged placement skips the state
        // emission.
        if (current.attaching || current.placement == placement) return
        _uiState.value = current.copy(placement = placement)
    }

    fun toggleSelected(mediaId: Long) {
        val current = _uiState.value as? SessionReviewUiState.Success ?: return
        _uiState.value = current.copy(
            photos = current.photos.map {
                if (it.mediaId == mediaId) it.copy(selected = !it.selected) else it
            },
        )
    }

    /** Move helpers for the accessible alternative to drag-reorder. */
    fun move(fromIndex: Int, toIndex: Int) {
        val current = _uiState.value as? SessionReviewUiState.Success ?: return
        // Out-of-range indices are ignored. Example: [A, B, C] with move(0, 2) gives [B, C, A].
        if (fromIndex == toIndex || fromIndex !in current.photos.indices || toIndex !in current.photos.indices) return
        val mutable = current.photos.toMutableList()
        val item = mutable.removeAt(fromIndex)
        mutable.add(toIndex, item)
        _uiState.value = current.copy(photos = mutable)
    }

    /**
     * moveUp(0) and moveDown on the last item fall outside the indices and do nothing.
     */
    fun moveUp(index: Int) = move(index, index - 1)
    fun moveDown(index: Int) = move(index, index + 1)

    /**
     * Video-only confirmation: no photos are selected, so enqueue the video sync for any staged
     * clips and confirm with a brief toast; with no staged clips this falls back to [discard].
     * Reuses the same [VideoSyncQueue] enqueue as the mixed path, and resolves the window identically.
     */
    private fun confirmVideoOnly() {
        if (videoOnlyConfirming) return
        videoOnlyConfirming = true
        viewModelScope.launch {
            // Any failure while reading or enqueueing counts as zero videos, which routes to
            // discard below.
            val videoCount = runCatching {
                importVideosMutex.withLock {
                    val staged = withContext(Dispatchers.IO) {
                        stagedVideoClipStore?.get(postingId)?.clips.orEmpty()
                    }
                    // Enqueue is per posting, once, not once per clip.
                    if (staged.isNotEmpty()) videoSyncQueue?.enqueue(postingId, dealerId)
                    staged.size
                }
            }.getOrDefault(0)
            // With nothing staged, video-only confirm behaves exactly like discard: the window is
            // resolved and discarded fires.
            if (videoCount == 0) {
                videoOnlyConfirming = false
                discard()
                return@launch
            }
            _toast.tryEmit("Attached " + videoCount + " video" + if (videoCount == 1) "" else "s")
            // Holds the toast on screen before the session is reported, resolved and attached is
            // emitted.
            delay(VIDEO_ONLY_CONFIRM_MS)
            sessionReporter?.reportFinished(
                postingId = postingId,
                dealerId = dealerId,
                photosAdded = 0,
                videosAdded = videoCount,
            )
            // The window is resolved only after the clips are enqueued.
            captureSessionStore.resolveWindow(postingId)
            _attached.tryEmit(
                AttachOutcome(
                    count = 0,
                    hasExistingPhotos = false,
                ),
            )
        }
    }

    /** Attach the selected photos in their displayed order with the chosen placement, then resolve. */
    fun confirm() {
        val current = _uiState.value as? SessionReviewUiState.Success
        if (current?.attaching == true) return
        val toAttach = current?.photos?.filter { it.selected }.orEmpty()
        // This also covers Loading, Empty and Error states: with no Success state, current is
        // null, toAttach is empty, and confirm falls through to the video-only path.
        if (toAttach.isEmpty()) {
            // No photos selected: confirm any staged video clips on their own.
            confirmVideoOnly()
            return
        }
        // Non-null here, because a non-empty toAttach can only come from a Success state.
        val selection = current ?: return
        // Set attaching synchronously, before the launch, so a second confirm() tap returns at the
        // check above instead of attaching twice.
        _uiState.value = selection.copy(attaching = true)
        val placement = selection.placement
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) {
                confirmAttach(toAttach, placement)
            }
            // On failure nothing is enqueued or resolved, and attaching is cleared so the user can
            // retry.
            if (!ok) {
                (_uiState.value as? SessionReviewUiState.Success)?.let {
                    _uiState.value = it.copy(attaching = false)
                }
                _toast.tryEmit("Couldn't attach photos — try again")
                return@launch
            }
            // Sync and the saved placement only happen after the local attach succeeded.
            stagedRecordRepository.enqueueAndSync(postingId)
            uiPrefs?.lastPhotoPlacement = placement.stored

            // Video sync is best-effort, after the photos are attached. Staged clips are enqueued
            // before the window is resolved. The mutex serializes against an in-flight import pass;
            // runCatching keeps a failure here from affecting the photo result.
            val videoCount = runCatching {
                importVideosMutex.withLock {
                    val clips = withContext(Dispatchers.IO) {
                        stagedVideoClipStore?.get(postingId)?.clips.orEmpty()
                    }
                    if (clips.isNotEmpty()) videoSyncQueue?.enqueue(postingId, dealerId)
                    clips.size
                }
            }.getOrDefault(0)

            sessionReporter?.reportFinished(
                postingId = postingId,
                dealerId = dealerId,
                photosAdded = toAttach.size,
                videosAdded = videoCount,
            )

            captureSessionStore.resolveWindow(postingId)
            // A null count is treated as no existing photos, so no tag is offered.
            val offerTag = withContext(Dispatchers.IO) {
                (existingPhotoCount() ?: 0) > 0
            }
            // Photo-only attaches get no toast here; the attached event carries the count.
            if (videoCount > 0) {
                _toast.tryEmit("Attached " + toAttach.size + " photo" + (if (toAttach.size == 1) "" else "s") + " and " + videoCount + " video" + (if (videoCount == 1) "" else "s"))
            }
            // The state is left with attaching = true after a successful attach, so later merges,
            // placement changes, confirm and discard all become no-ops for this ViewModel.
            _attached.tryEmit(AttachOutcome(count = toAttach.size, hasExistingPhotos = offerTag))
        }
    }

    /** Discard leaves the files untouched and marks the window resolved. */
    fun discard() {
        // Discarding is ignored mid-attach so the window isn't resolved under an attach in
        // progress.
        if ((uiState.value as? SessionReviewUiState.Success)?.attaching == true) return
        captureSessionStore.resolveWindow(postingId)
        _discarded.tryEmit(Unit)
    }

    /**
     * Launches a native camera capture for this posting.
     * Loops cleanly: the dealer shoots, returns, and reviews again from the top.
     */
    fun takeMorePhotos() {
        // Video capture is offered only once the config has resolved to enabled and a clip store
        // exists.
        val captureVideo =
            videoEnabledResolved == true &&
                stagedVideoClipStore != null
        val started = NativeCaptureLauncher.start(
            context = getApplication<Application>(),
            captureSessionStore = captureSessionStore,
            stagedStore = stagedStore,
            overlayController = overlayController,
            postingId = postingId,
            captureVideoEnabled = captureVideo,
            stagedVideoClipStore = stagedVideoClipStore,
        )
        if (!started) _toast.tryEmit("No camera app found on this device")
    }

    /**
     * Adds photos picked from the gallery to the session. Picks that are already present or
     * fail are counted and reported through [manualAdd].
     */
    fun addManualPhotos(uris: List<Uri>) {
        if (uris.isEmpty()) return
        // A second batch is ignored while one is still Working.
        if (_manualAdd.value is ManualAddState.Working) return
        _manualAdd.value = ManualAddState.Working
        val app = getApplication<Application>()
        viewModelScope.launch {
            val prep = withContext(Dispatchers.IO) { addManualPhotosPrep(app, uris) }
            if (prep.fresh.isEmpty()) {
                // Failed is reported only when every pick failed and none were duplicates. For
                // example, 3 picks with 3 failures give Failed, while 2 present and 1 failed give
                // Added(0, 2, 1).
                _manualAdd.value = if (prep.failed > 0 && prep.alreadyPresent == 0) {
                    ManualAddState.Failed("Couldn't add those photos — try again")
                } else {
                    ManualAddState.Added(0, prep.alreadyPresent, prep.failed)
                }
                return@launch
            }
            // Only fresh picks are attached; duplicates and failures are counted only.
            val attachedOk = withContext(Dispatchers.IO) { addManualPhotosAttach(prep) }
            if (!attachedOk) {
                _manualAdd.value = ManualAddState.Failed("Couldn't add photos — try again")
                return@launch
            }
            // Sync runs only after the manual attach succeeded.
            stagedRecordRepository.enqueueAndSync(postingId)
            _manualAdd.value = ManualAddState.Added(prep.fresh.size, prep.alreadyPresent, prep.failed)
        }
    }

    /** Loads the camera-roll photos newer than [windowStart], given the already staged media ids. */
    private suspend fun loadCameraPhotos(context: Application): List<CameraPhoto> =
        CameraRoll.newSince(context, windowStart, stagedStore.allStagedMediaIds())

    /**
     * Looks up the latest camera-roll photos newer than [windowStart], given the already staged media
     * ids, so they can be merged into the current set.
     */
    private suspend fun mergeLatestCameraPhotos(context: Application): List<CameraPhoto> =
        CameraRoll.newSince(context, windowStart, stagedStore.allStagedMediaIds())

    /**
     * How many existing listing photos the posting already has, or `null` when the photos are
     * unavailable or the lookup fails. `Empty`/`Disabled` → 0.
     */
    private suspend fun existingPhotoCount(): Int? =
        runCatching {
            when (val r = existingPhotosSource.listingPhotos(postingId)) {
                is ListingPhotos.Available -> r.photos.size
                ListingPhotos.Empty, ListingPhotos.Disabled -> 0
                // Unavailable yields null, not 0, so callers can tell an unknown count from an empty
                // listing.
                ListingPhotos.Unavailable -> null
            }
        }.getOrNull()

    /**
     * The persisted video quality name for this account, normalized through
     * [VideoQuality.fromName]; with no prefs store wired, `null` is passed in.
     */
    private fun importSessionVideosQualityName(): String =
        VideoQuality.fromName(uiPrefs?.videoQualityName).name

    /**
     * Store write for [confirm]: stages the chosen photos as `(mediaId, uri)` pairs for this
     * posting in the shared [StagedPhotoStore], with the placement's stored target. Returns the
     * store's result.
     */
    private fun confirmAttach(
        chosen: List<ReviewPhoto>,
        placement: PhotoPlacement,
    ): Boolean = stagedStore.attach(
        postingId = postingId,
        dealerId = dealerId,
        openedAt = System.currentTimeMillis(),
        newPhotos = chosen.map { it.mediaId to it.uri },
        placement = placement.stored,
    )

    /**
     * Prep for [addManualPhotos]. Resolves the raw picked URIs through the shared
     * [ManualPhotoImporter], drops ids already staged for this posting, dedups the batch, and
     * reports how many were already added along with the importer's failures.
     */
    private suspend fun addManualPhotosPrep(
        context: Application,
        uris: List<Uri>,
    ): ManualPrep {
        val outcome = ManualPhotoImporter.resolve(context, uris)

        // Ids already staged for this posting, or repeated within the batch,
        // count as already added instead of being attached again.
        val claimed = stagedStore.stagedMediaIds(postingId)
        val seen = HashSet<Long>()
        val fresh = ArrayList<Pair<Long, String>>(outcome.resolved.size)
        var alreadyAdded = 0
        for (r in outcome.resolved) {
            // A short-circuit skips seen.add for claimed ids. Example: batch ids [5, 5, 7] with 7
            // staged gives fresh [5] and alreadyAdded 2.
            if (r.mediaId in claimed || !seen.add(r.mediaId)) {
                alreadyAdded++
            } else {
                fresh += r.mediaId to r.uri
            }
        }
        // Importer failures pass through unchanged. They are not counted in alreadyAdded.
        return ManualPrep(fresh, alreadyAdded, outcome.failed)
    }

    /**
     * State write for [addManualPhotos]: attaches the fresh `(mediaId, uri)` pairs the prep
     * resolved to this posting via the shared [StagedPhotoStore], leaving the placement target at
     * the store's default. Returns the store's result.
     */
    private fun addManualPhotosAttach(prep: ManualPrep): Boolean =
        stagedStore.attach(
            postingId = postingId,
            dealerId = dealerId,
            openedAt = System.currentTimeMillis(),
            newPhotos = prep.fresh,
        )

    override fun onCleared() {
        // Unregisters the observers, whose callbacks reference this ViewModel, so the content
        // resolver no longer holds it once it is cleared.
        stopWatching()
        super.onCleared()
    }

    data class ManualPrep(
        val fresh: List<Pair<Long, String>>,
        val alreadyPresent: Int,
        val failed: Int,
    )
}
