/*
 * Keeps a queue of print jobs per posting in a private SharedPreferences file, one JSON-encoded
 * PrintQueueItem per "pq_<postingId>" key, and mirrors it in an in-memory map exposed as a
 * StateFlow. The map is read from the file once at construction. Every change runs under a shared
 * lock, writes the affected entry with an asynchronous apply, then swaps in a new map so
 * collectors get a fresh snapshot. Document selections come from defaultSelection whenever
 * documents are added, replaced or an item is re-included. Storage errors are swallowed, so the
 * in-memory map can get ahead of what is on disk.
 */
package com.pridaro.lothub.data.printqueue

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

class PrintQueueStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    private val lock = Any()

    /**
     * loadAll runs during construction and reads prefs and json, so those two fields must stay
     * declared above this one.
     */
    private val _items = MutableStateFlow(loadAll())
    val items: StateFlow<Map<Long, PrintQueueItem>> = _items.asStateFlow()

    /**
     * Reads the current snapshot without taking the lock.
     */
    fun contains(postingId: Long): Boolean = _items.value.containsKey(postingId)

    /** Adds or replaces the posting's entry; an empty document selection gets the default selection. */
    fun add(item: PrintQueueItem) {
        // Only a non-empty document list gets a default; an item with no documents keeps its empty
        // selection.
        val toStore = if (item.selectedDocIds.isEmpty() && item.documents.isNotEmpty())
            item.copy(selectedDocIds = defaultSelection(item.documents)) else item
        put(item.postingId, toStore)
    }

    /**
     * Removing an absent posting writes nothing and emits nothing, so repeated removes are
     * harmless.
     */
    fun remove(postingId: Long) = synchronized(lock) {
        if (_items.value.containsKey(postingId)) {
            runCatching { prefs.edit().remove(key(postingId)).apply() }
            _items.value = _items.value - postingId
        }
    }

    /**
     * Stores the gathered documents for an existing entry and resets the default selection.
     * Existing overrides are kept only while they are still among the offered options.
     */
    fun setDocuments(
        postingId: Long,
        docs: List<QueueDocument>,
        miles: Long? = null,
        buyersGuideOptions: List<BuyersGuideOption> = emptyList(),
        autoResolvedGuideName: String? = null,
        windowStickerOptions: List<WindowStickerOption> = emptyList(),
    ) {
        // Does nothing for a posting not already queued. Overrides survive only if still offered:
        // an override of "w2" stays when buyersGuideOptions contains an option with id "w2", and
        // becomes null when the options list is empty. A null miles keeps the stored value.
        update(postingId) {
            val preservedOverride = it.buyersGuideOverrideId?.takeIf { id -> buyersGuideOptions.any { o -> o.id == id } }
            val preservedSticker = it.windowStickerOverrideId?.takeIf { id -> windowStickerOptions.any { o -> o.id == id } }
            it.copy(
                documents = docs,
                selectedDocIds = defaultSelection(docs),
                miles = miles ?: it.miles,
                buyersGuideOptions = buyersGuideOptions,
                buyersGuideOverrideId = preservedOverride,
                autoResolvedGuideName = autoResolvedGuideName,
                windowStickerOptions = windowStickerOptions,
                windowStickerOverrideId = preservedSticker,
            )
        }
    }

    fun setBuyersGuideOverride(postingId: Long, warrantyId: String?) {
        update(postingId) { it.copy(buyersGuideOverrideId = warrantyId) }
    }

    fun setWindowStickerOverride(postingId: Long, templateId: String?) {
        update(postingId) { it.copy(windowStickerOverrideId = templateId) }
    }

    /** Flip a single document's selection. */
    fun toggleDoc(postingId: Long, templateId: String) {
        // Each call flips membership, so two calls with the same templateId cancel out.
        update(postingId) {
            val next = if (templateId in it.selectedDocIds) it.selectedDocIds - templateId
                       else it.selectedDocIds + templateId
            it.copy(selectedDocIds = next)
        }
    }

    fun setDocSelected(postingId: Long, templateId: String, selected: Boolean) {
        update(postingId) {
            val next = if (selected) it.selectedDocIds + templateId else it.selectedDocIds - templateId
            it.copy(selectedDocIds = next)
        }
    }

    /**
     * Check / uncheck an item as a whole. Unchecking clears every document selection;
     * re-checking restores the default document selection (the item stays in the queue either way).
     */
    fun setIncluded(postingId: Long, included: Boolean) {
        // Unchecking keeps the documents themselves, so re-checking can rebuild the default
        // selection from them.
        update(postingId) {
            it.copy(selectedDocIds = if (included) defaultSelection(it.documents) else emptySet(), included = included)
        }
    }

    /** Check or uncheck every item at once. Off clears all document selections; on restores defaults. */
    fun setAllIncluded(included: Boolean): Unit = synchronized(lock) {
        // Unlike update, this writes every entry one by one, even entries whose values are
        // unchanged, and emits a single new map at the end.
        val cur = _items.value
        if (cur.isEmpty()) return
        val next = HashMap<Long, PrintQueueItem>(cur.size)
        for ((id, item) in cur) {
            val updated = item.copy(
                selectedDocIds = if (included) defaultSelection(item.documents) else emptySet(),
                included = included,
            )
            next[id] = updated
            runCatching { prefs.edit().putString(key(id), json.encodeToString(PrintQueueItem.serializer(), updated)).apply() }
        }
        _items.value = next
    }

    fun clear(): Unit = synchronized(lock) {
        if (_items.value.isEmpty()) return
        runCatching {
            val editor = prefs.edit()
            // Only keys that parse as "pq_<number>" are removed; other keys in the same file are
            // left alone.
            prefs.all.keys.forEach { k -> if (k.postingIdFromKey() != null) editor.remove(k) }
            editor.apply()
        }
        _items.value = emptyMap()
    }

    /** Default selection: every document, except duplicate buyer's guides / addenda — keep the first. */
    private fun defaultSelection(docs: List<QueueDocument>): Set<String> {
        // LinkedHashSet keeps document order. Example: buyers_guide A, buyers_guide B, addendum C,
        // window_sticker D gives {A, C, D}; types other than the two checked are always selected.
        val selected = LinkedHashSet<String>()
        var sawBuyersGuide = false
        var sawAddendum = false
        for (d in docs) {
            when (d.docType) {
                BUYERS_GUIDE_TYPE -> {
                    if (sawBuyersGuide) continue
                    sawBuyersGuide = true
                }
                ADDENDUM_TYPE -> {
                    if (sawAddendum) continue
                    sawAddendum = true
                }
            }
            selected += d.templateId
        }
        return selected
    }

    private fun put(postingId: Long, item: PrintQueueItem) = synchronized(lock) {
        // Replaces the whole entry, creating it if absent, and unlike update it skips the equality
        // check.
        runCatching { prefs.edit().putString(key(postingId), json.encodeToString(PrintQueueItem.serializer(), item)).apply() }
        _items.value = _items.value + (postingId to item)
    }

    /** Marks the addendum captured. No-op for unknown postings or already-marked ones. */
    fun markAddendumCaptured(postingId: Long) = update(postingId) {
        // Returning the same instance lets update see no change and skip the write.
        if (it.addendumCaptured) it else it.copy(addendumCaptured = true)
    }

    /** Applies [transform] to an existing entry under [lock]; persists and re-emits only if it changed. */
    private fun update(postingId: Long, transform: (PrintQueueItem) -> PrintQueueItem): Unit = synchronized(lock) {
        val current = _items.value[postingId] ?: return
        val next = transform(current)
        // An unchanged result writes nothing and emits nothing, so observers are not woken for
        // no-op calls.
        if (next == current) return
        runCatching { prefs.edit().putString(key(postingId), json.encodeToString(PrintQueueItem.serializer(), next)).apply() }
        _items.value = _items.value + (postingId to next)
    }

    private fun loadAll(): Map<Long, PrintQueueItem> {
        val out = HashMap<Long, PrintQueueItem>()
        // The outer runCatching covers failures reading the file; the inner one drops just an
        // entry that will not decode.
        runCatching {
            prefs.all.keys.forEach { k ->
                val id = k.postingIdFromKey() ?: return@forEach
                val str = prefs.getString(k, null) ?: return@forEach
                val item = runCatching { json.decodeFromString(PrintQueueItem.serializer(), str) }.getOrNull()
                if (item != null) out[id] = item
            }
        }
        return out
    }

    private fun key(postingId: Long) = "${KEY_PREFIX}$postingId"
    /**
     * removePrefix returns the string unchanged when the prefix is missing, and takeIf turns that
     * case into null. Example: "pq_42" gives 42, while "pq_x" and "other" give null.
     */
    private fun String.postingIdFromKey(): Long? = removePrefix(KEY_PREFIX).takeIf { it != this }?.toLongOrNull()

    companion object {
        const val FILE_NAME = "lothub_print_queue"
        const val KEY_PREFIX = "pq_"
        const val BUYERS_GUIDE_TYPE = "buyers_guide"
        const val ADDENDUM_TYPE = "addendum"
        const val WINDOW_STICKER_TYPE = "window_sticker"
    }
}
