/*
 * Keeps camera, video, print, dealer, inventory-filter and sync settings in one private
 * preferences file and exposes each as a property. Most properties read the file once, hold the
 * value in a volatile field, and on set update that field before writing with `apply()`, so later
 * reads answer from memory. The inventory filters and the pending hub sync set read the file on
 * every access. Reads and writes of the pending set share one lock so their read-modify-write
 * steps don't overlap on this instance.
 */
package com.pridaro.lothub.data.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * UI preference store backed by `SharedPreferences`. Most accessors keep
 * an in-memory cache so repeated reads don't hit the preferences file;
 * writes go through `apply()`.
 */
class UiPrefs(context: Context) {

    /**
     * A null cache field means "not read yet", so the Boolean caches refill from disk only until
     * the first read or write; each is volatile so a value set on one thread is seen by others
     * without a lock.
     */
    @Volatile private var cachedHintSeen: Boolean? = null
    @Volatile private var cachedGridLinesOn: Boolean? = null
    @Volatile private var cachedOverlayExplainerShown: Boolean? = null
    @Volatile private var cachedShootGuideOptOut: Boolean? = null
    @Volatile private var cachedLastBodyStyle: String? = null
    @Volatile private var cachedVideoQuality: String? = null
    /**
     * Nullable values can't use null as "not read yet", because null is also a real stored value;
     * this flag records that the read happened, so an unset quality stays cached as null instead
     * of being read again.
     */
    @Volatile private var videoQualityLoaded: Boolean = false
    @Volatile private var cachedVideoAutoUpload: Boolean? = null
    @Volatile private var cachedVideoWifiOnly: Boolean? = null
    @Volatile private var cachedPrintWindowStickerBackground: Boolean? = null
    @Volatile private var cachedPrintBuyersGuideBackground: Boolean? = null
    @Volatile private var cachedPrintAddendumBackground: Boolean? = null
    @Volatile private var cachedLastDealerId: Long? = null
    @Volatile private var lastDealerIdLoaded: Boolean = false
    @Volatile private var cachedViewfinderRect: FloatArray? = null
    @Volatile private var viewfinderRectLoaded: Boolean = false

    /**
     * Built from the application context, so holding this object doesn't keep the passed-in
     * Activity or Service alive.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /**
     * Reads fall back to disk only while the cache is null; the setter writes the cache first, so
     * a read right after a set returns the new value without waiting for `apply()` to finish.
     */
    var quickNoteHintSeen: Boolean
        get() = cachedHintSeen ?: prefs.getBoolean(KEY_QUICK_NOTE_HINT_SEEN, false).also {
            cachedHintSeen = it
        }
        set(value) {
            cachedHintSeen = value
            prefs.edit().putBoolean(KEY_QUICK_NOTE_HINT_SEEN, value).apply()
        }

    /** Whether grid lines are drawn in the camera. */
    var gridLinesOn: Boolean
        get() = cachedGridLinesOn ?: prefs.getBoolean(KEY_GRID_LINES_ON, true).also {
            cachedGridLinesOn = it
        }
        set(value) {
            cachedGridLinesOn = value
            prefs.edit().putBoolean(KEY_GRID_LINES_ON, value).apply()
        }

    /** Whether the overlay explainer has been shown. */
    var overlayExplainerShown: Boolean
        get() = cachedOverlayExplainerShown
            ?: prefs.getBoolean(KEY_OVERLAY_EXPLAINER_SHOWN, false).also {
                cachedOverlayExplainerShown = it
            }
        set(value) {
            cachedOverlayExplainerShown = value
            prefs.edit().putBoolean(KEY_OVERLAY_EXPLAINER_SHOWN, value).apply()
        }

    /** Whether the user opted out of the Shoot Guide. */
    var shootGuideOptOut: Boolean
        get() = cachedShootGuideOptOut
            ?: prefs.getBoolean(KEY_SHOOT_GUIDE_OPT_OUT, false).also {
                cachedShootGuideOptOut = it
            }
        set(value) {
            cachedShootGuideOptOut = value
            prefs.edit().putBoolean(KEY_SHOOT_GUIDE_OPT_OUT, value).apply()
        }

    /**
     * The body style the user most recently picked in the Shoot Guide.
     * Null on a fresh install.
     */
    var lastPickedBodyStyle: String?
        get() = cachedLastBodyStyle
            ?: prefs.getString(KEY_LAST_BODY_STYLE, null).also {
                cachedLastBodyStyle = it
            }
        set(value) {
            cachedLastBodyStyle = value
            prefs.edit().putString(KEY_LAST_BODY_STYLE, value).apply()
        }

