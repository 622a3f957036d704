package com.pridaro.lothub.ui.photos

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pridaro.lothub.data.media.ManualPhotoImporter
import com.pridaro.lothub.data.photos.ExistingPhotosSource
import com.pridaro.lothub.data.photos.ListingPhotos
import com.pridaro.lothub.data.photos.ListingSendArrangementStore
import com.pridaro.lothub.data.photos.PhotoOrigin
import com.pridaro.lothub.data.photos.PhotoPlacement
import com.pridaro.lothub.data.photos.SendArrangementEntry
import com.pridaro.lothub.data.photos.VehiclePhoto
import com.pridaro.lothub.data.staged.StagedPhotoStore
import com.pridaro.lothub.data.staged.StagedRecordRepository
import com.pridaro.lothub.data.sync.CarSyncQueue
import com.pridaro.lothub.data.sync.CarSyncStatusStore
import com.pridaro.lothub.data.sync.SyncChangeSummary
import com.pridaro.lothub.ui.common.ManualAddState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Backs the photos screen for one staged record: the order of the staged new photos and
 * the listing's existing ones, marks for removal, the save state, manual adds and the
 * send flow.
 */
class VehiclePhotosViewModel(
    app: Application,
    private val postingId: Long,
    private val stagedStore: StagedPhotoStore,
    private val existingPhotosSource: ExistingPhotosSource,
    private val stagedRecordRepository: StagedRecordRepository,
    private val carSyncQueue: CarSyncQueue,
    private val arrangementStore: ListingSendArrangementStore,
    private val carSyncStatusStore: CarSyncStatusStore,
) : AndroidViewModel(app) {

    private val _uiState = MutableStateFlow<VehiclePhotosUiState>(VehiclePhotosUiState.Loading)
    val uiState: StateFlow<VehiclePhotosUiState> = _uiState.asStateFlow()

    /**
     * With a collector attached, the one-slot buffer lets tryEmit succeed without suspending. A
     * second event while one is still buffered is dropped.
     */
    private val _saved = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val saved: SharedFlow<Unit> = _saved.asSharedFlow()

    private val _manualAdd = MutableStateFlow<ManualAddState>(ManualAddState.Idle)
    val manualAdd: StateFlow<ManualAddState> = _manualAdd.asStateFlow()

    /** One-shot toasts for failed actions and a missing camera app. */
    private val _toast = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val toast: SharedFlow<String> = _toast.asSharedFlow()

    /** `"<mediaId>.jpg"` → mediaId, for the *current* success state's photos. */
    private var mediaIdByFilename: Map<String, Long> = emptyMap()

    /** The running load, cancelled when a newer load starts. */
    private var loadJob: Job? = null

    init {
        load()
    }

    /**
     * Fast first paint from the staged photos, then merges in the listing's existing
     * photos. [VehiclePhotosUiState.Error] only when nothing is staged and the listing's
     * photos couldn't be fetched.
     */
    fun load() {
        _uiState.value = VehiclePhotosUiState.Loading
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            val record = withContext(Dispatchers.IO) { stagedStore.get(postingId) }
            val staged = record?.photos.orEmpty()
            val placement = PhotoPlacement.fromStored(record?.placement)
            val filenameToMediaId = mutableMapOf<String, Long>()
            val newPhotos =
                staged.map { photo ->
                    val name = "${photo.mediaId}.jpg"
                    filenameToMediaId[name] = photo.mediaId
                    VehiclePhoto(
                        filename = name,
                        position = 0,
                        thumbnailUrl = photo.uri,
                        fullUrl = photo.uri,
                        origin = PhotoOrigin.NEW,
                    )
                }
            // Replaced before the fetch, so manual adds dedupe against the staged ids while the
            // listing loads.
            mediaIdByFilename = filenameToMediaId
            // First paint with just the new photos, then merge in the listing's photos.
            if (newPhotos.isNotEmpty()) {
                // Interim state with existingKnown = false. confirmSend refuses with
                // existing_unavailable until the merge below lands.
                _uiState.value =
                    VehiclePhotosUiState.Success(
                        newPhotos.reindexed(),
                        existingUnavailable = false,
                        loadedExistingCount = 0,
                        existingKnown = false,
                        placement = placement,
                    )
            }
            // Any exception from the lookup is treated as Unavailable.
            val listingResult = runCatching { withContext(Dispatchers.IO) { existingPhotosSource.listingPhotos(postingId) } }
                .getOrDefault(ListingPhotos.Unavailable)
            ensureActive()
            val existing: List<VehiclePhoto>
            val existingUnavailable: Boolean
            val existingKnown: Boolean
            when (listingResult) {
                is ListingPhotos.Available -> {
                    existing = listingResult.photos
                    existingUnavailable = false
                    existingKnown = true
                }
                ListingPhotos.Unavailable -> {
                    existing = emptyList()
                    existingUnavailable = true
                    existingKnown = false
                }
                // Empty and Disabled both count as known with no photos, so a send is allowed.
                ListingPhotos.Empty, ListingPhotos.Disabled -> {
                    existing = emptyList()
                    existingUnavailable = false
                    existingKnown = true
                }
            }
            // LAST puts the new photos after the listing's ones; otherwise they go first.
            val combined =
                if (placement == PhotoPlacement.LAST) (existing + newPhotos).reindexed()
                else (newPhotos + existing).reindexed()
            _uiState.value =
                when {
                    combined.isNotEmpty() ->
                        VehiclePhotosUiState.Success(
                            photos = combined,
                            existingUnavailable = existingUnavailable,
                            loadedExistingCount = existing.size,
                            existingKnown = existingKnown,
                            loadedExistingKeys = existing.map { it.key },
                            placement = placement,
                        )
                    // Nothing staged and the listing's photos couldn't be fetched.
                    !existingKnown -> VehiclePhotosUiState.Error
                    else -> VehiclePhotosUiState.Empty
                }
        }
    }

    fun move(
        from: Int,
        to: Int,
    ) {
        val current = _uiState.value as? VehiclePhotosUiState.Success ?: return
        // Out-of-range indices are ignored, so moveUp(0) and moveDown(last) do nothing.
        if (from == to || from !in current.photos.indices || to !in current.photos.indices) return
        val mutable = current.photos.toMutableList()
        // Both indices refer to positions in the full list, so `to` is the final index. Example:
        // [a,b,c] with move(0,2) gives [b,c,a].
        mutable.add(to, mutable.removeAt(from))
        _uiState.value = current.copy(photos = mutable.reindexed())
    }

    fun moveUp(index: Int) = move(index, index - 1)

    fun moveDown(index: Int) = move(index, index + 1)

    /**
     * Switches where the new photos go relative to the existing ones, reorders the
     * list to match and persists the choice.
     */
    fun setPlacement(placement: PhotoPlacement) {
        val current = _uiState.value as? VehiclePhotosUiState.Success ?: return
        if (current.placement == placement) return
        // partition keeps each group's relative order. Any interleaving of new and existing photos
        // is lost.
        val (newPhotos, existing) = current.photos.partition { it.origin == PhotoOrigin.NEW }
        val reordered =
            if (placement == PhotoPlacement.LAST) (existing + newPhotos).reindexed()
            else (newPhotos + existing).reindexed()
        _uiState.value = current.copy(photos = reordered, placement = placement)
        viewModelScope.launch {
            // The on-screen order has already changed; the outcome of this write is never
            // reported.
            withContext(Dispatchers.IO) { stagedStore.setPlacement(postingId, placement.stored) }
        }
    }

    /**
     * Moves [from] to [target]'s position and drops the displaced photo — removed from
     * staging when it was a new one.
     */
    fun replace(
        from: Int,
        target: Int,
    ) {
        val current = _uiState.value as? VehiclePhotosUiState.Success ?: return
        if (from == target || from !in current.photos.indices || target !in current.photos.indices) return
        // Read before mutating, since the removal shifts indices.
        val displaced = current.photos[target]
        val mutable = current.photos.toMutableList()
        val moved = mutable.removeAt(from)
        // After removeAt(from), every index above from shifts down by one. For target > from,
        // target − 1 is therefore still the displaced photo. Example: [a,b,c,d] with from=1,
        // target=3 gives [a,c,b]; the list shrinks by one.
        val insertAt = if (target > from) target - 1 else target
        mutable[insertAt] = moved
        _uiState.value = current.copy(photos = mutable.reindexed())
        // Only NEW photos touch staging. A displaced existing photo just leaves the list.
        removeStagedIfNew(displaced)
    }

    /** Toggles the removal mark of the photo at [index]. */
    fun toggleMarkedForRemoval(index: Int) {
        val current = _uiState.value as? VehiclePhotosUiState.Success ?: return
        val photo = current.photos.getOrNull(index) ?: return
        // Marks are keyed by photo key, not index, so they follow a photo through moves.
        val key = photo.key
        val marked =
            if (key in current.markedForRemoval) current.markedForRemoval - key
            else current.markedForRemoval + key
        _uiState.value = current.copy(markedForRemoval = marked)
    }

    /**
     * Marks every photo for removal, or — when EVERY photo is already marked — clears
     * them all.
     */
    fun markAllForRemoval() {
        val current = _uiState.value as? VehiclePhotosUiState.Success ?: return
        if (current.photos.isEmpty()) return
        val allKeys = current.photos.map { it.key }.toSet()
        // Extra keys in the mark set, such as those of replaced photos, don't affect this test.
        val marked = if (current.markedForRemoval.containsAll(allKeys)) emptySet() else allKeys
        _uiState.value = current.copy(markedForRemoval = marked)
    }

    /** Drops a displaced NEW photo from staging. */
    private fun removeStagedIfNew(photo: VehiclePhoto): Job? {
        if (photo.origin != PhotoOrigin.NEW) return null
        // Photos with no staged mediaId, such as those staged after the last load, are skipped.
        val mediaId = mediaIdByFilename[photo.filename] ?: return null
        return viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { stagedStore.remove(postingId, mediaId) }
            // A sync is queued only when the removal succeeded.
            if (ok) stagedRecordRepository.enqueueAndSync(postingId) else _toast.tryEmit("Couldn't remove that photo — try again")
        }
    }

    /** Commits the kept new-photo order back to staging, then enqueues a sync. */
    fun save() {
        val current = _uiState.value as? VehiclePhotosUiState.Success ?: return
        // Blocks a second reorder while one is still running.
        if (current.saving) return
        val orderedMediaIds =
            current.keptPhotos
                .filter { it.origin == PhotoOrigin.NEW }
                .mapNotNull { mediaIdByFilename[it.filename] }
        // saving is never set here; the screen is told it's saved straight away.
        if (orderedMediaIds.isEmpty()) {
            // No staged photos to reorder.
            _saved.tryEmit(Unit)
            return
        }
        _uiState.value = current.copy(saving = true)
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { stagedStore.reorder(postingId, orderedMediaIds) }
            if (ok) {
                stagedRecordRepository.enqueueAndSync(postingId)
                _saved.tryEmit(Unit)
            } else {
                // Stay on the pane so the order isn't lost.
                (_uiState.value as? VehiclePhotosUiState.Success)?.let {
                    _uiState.value = it.copy(saving = false)
                }
                _toast.tryEmit("Couldn't save the order — try again")
            }
        }
    }

    /**
     * Stages the picked photos into the record; the result summary lands in
     * [manualAdd], and when anything was added the photo list reloads.
     */
    fun addManualPhotos(uris: List<Uri>) {
        if (uris.isEmpty()) return
        // A pick made while an import runs is dropped.
        if (_manualAdd.value is ManualAddState.Working) return
        _manualAdd.value = ManualAddState.Working
        val context = getApplication<Application>()
        viewModelScope.launch {
            val prep =
                withContext(Dispatchers.IO) {
                    // Dedupe covers only ids known from the last load.
                    val known = mediaIdByFilename.values.toSet()
                    val fresh = mutableListOf<Pair<Long, String>>()
                    var alreadyPresent = 0
                    var failed = 0
                    for (uri in uris) {
                        // An import that throws counts as failed.
                        val imported = runCatching { ManualPhotoImporter.resolve(context, listOf(uri)).resolved.single().let { it.mediaId to it.uri } }.getOrNull()
                        when {
                            imported == null -> failed++
                            imported.first in known -> alreadyPresent++
                            else -> fresh += imported
                        }
                    }
                    Prep(fresh, alreadyPresent, failed)
                }
            if (prep.fresh.isEmpty()) {
                // Everything deduped (or every import failed): nothing to stage.
                _manualAdd.value =
                    if (prep.failed > 0 && prep.alreadyPresent == 0) {
                        ManualAddState.Failed("Couldn't add those photos — try again")
                    } else {
                        ManualAddState.Added(0, prep.alreadyPresent, prep.failed)
                    }
                return@launch
            }
            val enqueued = withContext(Dispatchers.IO) { stagedStore.attach(postingId, null, System.currentTimeMillis(), prep.fresh) }
            if (enqueued) {
                stagedRecordRepository.enqueueAndSync(postingId)
                _manualAdd.value =
                    ManualAddState.Added(prep.fresh.size, prep.alreadyPresent, prep.failed)
                // Reloading resets to Loading and rebuilds the state, so unsaved moves and removal
                // marks are dropped.
                load()
            } else {
                _manualAdd.value = ManualAddState.Failed("Couldn't add photos — try again")
            }
        }
    }

    /**
     * Opens the send confirmation, unless there is nothing to send or a send is
     * already running. [confirmSend] does the work.
     */
    fun requestSend() {
        val s = _uiState.value as? VehiclePhotosUiState.Success ?: return
        // && binds tighter than ||: refuse when there is nothing at all, or when a send is
        // running.
        if (s.totalCount == 0 && s.photos.isEmpty() || s.sendState == SendUiState.Sending) return
        _uiState.value = s.copy(sendState = SendUiState.Confirming)
    }

    fun cancelSend() {
        val s = _uiState.value as? VehiclePhotosUiState.Success ?: return
        if (s.sendState == SendUiState.Sending) return
        _uiState.value = s.copy(sendState = SendUiState.Idle)
    }

    /**
     * Runs the confirmed send: refuses when the listing's photos are unknown or a kept
     * existing photo can't be kept, otherwise marks the state Sending and queues the work.
     */
    fun confirmSend() {
        val s = _uiState.value as? VehiclePhotosUiState.Success ?: return
        if (s.sendState == SendUiState.Sending || s.sendState == SendUiState.Queued) return
        if (!s.existingKnown) {
            _uiState.value =
                s.copy(sendState = SendUiState.Failed(retryable = true, reason = "existing_unavailable"))
            return
        }
        if (s.hasUnkeepableExisting) {
            _uiState.value =
                s.copy(sendState = SendUiState.Failed(retryable = false, reason = "not_keepable"))
            return
        }
        if (s.totalCount == 0 && s.photos.isEmpty()) {
            // Nothing to send.
            _uiState.value = s.copy(sendState = SendUiState.Idle)
            return
        }
        _uiState.value = s.copy(sendState = SendUiState.Sending)
        viewModelScope.launch {
            // Built from the snapshot taken at confirm time; edits made after that aren't sent.
            val ok =
                withContext(Dispatchers.IO) {
                    runCatching {
                        // The arrangement is saved first. If that throws, nothing is enqueued and
                        // ok is false.
                        confirmSend(s)
                    }.isSuccess
                }
            if (ok) stagedRecordRepository.enqueueAndSync(postingId)
            // Re-read, since the state may have changed during the send. If it's no longer
            // Success, the result is dropped.
            val latest = _uiState.value as? VehiclePhotosUiState.Success ?: return@launch
            _uiState.value =
                latest.copy(
                    sendState = if (ok) SendUiState.Queued else SendUiState.Failed(retryable = true, reason = "not_queued"),
                )
        }
    }

    /**
     * Confirms (Send): persists the staged carry-over order, enqueues the listing update,
     * and flips the send state to [SendUiState.Queued].
     */
    private suspend fun confirmSend(s: VehiclePhotosUiState.Success) {
        // Carry the kept order of user-added photos forward, keyed by mediaId.
        val keptInOrder = s.keptPhotos.filter { it.origin == PhotoOrigin.NEW }
        val orderedMediaIds = keptInOrder.mapNotNull { mediaIdByFilename[it.filename] }
        // No reorder call is made when no kept user-added photo has a known mediaId.
        if (orderedMediaIds.isNotEmpty()) {
            val reordered = withContext(Dispatchers.IO) { reorderStagedPhotos(orderedMediaIds) }
            if (!reordered) error("Staged photo order not saved")
        }
        // User-added photos marked for removal are removed from staging before the signature
        // below is taken from it.
        s.photos
            .filter { it.origin == PhotoOrigin.NEW && s.markedForRemoval.contains(it.key) }
            .mapNotNull { removeStagedIfNew(it) }
            .joinAll()
        // The send arrangement: existing photos by server imageId, user-added photos by
        // mediaId. An existing photo without an imageId makes the arrangement invalid.
        var arrangementValid = true
        val arrangement = mutableListOf<SendArrangementEntry>()
        for (photo in s.keptPhotos) {
            when (photo.origin) {
                PhotoOrigin.EXISTING -> {
                    val id = photo.imageId
                    if (id.isNullOrBlank()) {
                        arrangementValid = false
                        // Stops at the first such photo. The partial list is then discarded, yet the
                        // change summary and enqueue below still run.
                        break
                    }
                    arrangement += SendArrangementEntry.Kept(id)
                }
                PhotoOrigin.NEW -> {
                    // Photos without a known mediaId are left out.
                    mediaIdByFilename[photo.filename]?.let { arrangement += SendArrangementEntry.Added(it) }
                }
            }
        }
        // Stored only when valid, along with the loaded existing image ids no longer kept.
        if (arrangementValid) {
            val keptImageIds = s.keptPhotos
                .filter { it.origin == PhotoOrigin.EXISTING }
                .mapNotNull { it.imageId }.toSet()
            // Example: loaded keys a, b, c with kept imageIds c, a give deleted [b]. Blank keys are
            // never listed.
            val deletedImageIds = s.loadedExistingKeys.filter { it.isNotBlank() && it !in keptImageIds }
            val signature = carSyncQueue.signatureOf(postingId)
            withContext(Dispatchers.IO) { storeSendArrangement(arrangement, signature, deletedImageIds) }
        }
        // Record the local change summary.
        val keptExisting = s.keptPhotos.filter { it.origin == PhotoOrigin.EXISTING }
        carSyncStatusStore.recordChange(
            postingId = postingId,
            change = SyncChangeSummary(
                added = s.newCount,
                removed = s.removedExistingCount,
                reordered = reorderedCount(
                    loadedOrder = s.loadedExistingKeys,
                    currentOrder = keptExisting.map { it.key },
                ),
            ),
        )
        // Dealer id from the staged row; null when the row is missing.
        val dealerId = withContext(Dispatchers.IO) { loadDealerId() }
        // Enqueued even when the arrangement was invalid or dealerId is null.
        carSyncQueue.enqueue(postingId, dealerId)
        // Read again after the suspensions above, since the state may have changed. Only a Success
        // state is marked Queued.
        val latest = _uiState.value
        if (latest is VehiclePhotosUiState.Success) {
            _uiState.value = latest.copy(sendState = SendUiState.Queued)
        }
    }

    /**
     * The dealer id recorded on this vehicle's staged-photos row, or null when there is no row.
     */
    private suspend fun loadDealerId(): Long? =
        stagedStore.get(postingId)?.dealerId

    /**
     * Persists the staged photos' display order for this vehicle, keyed by mediaId.
     */
    private suspend fun reorderStagedPhotos(orderedMediaIds: List<Long>): Boolean =
        stagedStore.reorder(postingId, orderedMediaIds)

    /**
     * Persists the send arrangement for this vehicle together with the queue's current
     * [localSignature] and the existing image ids this edit removes ([deletedImageIds]).
     */
    private suspend fun storeSendArrangement(
        arrangement: List<SendArrangementEntry>,
        localSignature: String,
        deletedImageIds: List<String>,
    ) {
        // Arrangement, signature and deleted ids are written together in one call under postingId.
        arrangementStore.put(postingId, arrangement, localSignature, deletedImageIds)
    }

    /**
     * How many photos of [currentOrder] were moved relative to [loadedOrder]: the count
     * minus the longest run still in its original relative order
     * (`N − LIS(current positions)`). Ids present only in [currentOrder] are ignored.
     */
    private fun reorderedCount(
        loadedOrder: List<String>,
        currentOrder: List<String>,
    ): Int {
        // Worked example: loaded [a,b,c], current [c,a,b] gives merge [2,0,1]. The longest
        // increasing run is [0,1], length 2, so 3 − 2 = 1 photo counts as moved. Keys missing from
        // loadedOrder are dropped before counting.
        if (currentOrder.size <= 1) return 0
        val loadedIndex = loadedOrder.withIndex().associate { (i, id) -> id to i }
        val merge = currentOrder.mapNotNull { loadedIndex[it] }
        if (merge.size <= 1) return 0
        // Longest-increasing-subsequence length via the classic DP — N is one
        // listing's photo count (small), so O(N²) is trivial here.
        val lis = IntArray(merge.size) { 1 }
        for (i in merge.indices) {
            for (j in 0 until i) {
                if (merge[j] < merge[i] && lis[j] + 1 > lis[i]) lis[i] = lis[j] + 1
            }
        }
        // merge has at least two entries here, so maxOrNull never yields null. Every run length
        // lies between 1 and merge.size.
        val keep = lis.maxOrNull() ?: merge.size
        return (merge.size - keep).coerceAtLeast(0)
    }

    /** "No camera app found on this device" one-shot toast. */
    fun notifyNoCameraApp() {
        _toast.tryEmit("No camera app found on this device")
    }

    /**
     * Photos already at their index keep the same instance.
     */
    private fun List<VehiclePhoto>.reindexed(): List<VehiclePhoto> = mapIndexed { i, p -> if (p.position == i) p else p.copy(position = i) }

    /** Outcome of preparing manual picks: new (mediaId, filename) pairs plus skip counts. */
    private data class Prep(
        val fresh: List<Pair<Long, String>>,
        val alreadyPresent: Int,
        val failed: Int,
    )
}
