package com.pridaro.lothub.ui.printqueue

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pridaro.lothub.data.addendum.AddendumRepository
import com.pridaro.lothub.data.addendum.AddonCatalogue
import com.pridaro.lothub.data.addendum.CapturedAddendum
import com.pridaro.lothub.data.addendum.formatCents
import com.pridaro.lothub.data.model.StoresRepository
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.printqueue.PrintQueueItem
import com.pridaro.lothub.data.printqueue.PrintQueueRepository
import com.pridaro.lothub.data.printqueue.PrintQueueStore
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PrintQueueViewModel(
    private val store: PrintQueueStore,
    private val repository: PrintQueueRepository,
    private val storesRepository: StoresRepository,
    // Null where add-ons are not available; the add-on surface then reports itself unavailable.
    private val addendumRepository: AddendumRepository? = null,
) : ViewModel() {

    private val _dealerNames = MutableStateFlow<Map<Long, String>>(emptyMap())
    /**
     * "__all__" means no store filter. It is compared by value in the UI state, selection, clear
     * and print paths.
     */
    private val _selectedDealerKey = MutableStateFlow("__all__")

    /**
     * Per-vehicle add-on state keyed by posting id: whether a capture is being fetched,
     * the capture itself, whether one exists, and whether the MSRP changed since.
     */
    private val _addendumRows = MutableStateFlow<Map<Long, AddendumRowUi>>(emptyMap())
    val addendumRows: StateFlow<Map<Long, AddendumRowUi>> = _addendumRows.asStateFlow()

    /**
     * Eagerly sharing, plus an initial value built from the store's current items, makes
     * uiState.value readable right after construction. redownloadDocuments, applyIncludedToVisible
     * and visiblePostingIds read it directly.
     */
    val uiState: StateFlow<PrintQueueUiState> = combine(
        store.items,
        _dealerNames,
        _selectedDealerKey,
        _addendumRows,
    ) { items, dealerNames, selectedDealerKey, addendumRows ->
        items.toUiState(dealerNames, selectedDealerKey, addendumRows)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = store.items.value.toUiState(
            dealerNames = _dealerNames.value,
            selectedDealerKey = _selectedDealerKey.value,
            addendumRows = emptyMap(),
        ),
    )

    init {
        // Store names for the dealer filter; on failure the rows fall back to their own labels.
        viewModelScope.launch {
            when (val result = storesRepository.fetchAllStores()) {
                is ApiResult.Success -> {
                    // If a dealer id appears twice, the last name wins. The fetch runs once per
                    // ViewModel and a failure is not retried.
                    _dealerNames.value = result.data.associate { it.dealerId to it.dealerName }
                }
                is ApiResult.HttpError, is ApiResult.NetworkError -> Unit
            }
        }
    }

    private val _renderState = MutableStateFlow<PrintRenderState>(PrintRenderState.Idle)
    val renderState: StateFlow<PrintRenderState> = _renderState.asStateFlow()

    /**
     * With one buffer slot, tryEmit never suspends. While one toast waits in the buffer a further
     * one is dropped, and with no collector the value is discarded.
     */
    private val _toast = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val toast: SharedFlow<String> = _toast.asSharedFlow()

    // postingId -> a doc fetch is already in flight
    private val refreshingDocuments = mutableSetOf<Long>()

    // postingId -> a doc re-download is running (drives the per-row spinner)
    private val _redownloading = MutableStateFlow<Set<Long>>(emptySet())
    val redownloading: StateFlow<Set<Long>> = _redownloading.asStateFlow()

    /**
     * The add-on sheet. `Hidden` keeps the sheet out of composition entirely; when the
     * add-ons cannot be loaded it shows `Unavailable` with the reason.
     */
    private val _addendumSheet = MutableStateFlow<AddendumSheetUi>(AddendumSheetUi.Hidden)
    val addendumSheet: StateFlow<AddendumSheetUi> = _addendumSheet.asStateFlow()

    // postingId -> a capture-state fetch is already in flight
    private val refreshingAddendums = mutableSetOf<Long>()

    /**
     * Set while a print mixes addendum labels with other documents and waits for the
     * shop to confirm it.
     */
    private val _splitPrintNotice = MutableStateFlow<SplitPrintNotice?>(null)
    val splitPrintNotice: StateFlow<SplitPrintNotice?> = _splitPrintNotice.asStateFlow()

    // The documents of a mixed queue, waiting for the shop to choose between them.
    private var pendingSplitPrint: Pair<List<DocRenderJob>, String>? = null

    // True while a print job is rendering or printing.
    private var printing = false

    /**
     * Re-pull one vehicle's documents from the hub.
     */
    fun redownloadDocuments(postingId: Long) {
        // A second tap while this posting is downloading again is ignored.
        if (postingId in _redownloading.value) return
        _redownloading.value = _redownloading.value + postingId
        // The title comes from the visible rows only, so a vehicle hidden by the dealer filter is
        // named "this car".
        val items = (uiState.value as? PrintQueueUiState.Success)?.items.orEmpty()
        val title = items.firstOrNull { it.postingId == postingId }?.title ?: "this car"
        viewModelScope.launch {
            when (val result = repository.redownloadDocuments(postingId)) {
                is ApiResult.Success -> {
                    // Only exactly 1 is singular; 0 reads "0 documents".
                    val noun = if (result.data == 1) "document" else "documents"
                    _toast.tryEmit("Downloaded ${result.data} $noun again for $title")
                }
                is ApiResult.NetworkError ->
                    _toast.tryEmit("Couldn't reach the hub to download $title again")
                is ApiResult.HttpError -> {
                    // The hub names these codes.
                    val message = when (result.message) {
                        MSRP_CHANGED ->
                            "$title's MSRP changed — re-check the add-ons"
                        NO_ADDENDUM ->
                            "Choose add-ons for $title first"
                        "no_documents" ->
                            "The hub returned no documents for $title"
                        "blank_document" ->
                            "The hub sent a blank document for $title — tell Casey"
                        else -> "Couldn't download $title again (${result.message})"
                    }
                    _toast.tryEmit(message)
                }
            }
            // Reached after every ApiResult branch, clearing the row's spinner.
            _redownloading.value = _redownloading.value - postingId
        }
    }

    /** Create an item or a package for the store of the open sheet. */
    suspend fun createAddon(request: NewAddonRequest): ApiResult<String> {
        // These failures are built locally and never reach the hub.
        val repo = addendumRepository
            ?: return ApiResult.HttpError(0, "Add-ons are not available on this device.")
        // The dealer comes from the open sheet's catalogue, so new add-ons land in the store whose
        // list is shown.
        val dealerId = when (val s = _addendumSheet.value) {
            is AddendumSheetUi.Ready -> s.catalogue.dealerId
            else -> return ApiResult.HttpError(0, "Open a car's add-ons first.")
        }
        return when (request.kind) {
            NewAddonKind.Item ->
                repo.createItem(dealerId, request.name, request.priceCents)
            NewAddonKind.Package ->
                repo.createPackage(
                    dealerId = dealerId,
                    name = request.name,
                    priceCents = request.priceCents,
                    itemIds = request.itemIds,
                    makeDefault = request.makeDefault,
                )
        }
    }

    /** A fresh catalogue for the store of an already-open sheet. */
    suspend fun refreshAddonCatalogue(): AddonCatalogue? {
        val repo = addendumRepository ?: return null
        val ready = _addendumSheet.value as? AddendumSheetUi.Ready ?: return null
        return runCatching { repo.catalogue(ready.catalogue.dealerId) }.getOrNull()
    }

    /**
     * Ask the hub, for every queued vehicle with an addendum document, whether its
     * addendum has already been captured.
     *
     * Runs once per vehicle at a time (`refreshingAddendums`), like
     * `refreshMissingDocuments`, and only for vehicles whose capture is not known yet.
     */
    fun refreshAddendumStates() {
        // Only captureExists is set and captured stays null, so seeded rows still pass the
        // candidate filter below and get confirmed with the hub.
        val repo = addendumRepository ?: return
        // Seed capture state the store already knows, for rows the hub has not confirmed yet.
        val seed = store.items.value.values
            .filter { it.addendumCaptured && _addendumRows.value[it.postingId]?.captureExists != true }
            .associate { it.postingId to (_addendumRows.value[it.postingId] ?: AddendumRowUi()).copy(captureExists = true) }
        if (seed.isNotEmpty()) _addendumRows.value = _addendumRows.value + seed
        // Rows already loading are excluded by refreshingAddendums. Rows with a known capture are
        // never fetched again here.
        val candidates = store.items.value.values.filter { item ->
            item.documents.any { it.docType == "addendum" } &&
                item.postingId !in refreshingAddendums &&
                _addendumRows.value[item.postingId]?.captured == null
        }
        // Fetch the catalogue once for every store the candidates belong to.
        candidates.mapNotNull { it.dealerId }.distinct().forEach { dealerId ->
            viewModelScope.launch { runCatching { repo.catalogue(dealerId) } }
        }
        candidates.forEach { item ->
            val dealerId = item.dealerId ?: return@forEach
            val postingId = item.postingId
            // The posting is marked in flight before the coroutine starts, so a second call made
            // before it runs skips this posting. These sets are plain mutable sets, touched only
            // from calls here and from viewModelScope coroutines on the main dispatcher.
            refreshingAddendums += postingId
            // Mark the row as loading while its capture is fetched.
            _addendumRows.value = _addendumRows.value +
                (postingId to (_addendumRows.value[postingId] ?: AddendumRowUi()).copy(loading = true))
            viewModelScope.launch {
                try {
                    // A thrown error becomes null, which rememberCapture treats as no news,
                    // leaving the known state in place.
                    rememberCapture(postingId, runCatching { repo.captured(dealerId, postingId) }.getOrNull())
                } finally {
                    refreshingAddendums -= postingId
                    _addendumRows.value = _addendumRows.value +
                        (postingId to (_addendumRows.value[postingId] ?: AddendumRowUi()).copy(loading = false))
                }
            }
        }
    }

    /**
     * Fold a capture result into the row state.
     *  - [captured] non-null => the hub has it; the row takes it over.
     *  - [captured] null but the row already [captureExists] => keep the row as it is.
     *  - [captured] null otherwise => keep any known capture and MSRP state.
     */
    private fun rememberCapture(postingId: Long, captured: CapturedAddendum?) {
        val current = _addendumRows.value[postingId]
        // A null must not wipe a capture recorded by markCaptured, which has captureExists set but
        // captured still null.
        if (captured == null && current?.captureExists == true) return
        // A capture from the hub clears msrpChanged. A null result keeps the row's flag, and a
        // null with no row gives false. For example, row {captureExists=false, msrpChanged=true}
        // plus null stays msrpChanged=true.
        _addendumRows.value = _addendumRows.value +
            (postingId to (current ?: AddendumRowUi()).copy(
                captured = captured ?: current?.captured,
                captureExists = captured != null || current?.captureExists == true,
                msrpChanged = if (captured == null && current != null) current.msrpChanged else false,
            ))
    }

    /**
     * Record a capture the clerk just made. The next refresh confirms it against the hub.
     */
    private fun markCaptured(postingId: Long) {
        // Clearing captured puts the row back under refreshAddendumStates' captured == null
        // filter, so the next refresh fetches the stored capture from the hub.
        val current = _addendumRows.value[postingId] ?: AddendumRowUi()
        // Keep no [captured] until the hub returns the stored capture.
        _addendumRows.value = _addendumRows.value +
            (postingId to current.copy(
                captureExists = true, captured = null, msrpChanged = false,
            ))
        // Persist the capture in the store as well.
        runCatching { store.markAddendumCaptured(postingId) }
    }

    /**
     * Flag the row's MSRP as changed since its add-ons were captured.
     */
    private fun markMsrpChanged(postingId: Long) {
        val current = _addendumRows.value[postingId] ?: AddendumRowUi()
        // Only the flag changes; any capture already on the row is kept.
        _addendumRows.value = _addendumRows.value + (postingId to current.copy(msrpChanged = true))
    }

    fun openAddendum(postingId: Long) {
        // A missing or blank title falls back to "this car".
        val title = store.items.value[postingId]?.title?.takeIf { it.isNotBlank() } ?: "this car"
        val repo = addendumRepository
        if (repo == null) {
            _addendumSheet.value = AddendumSheetUi.Unavailable(
                postingId,
                title,
                "Add-ons aren't available in this build. Tell Casey which version you're on.",
            )
            return
        }
        val dealerId = store.items.value[postingId]?.dealerId
        if (dealerId == null) {
            // The store id is not recorded on this device.
            _addendumSheet.value = AddendumSheetUi.Unavailable(
                postingId,
                title,
                "This car's store isn't recorded on this device. Remove it from the queue " +
                    "and add it again, then choose add-ons.",
            )
            return
        }
        // Loading must be set before the launch, because the check below accepts a response only
        // while this Loading for this postingId is still showing.
        _addendumSheet.value = AddendumSheetUi.Loading(postingId, title)
        viewModelScope.launch {
            val catalogue = runCatching { repo.catalogue(dealerId) }.getOrNull()
            if (catalogue == null) {
                _addendumSheet.value = AddendumSheetUi.Unavailable(
                    postingId,
                    title,
                    "This store's add-on list hasn't reached this phone yet. Get a bar of " +
                        "signal and open this again.",
                )
                return@launch
            }
            // Only a missing catalogue blocks the sheet. A failed MSRP or capture fetch still
            // opens it, with null values.
            val msrp = runCatching { repo.vehicleMsrpCents(dealerId, postingId) }.getOrNull()
            val capture = runCatching { repo.captured(dealerId, postingId) }.getOrNull()
            // The row state is updated even if the sheet has been closed since.
            rememberCapture(postingId, capture)
            // Drop it if the sheet was closed, or replaced by another car's, while we
            // were fetching — otherwise a slow response reopens somebody else's sheet.
            val current = _addendumSheet.value
            if (current is AddendumSheetUi.Loading && current.postingId == postingId) {
                // msrpChanged is read after rememberCapture, so a capture just fetched has already
                // cleared it.
                _addendumSheet.value = AddendumSheetUi.Ready(
                    postingId = postingId,
                    title = title,
                    catalogue = catalogue,
                    feedMsrpCents = msrp,
                    existing = capture,
                    msrpChanged = _addendumRows.value[postingId]?.msrpChanged == true,
                )
            }
        }
    }

    fun dismissAddendum() {
        _addendumSheet.value = AddendumSheetUi.Hidden
    }

    fun saveAddendum(postingId: Long, request: AddendumCaptureRequest) {
        val repo = addendumRepository ?: return
        val ready = _addendumSheet.value as? AddendumSheetUi.Ready ?: return
        // The saving flag stops a double tap from submitting twice. A save for any car other than
        // the open sheet's is dropped.
        if (ready.postingId != postingId || ready.saving) return
        // If the vehicle has left the queue, the save is dropped before saving is set, so the
        // sheet stays editable.
        val dealerId = store.items.value[postingId]?.dealerId ?: return
        _addendumSheet.value = ready.copy(saving = true, error = null)
        viewModelScope.launch {
            SaveAddendumJob(repo, dealerId, postingId, request, ready, this@PrintQueueViewModel)()
        }
    }

    /**
     * A blank reason and "server_error" give the same retry line.
     */
    private fun addendumSaveMessage(raw: String?): String = when {
        raw.isNullOrBlank() -> "The hub wouldn't save these add-ons. Try again."
        raw == "unauthenticated" -> "You're signed out. Sign in and try again."
        raw == "server_error" -> "The hub wouldn't save these add-ons. Try again."
        // Any other reason is shown as the hub sent it.
        else -> raw
    }

    fun toggleDoc(postingId: Long, templateId: String) = store.toggleDoc(postingId, templateId)

    fun removeItem(postingId: Long) {
        store.remove(postingId)
        repository.forgetDocuments(postingId)
    }

    fun setIncluded(postingId: Long, included: Boolean) = store.setIncluded(postingId, included)

    fun setBuyersGuideOverride(postingId: Long, warrantyId: String?) =
        store.setBuyersGuideOverride(postingId, warrantyId)

    fun setWindowStickerOverride(postingId: Long, templateId: String?) =
        store.setWindowStickerOverride(postingId, templateId)

    fun selectAllVehicles() = applyIncludedToVisible(true)

    fun deselectAllVehicles() = applyIncludedToVisible(false)

    /**
     * Under "__all__" every stored item changes. With a store filter only the visible rows change.
     */
    private fun applyIncludedToVisible(included: Boolean) {
        val success = uiState.value as? PrintQueueUiState.Success ?: return
        if (success.selectedDealerKey == "__all__") {
            store.setAllIncluded(included)
        } else {
            for (item in success.items) {
                store.setIncluded(item.postingId, included)
            }
        }
    }

    fun selectDealerFilter(key: String) {
        _selectedDealerKey.value = key
    }

    /** Clear operates on the visible store only; the all-dealers sentinel clears the whole queue. */
    fun clearAll() {
        val postingIds = visiblePostingIds()
        if (postingIds == null) {
            store.clear()
            repository.forgetAllDocuments()
            return
        }
        for (postingId in postingIds) {
            store.remove(postingId)
            repository.forgetDocuments(postingId)
        }
    }

    /**
     * Returns null both for "__all__" and when uiState is not Success; callers read null as the
     * whole queue.
     */
    private fun visiblePostingIds(): Set<Long>? {
        val success = uiState.value as? PrintQueueUiState.Success ?: return null
        if (success.selectedDealerKey == "__all__") return null
        // Every visible row, regardless of whether it is included.
        return success.items.map { it.postingId }.toSet()
    }

    /**
     * Retarget the Buyer's Guide for a vehicle by absolute state rather than a relative toggle:
     * only the chosen Buyer's Guide stays selected, the other Buyer's Guides are deselected and
     * other documents are untouched.
     */
    fun switchBuyersGuide(postingId: Long, chosenTemplateId: String) {
        // If chosenTemplateId matches no guide, every guide is deselected.
        val item = store.items.value[postingId] ?: return
        item.documents
            .filter { it.docType == "buyers_guide" }
            .forEach {
                store.setDocSelected(postingId, it.templateId, it.templateId == chosenTemplateId)
            }
    }

    /**
     * Fetch documents for queued items that have none. No-op for items that already have
     * documents or whose fetch is in flight.
     */
    fun refreshMissingDocuments() {
        val missing = store.items.value.values.filter {
            it.documents.isEmpty() && it.postingId !in refreshingDocuments
        }
        missing.forEach { item ->
            val postingId = item.postingId
            refreshingDocuments += postingId
            viewModelScope.launch {
                try {
                    val result = repository.enqueue(postingId)
                    // On failure the documents stay empty, so the next call tries this posting
                    // again.
                    if (result is ApiResult.Success) {
                        val r = result.data
                        store.setDocuments(
                            postingId,
                            r.documents,
                            r.miles,
                            r.buyersGuideOptions,
                            r.autoResolvedGuide?.name,
                            r.windowStickerOptions,
                        )
                    }
                } finally {
                    // Removed before refreshAddendumStates runs, and that refresh runs on failure
                    // too.
                    refreshingDocuments -= postingId
                    // The re-fetched documents may now carry an addendum too.
                    refreshAddendumStates()
                }
            }
        }
    }

    fun printAll(context: Context) {
        printDocs(context, allSelectedDocs(visiblePostingIds()), "Lot Hub print queue")
    }

    /**
     * Print a single document via the same render+print path. Uses the item's current Buyer's
     * Guide override so the printed guide matches the one shown selected.
     */
    fun printOne(context: Context, postingId: Long, templateId: String) {
        // The Buyer's Guide override is passed whatever the document, as in printAll. A template
        // not found on the item gives docType "", which prints on letter paper with no sticker
        // override.
        val overrideId = store.items.value[postingId]?.buyersGuideOverrideId
        val docType = store.items.value[postingId]
            ?.documents
            ?.firstOrNull { it.templateId == templateId }
            ?.docType
            .orEmpty()
        val effectiveTemplateId = if (docType == "window_sticker") {
            store.items.value[postingId]?.windowStickerOverrideId ?: templateId
        } else {
            templateId
        }
        printDocs(
            context,
            listOf(DocRenderJob(postingId, effectiveTemplateId, overrideId, docType)),
            jobName = "Lot Hub document",
        )
    }

    fun dismissError() {
        _renderState.value = PrintRenderState.Idle
    }

    /**
     * Print the pending mixed queue once the shop has confirmed it.
     */
    fun confirmSplitPrint(context: Context) {
        // The pending docs are cleared before printDocs. If a print is already running, printDocs
        // returns early and these docs are not kept.
        val (docs, jobName) = pendingSplitPrint ?: return
        pendingSplitPrint = null
        _splitPrintNotice.value = null
        // splitConfirmed skips the mixed-queue check, so the notice does not come back for the
        // same docs.
        printDocs(context, docs, jobName, splitConfirmed = true)
    }

    fun cancelSplitPrint() {
        pendingSplitPrint = null
        _splitPrintNotice.value = null
    }

    /**
     * The page a document renders on: the addendum label for addendums, letter paper
     * for every other document type.
     */
    private fun pageSpecFor(docType: String): PrintQueuePdf.PageSpec = when (docType) {
        "addendum" -> PrintQueuePdf.ADDENDUM_LABEL
        else -> PrintQueuePdf.LETTER
    }

    private fun printDocs(
        context: Context,
        docs: List<DocRenderJob>,
        jobName: String,
        splitConfirmed: Boolean = false,
    ) {
        // A second print while one is running is dropped.
        if (printing) return
        if (docs.isEmpty()) {
            _toast.tryEmit("Nothing selected to print")
            return
        }
        // Counted by page spec, not docType, so whatever pageSpecFor maps to the label page counts
        // as an addendum. For 3 docs with 1 addendum, 1 is in 1 until 3, so the shop is asked (1
        // label, 2 regular). With 0 or 3 addendums the queue prints at once.
        val addendums = docs.count { pageSpecFor(it.docType).key == PrintQueuePdf.ADDENDUM_LABEL.key }
        if (!splitConfirmed && addendums in 1 until docs.size) {
            // A queue mixing addendum labels with other paper waits for the shop to confirm.
            pendingSplitPrint = docs to jobName
            _splitPrintNotice.value = SplitPrintNotice(
                labelDocs = addendums,
                letterDocs = docs.size - addendums,
            )
            return
        }
        // Set before launching, so the printing guard above holds while PrintDocsJob runs.
        printing = true
        // Show progress before the first PDF is ready.
        _renderState.value = PrintRenderState.Rendering(done = 0, total = docs.size)

        viewModelScope.launch {
            PrintDocsJob(docs, this@PrintQueueViewModel, context, jobName)()
        }
    }

    /**
     * The user-facing line for a failed render, from its failure codes. Null when none of
     * the codes is actionable.
     */
    private fun renderFailureMessage(failureCodes: Set<String>): String? = when {
        // The MSRP code is checked first, so it wins when both codes are present.
        MSRP_CHANGED in failureCodes ->
            "This car's MSRP changed — re-check the add-ons."
        NO_ADDENDUM in failureCodes ->
            "Choose add-ons for that car first — its label has nothing to print yet."
        else -> null
    }

    /**
     * Vehicles print in the order they were added, and within a vehicle by docPrintRank. sortedBy
     * is stable, so documents of equal rank keep their order. For example, [addendum,
     * buyers_guide, window_sticker] prints window_sticker, then buyers_guide, then addendum.
     */
    private fun allSelectedDocs(visiblePostingIds: Set<Long>?): List<DocRenderJob> =
        store.items.value.values
            .filter { it.included && (visiblePostingIds == null || it.postingId in visiblePostingIds) }
            .sortedBy { it.addedAt }
            .flatMap { item ->
                item.documents
                    .filter { item.selectedDocIds.contains(it.templateId) }
                    .sortedBy { docPrintRank(it.docType) }
                    .filter { doc ->
                        // An addendum prints only while its row is printable.
                        doc.docType != "addendum" ||
                            _addendumRows.value[item.postingId]?.printable == true
                    }
                    .map { doc ->
                        DocRenderJob(
                            postingId = item.postingId,
                            templateId = if (doc.docType == "window_sticker") {
                                // The window-sticker override replaces the template. The Buyer's
                                // Guide override travels with every job, whatever its type.
                                item.windowStickerOverrideId ?: doc.templateId
                            } else {
                                doc.templateId
                            },
                            buyersGuideOverrideId = item.buyersGuideOverrideId,
                            docType = doc.docType,
                        )
                    }
            }

    // Window sticker and unknown types first, then the Buyer's Guide, then the addendum.
    private fun docPrintRank(docType: String): Int = when (docType) {
        "buyers_guide" -> 1
        "addendum" -> 2
        "window_sticker" -> 0
        else -> 0
    }

    private fun Map<Long, PrintQueueItem>.toUiState(
        dealerNames: Map<Long, String>,
        selectedDealerKey: String,
        addendumRows: Map<Long, AddendumRowUi>,
    ): PrintQueueUiState {
        // An empty store gives Empty whatever the filter. A filter that matches nothing gives
        // Success with no items.
        if (isEmpty()) return PrintQueueUiState.Empty

        val allItems = values
            .sortedBy { it.addedAt }
            .map { it.toItemUi(dealerNames, addendumRows[it.postingId]) }
        val filtered = if (selectedDealerKey == "__all__") {
            allItems
        } else {
            allItems.filter { it.dealerKey == selectedDealerKey }
        }
        // Built from all items, not the filtered ones, so other stores stay selectable while a
        // filter is on.
        val dealerOptions = allItems.dealerOptions()
        // Reads the UI flags, so a non-printable addendum on its own does not count as something
        // to print.
        val hasSelectedDocuments = filtered.any { it.included && it.hasSelection }

        return PrintQueueUiState.Success(
            items = filtered,
            totalCount = allItems.size,
            dealerOptions = dealerOptions,
            selectedDealerKey = selectedDealerKey,
            anyPrintable = hasSelectedDocuments,
        )
    }

    private fun PrintQueueItem.toItemUi(
        dealerNames: Map<Long, String>,
        addendum: AddendumRowUi?,
    ): PrintQueueItemUi {
        // All vehicles without a dealer id share "__unknown__" and can be filtered as one group.
        val dealerKey = dealerId?.toString() ?: "__unknown__"
        // The item's own store name wins, then the fetched store names, then a numbered label.
        val dealerLabel = dealerId?.let { id ->
            dealerName?.takeIf { it.isNotBlank() }
                ?: dealerNames[id]
                ?: "Store #$id"
        } ?: "Unknown store"
        return PrintQueueItemUi(
            postingId = postingId,
            title = title?.takeIf { it.isNotBlank() } ?: "Vehicle",
            vin = vin?.takeIf { it.isNotBlank() },
            miles = miles,
            included = included,
            buyersGuideOverrideId = buyersGuideOverrideId,
            buyersGuideOptions = buyersGuideOptions.map { BuyersGuideOptionUi(it.id, it.name) },
            autoResolvedGuideName = autoResolvedGuideName,
            windowStickerOverrideId = windowStickerOverrideId,
            windowStickerOptions = windowStickerOptions.map { WindowStickerOptionUi(it.id, it.name) },
            dealerKey = dealerKey,
            dealerLabel = dealerLabel,
            documents = documents.map { doc ->
                val isSelected = selectedDocIds.contains(doc.templateId)
                // An addendum counts as selected only while its row is printable.
                val printable = doc.docType == "addendum" && addendum?.printable == true
                // Only the shown flag changes. The store keeps the addendum selected, so it shows
                // selected again once the row becomes printable.
                QueueDocumentUi(
                    templateId = doc.templateId,
                    name = doc.name,
                    docType = doc.docType,
                    selected = isSelected && !(doc.docType == "addendum" && !printable)
                )
            },
        )
    }

    private fun List<PrintQueueItemUi>.dealerOptions(): List<DealerFilterOptionUi> {
        // distinctBy keeps the first label per key, in addedAt order. Labels sort
        // case-insensitively.
        val distinctDealers = this
            .map { it.dealerKey to it.dealerLabel }
            .distinctBy { it.first }
            .sortedBy { it.second.lowercase() }
            .map { (key, label) -> DealerFilterOptionUi(key, label) }
        val allDealers = listOf(
            DealerFilterOptionUi(
                key = "__all__",
                label = "All stores",
            ),
        )
        return allDealers + distinctDealers
    }

    /** Renders every doc in selection order and hands the rendered pages,
     *  each with its page spec, to PrintQueuePdf.printGrouped. */
    private class PrintDocsJob(
        private val docs: List<DocRenderJob>,
        private val model: PrintQueueViewModel,
        private val context: Context,
        private val jobName: String,
    ) {
        /**
         * Renders docs one by one; the print only goes ahead if at least one doc rendered.
         */
        suspend operator fun invoke() {
            try {
                val pairs = ArrayList<Pair<String, PrintQueuePdf.PageSpec>>(docs.size)
                var failed = 0
                // Distinct reason codes across the whole batch, so the user
                // sees one explanation per distinct reason, not one line per doc.
                val errorCodes = LinkedHashSet<String>()
                docs.forEachIndexed { index, doc ->
                    when (val r = model.repository.renderDocumentHtml(doc.templateId, doc.postingId, doc.buyersGuideOverrideId, doc.docType)) {
                        is ApiResult.Success -> pairs += r.data to model.pageSpecFor(doc.docType)
                        // Render failed for this one doc. Skip it rather than
                        // killing the whole batch — one bad doc shouldn't
                        // block printing the rest. The reason code is collected
                        // and surfaced in the final summary; a blank code falls
                        // back to "render_failed".
                        is ApiResult.HttpError -> {
                            // failed counts docs but errorCodes keeps distinct codes, so three
                            // failures can yield one code.
                            failed++
                            errorCodes += r.message.ifBlank { "render_failed" }
                            // Keep the queue UI in sync: on an addendum
                            // "msrp_changed", mark the posting right away.
                            if (doc.docType == "addendum" && r.message == "msrp_changed") {
                                model.markMsrpChanged(doc.postingId)
                            }
                        }
                        is ApiResult.NetworkError -> { failed++; errorCodes += "network" }
                    }
                    // Progress advances after every doc, rendered or not, so done ends equal to
                    // docs.size.
                    model._renderState.value = PrintRenderState.Rendering(index + 1, docs.size)
                }
                // Error state only when no doc rendered; a partial success still prints the rest.
                if (pairs.isEmpty()) {
                    model._renderState.value = PrintRenderState.Error(
                        model.renderFailureMessage(errorCodes)
                            ?: "Couldn't prepare any documents to print. Please try again.",
                    )
                    return
                }

                PrintQueuePdf.printGrouped(context, pairs, jobName)
                // Idle is set only after printGrouped returns, replacing the last Rendering progress.
                model._renderState.value = PrintRenderState.Idle
                // When no specific message exists, the toast falls back to the skipped count.
                if (failed > 0) {
                    val specific = model.renderFailureMessage(errorCodes)
                    model._toast.tryEmit(
                        if (specific != null) "Printed the rest. $specific"
                        else "Printed. Skipped $failed document${if (failed == 1) "" else "s"} that couldn't be prepared",
                    )
                }
            } finally {
                // Runs on every exit: after printing, after the all-failed return, and on exceptions
                // or cancellation.
                model.printing = false
            }
        }
    }

    /**
     * Saves a capture, then invalidates cached docs, refreshes the capture record, hides the sheet and
     * toasts.
     */
    private class SaveAddendumJob(
        private val repo: AddendumRepository,
        private val dealerId: Long,
        private val postingId: Long,
        private val request: AddendumCaptureRequest,
        private val ready: AddendumSheetUi.Ready,
        private val model: PrintQueueViewModel,
    ) {
        // True while the sheet this save came from is still the one showing.
        private fun sheetStillOpen(): Boolean {
            val current = model._addendumSheet.value
            return current is AddendumSheetUi.Ready && current.postingId == postingId && current.saving
        }

        suspend operator fun invoke() {
            when (val result = repo.capture(
                dealerId = dealerId,
                postingId = postingId,
                packageId = request.packageId,
                extraItemIds = request.extraItemIds,
                addedMarkupCents = request.addedMarkupCents,
                msrpOverrideCents = request.msrpOverrideCents,
                serviceAgreement = request.serviceAgreement,
            )) {
                is ApiResult.Success -> Unit
                is ApiResult.NetworkError -> {
                    // Failures keep the sheet open with the same input and clear saving so the user
                    // can retry.
                    if (sheetStillOpen()) model._addendumSheet.value = ready.copy(
                        saving = false,
                        error = "No signal — the add-ons weren't saved. Try " +
                            "again where you have a bar.",
                    )
                    return
                }
                is ApiResult.HttpError -> {
                    if (sheetStillOpen()) model._addendumSheet.value = ready.copy(
                        saving = false,
                        error = model.addendumSaveMessage(result.message),
                    )
                    return
                }
            }
            // A new capture makes cached documents stale: forget them when
            // editing an existing capture, or when the row already had one.
            if (ready.existing == null) {
                // Read before markCaptured below, so it reflects the row as it was before this save.
                val flippedActive = model._addendumRows.value[postingId]?.let { it.captureExists } ?: false
                if (flippedActive) model.repository.forgetDocuments(postingId)
            } else {
                model.repository.forgetDocuments(postingId)
            }
            // Mark the row captured, then refresh its capture record; a failed
            // read is remembered as null.
            model.markCaptured(postingId)
            val captured = runCatching { repo.captured(dealerId, postingId) }
                .getOrNull()
            model.rememberCapture(postingId, captured)
            if (sheetStillOpen()) model._addendumSheet.value = AddendumSheetUi.Hidden
            // Read after rememberCapture; a null or unpriced capture gives the toast without a price.
            val asking = model._addendumRows.value[postingId]?.captured?.finalPriceCents
            model._toast.tryEmit(
                if (asking != null) "Add-ons saved — asking ${formatCents(asking)}"
                else "Add-ons saved",
            )
        }
    }

    private companion object {
        const val MSRP_CHANGED = "msrp_changed"
        const val NO_ADDENDUM = "no_addendum"
    }
}