    /**
     * Chosen video quality name. Null = never chosen yet.
     */
    var videoQualityName: String?
        get() {
            // First read only: the stored name, or null when the key is absent, is cached and the
            // flag set, so later reads never touch the file.
            if (!videoQualityLoaded) {
                cachedVideoQuality = prefs.getString(KEY_VIDEO_QUALITY, null)
                videoQualityLoaded = true
            }
            return cachedVideoQuality
        }
        set(value) {
            cachedVideoQuality = value
            videoQualityLoaded = true
            // Null removes the key instead of storing it, so after a restart the getter again
            // reads null.
            prefs.edit { if (value == null) remove(KEY_VIDEO_QUALITY) else putString(KEY_VIDEO_QUALITY, value) }
        }

    /** Whether new video clips are uploaded automatically. Defaults to true. */
    var videoAutoUpload: Boolean
        get() = cachedVideoAutoUpload
            ?: prefs.getBoolean(KEY_VIDEO_AUTO_UPLOAD, true).also { cachedVideoAutoUpload = it }
        set(value) {
            cachedVideoAutoUpload = value
            prefs.edit().putBoolean(KEY_VIDEO_AUTO_UPLOAD, value).apply()
        }

    /** Hold video uploads until Wi-Fi. Defaults to true. */
    var videoWifiOnly: Boolean
        get() = cachedVideoWifiOnly
            ?: prefs.getBoolean(KEY_VIDEO_WIFI_ONLY, true).also { cachedVideoWifiOnly = it }
        set(value) {
            cachedVideoWifiOnly = value
            prefs.edit().putBoolean(KEY_VIDEO_WIFI_ONLY, value).apply()
        }

    /** Whether the Window Sticker prints with its background. Defaults to true. */
    var printWindowStickerBackground: Boolean
        get() = cachedPrintWindowStickerBackground ?: prefs.getBoolean(
            KEY_PRINT_WINDOW_STICKER_BG, true,
        ).also { cachedPrintWindowStickerBackground = it }
        set(value) {
            cachedPrintWindowStickerBackground = value
            prefs.edit().putBoolean(KEY_PRINT_WINDOW_STICKER_BG, value).apply()
        }

    /** Same switch for the Buyers Guide. Defaults to true. */
    var printBuyersGuideBackground: Boolean
        get() = cachedPrintBuyersGuideBackground ?: prefs.getBoolean(
            KEY_PRINT_BUYERS_GUIDE_BG, true,
        ).also { cachedPrintBuyersGuideBackground = it }
        set(value) {
            cachedPrintBuyersGuideBackground = value
            prefs.edit().putBoolean(KEY_PRINT_BUYERS_GUIDE_BG, value).apply()
        }

    /** Same switch for the addendum. Defaults to true. */
    var printAddendumBackground: Boolean
        get() = cachedPrintAddendumBackground ?: prefs.getBoolean(
            KEY_PRINT_ADDENDUM_BG, true,
        ).also { cachedPrintAddendumBackground = it }
        set(value) {
            cachedPrintAddendumBackground = value
            prefs.edit().putBoolean(KEY_PRINT_ADDENDUM_BG, value).apply()
        }

    /**
     * Last-selected dealer id, stored as a string. Null before the user has
     * ever picked one or if the stored value isn't a valid number.
     */
    var lastDealerId: Long?
        get() {
            if (!lastDealerIdLoaded) {
                // The id is kept as text and parsed here; "42" gives 42L, while "abc" or a missing
                // key gives null, and that null is cached as the result.
                cachedLastDealerId = prefs.getString(KEY_LAST_DEALER_ID, null)?.toLongOrNull()
                lastDealerIdLoaded = true
            }
            return cachedLastDealerId
        }
        set(value) {
            cachedLastDealerId = value
            lastDealerIdLoaded = true
            prefs.edit {
                if (value == null) remove(KEY_LAST_DEALER_ID)
                else putString(KEY_LAST_DEALER_ID, value.toString())
            }
        }

    /**
     * Shoot Guide viewfinder rect as 4 floats packed as "l,t,r,b".
     * Null = not set yet. The getter returns a copy.
     */
    var viewfinderRect: FloatArray?
        get() {
            // The saved text is parsed once; a malformed value loads as null and is treated the
            // same as never set.
            if (!viewfinderRectLoaded) {
                cachedViewfinderRect = parseRect(prefs.getString(KEY_VIEWFINDER_RECT, null))
                viewfinderRectLoaded = true
            }
            // Each read hands out a fresh copy, so a caller that edits the array can't change the
            // cached rect.
            return cachedViewfinderRect?.copyOf()
        }
        set(value) {
            // Only a 4-element rect of finite values is stored; anything
            // else clears the saved rect.
            val sane: FloatArray? = value?.takeIf { arr ->
                arr.size == 4 && arr.all { kotlin.math.abs(it) <= Float.MAX_VALUE }
            }
            // The cache holds its own copy, so later edits to the caller's array don't reach it;
            // the cache is set before the write, so a read right after this returns the new rect.
            cachedViewfinderRect = sane?.copyOf()
            viewfinderRectLoaded = true
            prefs.edit {
                if (sane == null) {
                    remove(KEY_VIEWFINDER_RECT)
                } else {
                    putString(
                        KEY_VIEWFINDER_RECT,
                        "${sane[0]},${sane[1]},${sane[2]},${sane[3]}",
                    )
                }
            }
        }

