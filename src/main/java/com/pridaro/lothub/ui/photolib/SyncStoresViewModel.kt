/*
 * Builds the per-store rows of a multi-store photo sync screen by combining three sources: a store
 * list fetched here, the persisted store selections, and every WorkManager job tagged
 * "photolib-download". load() fills storesLoad, and uiState is recomputed whenever any of the
 * three sources emits. select, downloadOnCellular and deselect write the selection store and
 * enqueue or cancel download work. Those changes then come back through the selections and
 * WorkInfo flows to update the rows. Whether the network is metered is read once per recompute and
 * is not observed on its own.
 */
package com.pridaro.lothub.ui.photolib

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.pridaro.lothub.data.auth.AuthRepository
import com.pridaro.lothub.data.model.StoresRepository
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.photolib.PhotoDownloadQueue
import com.pridaro.lothub.data.photolib.PhotoLibraryIndexStore
import com.pridaro.lothub.data.photolib.PhotoLibraryStore
import com.pridaro.lothub.data.photolib.SelectionStatus
import com.pridaro.lothub.data.photolib.StaleCoversStore
import com.pridaro.lothub.data.photolib.StoreSelection
import com.pridaro.lothub.data.photolib.SyncedStoresStore
import com.pridaro.lothub.ui.common.ErrorKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Drives the "Sync multiple stores" screen. It:
 *  - fetches the store list itself (its own sealed load state),
 *  - combines it with [SyncedStoresStore.selections] and the download WorkInfos
 *    so a per-store download state can be derived for the whole list at once.
 */