    /**
     * Turns "l,t,r,b" text back into four floats, returning null for null, blank, a wrong field
     * count, an unparseable field or a non-finite value.
     */
    private fun parseRect(csv: String?): FloatArray? {
        if (csv.isNullOrBlank()) return null
        val parts = csv.split(",")
        // Example: "10.0,20.0,300.0,400.0" splits into four parts and passes; "10,20,300" splits
        // into three and gives null.
        if (parts.size != 4) return null
        val out = FloatArray(4)
        for (i in 0 until 4) {
            // Spaces around each number are allowed, so "10, 20, 300, 400" parses the same as
            // without them.
            val f = parts[i].trim().toFloatOrNull() ?: return null
            // Hard-reject NaN / +Inf / -Inf.
            if (!(kotlin.math.abs(f) <= Float.MAX_VALUE)) return null
            out[i] = f
        }
        return out
    }

    // ── Inventory filters — persisted between app restarts ──────────

    var savedCondition: String?
        get() = prefs.getString(KEY_FILTER_CONDITION, null)
        set(value) = putOrRemoveString(KEY_FILTER_CONDITION, value)

    /**
     * The filter properties below have no cache; every read goes to the file, and each Boolean or
     * Int read falls back to its default when the key is absent.
     */
    var savedPhotoNoneOnly: Boolean
        get() = prefs.getBoolean(KEY_FILTER_PHOTO_NONE_ONLY, false)
        set(value) { prefs.edit().putBoolean(KEY_FILTER_PHOTO_NONE_ONLY, value).apply() }

    var savedPhotoRangeLow: Int
        get() = prefs.getInt(KEY_FILTER_PHOTO_RANGE_LOW, 0)
        set(value) { prefs.edit().putInt(KEY_FILTER_PHOTO_RANGE_LOW, value).apply() }

    /**
     * With nothing saved the range reads as 0 to `Int.MAX_VALUE`.
     */
    var savedPhotoRangeHigh: Int
        get() = prefs.getInt(KEY_FILTER_PHOTO_RANGE_HIGH, Int.MAX_VALUE)
        set(value) { prefs.edit().putInt(KEY_FILTER_PHOTO_RANGE_HIGH, value).apply() }

    var savedPhotographedToday: Boolean
        get() = prefs.getBoolean(KEY_FILTER_PHOTOGRAPHED_TODAY, false)
        set(value) { prefs.edit().putBoolean(KEY_FILTER_PHOTOGRAPHED_TODAY, value).apply() }

    /**
     * Hiding sold entries is on by default, unlike the other filter switches, which default to
     * false.
     */
    var savedHideSold: Boolean
        get() = prefs.getBoolean(KEY_FILTER_HIDE_SOLD, true)
        set(value) { prefs.edit().putBoolean(KEY_FILTER_HIDE_SOLD, value).apply() }

    var savedHideNotedToday: Boolean
        get() = prefs.getBoolean(KEY_FILTER_HIDE_NOTED_TODAY, false)
        set(value) { prefs.edit().putBoolean(KEY_FILTER_HIDE_NOTED_TODAY, value).apply() }

    var savedSortField: String?
        get() = prefs.getString(KEY_FILTER_SORT_FIELD, null)
        set(value) = putOrRemoveString(KEY_FILTER_SORT_FIELD, value)

    var savedSortDir: String?
        get() = prefs.getString(KEY_FILTER_SORT_DIR, null)
        set(value) = putOrRemoveString(KEY_FILTER_SORT_DIR, value)

    /** Most recent photo placement; null before the user's first place. */
    var lastPhotoPlacement: String?
        get() = cachedPhotoPlacement
            ?: prefs.getString(KEY_PHOTO_PLACEMENT, null).also {
                // Only a non-null stored value fills the cache; while nothing is saved, every read
                // goes back to the file.
                cachedPhotoPlacement = it
            }
        set(value) {
            cachedPhotoPlacement = value
            putOrRemoveString(KEY_PHOTO_PLACEMENT, value)
        }

    /**
     * Declared after the property that uses it; it is still null before any read, since property
     * getters run only after construction.
     */
    @Volatile private var cachedPhotoPlacement: String? = null

    /**
     * Shared by the nullable String setters so that setting null deletes the key rather than
     * writing a null string.
     */
    private fun putOrRemoveString(key: String, value: String?) {
        prefs.edit {
            if (value == null) remove(key) else putString(key, value)
        }
    }

    /** Posting ids awaiting hub sync. */
    val pendingHubSyncIds: Set<Long>
        get() = synchronized(pendingLock) {
            // Ids are stored as strings; any entry that isn't a valid number is dropped, so the
            // stored set {"5","x"} reads as {5}.
            prefs.getStringSet(KEY_PENDING_HUB_SYNC, emptySet())
                ?.mapNotNull { it.toLongOrNull() }
                ?.toSet()
                ?: emptySet()
        }

    /**
     * Reads the stored set and writes back a new set with the id added, inside `pendingLock`, so a
     * concurrent mark or clear on this instance can't overwrite the change with an older copy.
     */
    fun markPendingHubSync(postingId: Long) {
        synchronized(pendingLock) {
            val current = prefs.getStringSet(KEY_PENDING_HUB_SYNC, emptySet()).orEmpty()
            // `+` builds a new set instead of changing the one the preferences returned; adding 7
            // to {"5"} stores {"5","7"}, and adding an id already present leaves the set as it
            // was.
            prefs.edit().putStringSet(KEY_PENDING_HUB_SYNC, current + postingId.toString()).apply()
        }
    }

    fun clearPendingHubSync(postingId: Long) {
        synchronized(pendingLock) {
            val current = prefs.getStringSet(KEY_PENDING_HUB_SYNC, emptySet()).orEmpty()
            // Removing an id that isn't pending writes back the same set unchanged.
            prefs.edit().putStringSet(KEY_PENDING_HUB_SYNC, current - postingId.toString()).apply()
        }
    }

    /**
     * Call early to move the first disk reads of these three flags off later call sites; every
     * other property still loads on first use.
     */
    fun prime() {
        // Warm the cache so later reads are memory-only; the first read
        // is a disk hit.
        quickNoteHintSeen
        gridLinesOn
        overlayExplainerShown
    }

    /**
     * Guards only the pending hub sync set; the cached properties don't take it.
     */
    private val pendingLock = Any()

    private companion object {
        const val FILE_NAME = "lothub_ui"
        const val KEY_QUICK_NOTE_HINT_SEEN = "quick_note_hint_seen"
        const val KEY_GRID_LINES_ON = "grid_lines_on"
        const val KEY_OVERLAY_EXPLAINER_SHOWN = "overlay_explainer_shown"
        const val KEY_SHOOT_GUIDE_OPT_OUT = "shoot_guide_opt_out"
        const val KEY_LAST_BODY_STYLE = "shoot_guide_last_body_style"
        const val KEY_VIEWFINDER_RECT = "shoot_guide_viewfinder_rect"
        const val KEY_VIDEO_WIFI_ONLY = "video_wifi_only"
        const val KEY_VIDEO_AUTO_UPLOAD = "video_auto_upload"
        const val KEY_PRINT_WINDOW_STICKER_BG = "print_window_sticker_background"
        const val KEY_PRINT_BUYERS_GUIDE_BG = "print_buyers_guide_background"
        const val KEY_PRINT_ADDENDUM_BG = "print_addendum_background"
        const val KEY_VIDEO_QUALITY = "video_quality_level"
        const val KEY_LAST_DEALER_ID = "last_dealer_id"
        // Holds a string set, not a single value, so it is read and written only through the
        // locked methods above.
        const val KEY_PENDING_HUB_SYNC = "pending_hub_sync_ids"

        // Inventory filter keys.
        const val KEY_FILTER_CONDITION = "filter_condition"
        const val KEY_FILTER_PHOTO_NONE_ONLY = "filter_photo_none_only"
        const val KEY_FILTER_PHOTO_RANGE_LOW = "filter_photo_range_low"
        const val KEY_FILTER_PHOTO_RANGE_HIGH = "filter_photo_range_high"
        const val KEY_FILTER_PHOTOGRAPHED_TODAY = "filter_photographed_today"
        const val KEY_FILTER_HIDE_SOLD = "filter_hide_sold"
        const val KEY_FILTER_HIDE_NOTED_TODAY = "filter_hide_noted_today"
        const val KEY_FILTER_SORT_FIELD = "filter_sort_field"
        const val KEY_FILTER_SORT_DIR = "filter_sort_dir"

        // Last photo placement; null = never placed a photo yet.
        const val KEY_PHOTO_PLACEMENT = "photo_placement"
    }
}