class SyncStoresViewModel(
    app: Application,
    private val storesRepository: StoresRepository,
    private val authRepository: AuthRepository,
    private val syncedStoresStore: SyncedStoresStore,
    private val indexStore: PhotoLibraryIndexStore,
    private val fileStore: PhotoLibraryStore,
    private val downloadQueue: PhotoDownloadQueue,
    private val staleCoversStore: StaleCoversStore,
) : AndroidViewModel(app) {

    private data class StoreUi(val dealerId: Long, val name: String, val type: String?)

    /**
     * Maps one-to-one onto uiState: Loading, Error, and Loaded, which becomes Empty or Success
     * depending on whether the list is empty.
     */
    private sealed interface StoresLoad {
        data object Loading : StoresLoad
        data class Loaded(val stores: List<StoreUi>) : StoresLoad
        data class Error(val kind: ErrorKind) : StoresLoad
    }

    /**
     * Starts as Loading, so uiState shows a spinner until the first fetch from init settles, and
     * load() resets it to Loading on each call.
     */
    private val storesLoad = MutableStateFlow<StoresLoad>(StoresLoad.Loading)

    /**
     * A single flow covers the download work of every store, and infoFor narrows it to one store
     * by its dealer tag.
     */
    private val workInfos: Flow<List<WorkInfo>> =
        WorkManager.getInstance(app).getWorkInfosByTagFlow("photolib-download")

    /**
     * combine emits nothing until each of the three flows has emitted once. WhileSubscribed(5_000)
     * keeps the upstream collection alive for five seconds after the last collector leaves, so a
     * quick resubscribe does not restart it.
     */
    val uiState: StateFlow<SyncStoresUiState> =
        combine(storesLoad, syncedStoresStore.selections, workInfos) { load, selections, infos ->
            when (load) {
                is StoresLoad.Loading -> SyncStoresUiState.Loading
                is StoresLoad.Error -> SyncStoresUiState.Error(load.kind)
                is StoresLoad.Loaded -> if (load.stores.isEmpty()) {
                    SyncStoresUiState.Empty
                } else {
                    // Sampled once per emission and shared by all rows. A connectivity change
                    // alone does not refresh the rows until one of the three flows emits again.
                    val unmetered = isNetworkUnmetered()
                    SyncStoresUiState.Success(
                        load.stores.map { s ->
                            val sel = selections[s.dealerId]
                            val wi = infoFor(s.dealerId, infos)
                            StoreRowUi(
                                dealerId = s.dealerId,
                                name = s.name,
                                type = s.type,
                                state = deriveState(sel, wi, unmetered),
                                allowCellular = sel?.allowCellular ?: false,
                            )
                        },
                    )
                }
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SyncStoresUiState.Loading)

    /**
     * The buffer of one lets tryEmit succeed from the coroutine without suspending. With no
     * replay, an emission made while nothing is collecting is lost.
     */
    private val _signedOut = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Emits when stored credentials are rejected (401/403) with no session left. */
    val signedOut: SharedFlow<Unit> = _signedOut.asSharedFlow()

    init { load() }

    /**
     * Each call starts a fresh fetch, and its result, whether success or failure, overwrites
     * storesLoad.
     */
    fun load() {
        storesLoad.value = StoresLoad.Loading
        viewModelScope.launch {
            when (val result = storesRepository.fetchAllStores()) {
                is ApiResult.Success -> storesLoad.value = StoresLoad.Loaded(
                    result.data.map { StoreUi(it.dealerId, it.dealerName, it.dealerType) },
                )
                is ApiResult.NetworkError -> storesLoad.value = StoresLoad.Error(ErrorKind.Network)
                is ApiResult.HttpError -> {
                    // Credentials rejected => signal sign-out, but only when
                    // there's no session left.
                    if ((result.code == 401 || result.code == 403) && !authRepository.hasSession()) {
                        // Sign-out is signalled only for 401 or 403 with no remaining session; in
                        // every HttpError case the screen still shows a Server error.
                        _signedOut.tryEmit(Unit)
                    }
                    storesLoad.value = StoresLoad.Error(ErrorKind.Server)
                }
            }
        }
    }

    /** Record the selection, then enqueue a download that is not allowed on cellular. */
    fun select(dealerId: Long, name: String) {
        syncedStoresStore.select(dealerId, name)
        // New or re-selected stores always start as not allowed on cellular.
        downloadQueue.enqueue(dealerId, allowCellular = false, replace = true)
    }

    fun retry(dealerId: Long, name: String) {
        // Goes through select, so a retry is enqueued with allowCellular = false even if cellular
        // had been allowed before.
        select(dealerId, name)
    }

    /** Allow cellular for this store and enqueue its download over cellular. */
    fun downloadOnCellular(dealerId: Long) {
        syncedStoresStore.setAllowCellular(dealerId, true)
        downloadQueue.enqueue(dealerId, allowCellular = true, replace = true)
    }

    /** Cancel the worker and drop the selection, then wipe the files + index +
     *  stale covers off-main on IO. */
    fun deselect(dealerId: Long) {
        // The job is cancelled and the selection dropped before the IO purge is launched, so the
        // row turns NotSynced at once.
        downloadQueue.cancel(dealerId)
        syncedStoresStore.deselect(dealerId)
        viewModelScope.launch(Dispatchers.IO) {
            fileStore.purgeStore(dealerId)
            indexStore.clear(dealerId)
            staleCoversStore.clearForDealer(dealerId)
        }
    }

    /** Pick the most relevant WorkInfo for a store: a RUNNING one if present,
     *  else ENQUEUED/BLOCKED, else any, else null. */
    private fun infoFor(dealerId: Long, infos: List<WorkInfo>): WorkInfo? {
        val tag = PhotoDownloadQueue.dealerTag(dealerId)
        // Matches by tag membership, so jobs of other stores sharing the general download tag are
        // excluded.
        val forStore = infos.filter { tag in it.tags }
        // For example, with one SUCCEEDED and one ENQUEUED job for a store, the ENQUEUED job wins.
        // If the store has only finished jobs, the first one in list order is returned.
        return forStore.firstOrNull { it.state == WorkInfo.State.RUNNING }
            ?: forStore.firstOrNull {
                it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.BLOCKED
            }
            ?: forStore.firstOrNull()
    }

    /**
     * The order of checks matters: no selection always gives NotSynced, live work overrides the
     * stored status, and only then does the stored status apply. So a store whose status is ERROR
     * but that has a new ENQUEUED job shows Queued or PausedNoWifi, not Error.
     */
    private fun deriveState(sel: StoreSelection?, info: WorkInfo?, networkUnmetered: Boolean): StoreDownloadUi {
        if (sel == null) return StoreDownloadUi.NotSynced
        return when {
            info != null && info.state == WorkInfo.State.RUNNING -> {
                // If the progress data has no "done" yet, the stored photo count is used. So with
                // sel.photos = 120 and no progress, the row shows Downloading(120, 0).
                val done = info.progress.getInt("done", sel.photos)
                val total = info.progress.getInt("total", 0)
                StoreDownloadUi.Downloading(done, total)
            }
            info?.state == WorkInfo.State.ENQUEUED || info?.state == WorkInfo.State.BLOCKED -> {
                // Waiting on a metered network for a store not allowed on cellular:
                // show it as "Paused · Wi-Fi only" instead of "Queued".
                if (!sel.allowCellular && !networkUnmetered) StoreDownloadUi.PausedNoWifi
                else StoreDownloadUi.Queued
            }
            // Reached when there is no job, or when the picked job has already finished, failed or
            // been cancelled.
            sel.status == SelectionStatus.ERROR -> StoreDownloadUi.Error(friendlyError(sel.lastError))
            sel.status == SelectionStatus.SYNCED -> StoreDownloadUi.Synced(
                cars = sel.cars, photos = sel.photos, bytes = sel.bytes, updatedAt = sel.updatedAt,
            )
            else -> StoreDownloadUi.Queued
        }
    }

    /**
     * Only the code "auth" gets the sign-in message; null and every other code get the retry text.
     */
    private fun friendlyError(code: String?): String =
        if (code == "auth") "Sign-in needed to download" else "Couldn't download — tap to retry"

    /**
     * Any missing piece, whether the connectivity service, the active network or its capabilities,
     * counts as metered. So while offline, stores not allowed on cellular show PausedNoWifi.
     */
    private fun isNetworkUnmetered(): Boolean {
        val app = getApplication<Application>()
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }
}
