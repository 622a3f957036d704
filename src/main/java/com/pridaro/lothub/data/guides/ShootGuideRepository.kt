package com.pridaro.lothub.data.guides

import android.content.Context
import android.content.SharedPreferences
import com.pridaro.lothub.data.net.HubClient
import com.pridaro.lothub.data.prefs.UiPrefs
import java.io.File
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import okhttp3.Request

/**
 * Loads wireframe shoot-guide content from the hub, serves it from an in-memory and
 * local disk cache, and refreshes in the background.
 *
 * Every outline is fetched as a file from the public storage bucket ([WIREFRAME_BUCKET])
 * and cached on disk; the hub rows map body styles to a step **shape** and optional
 * wireframe **path**.
 *
 * When the `wireframe_guides_enabled` flag is off or the user has opted out, [load]
 * returns [ShootGuideData.off]. Wireframe files are downloaded best-effort; a failed
 * download is ignored.
 */
class ShootGuideRepository(
    private val hub: HubClient,
    private val context: Context? = null,
    private val uiPrefs: UiPrefs? = null,
) {
    /**
     * Written from the IO dispatcher and from the background refresh coroutine, so every thread
     * must see the latest write.
     */
    @Volatile
    private var cached: ShootGuideData? = null

    // Disk cache of the last loaded guide.
    private val prefs: SharedPreferences? by lazy {
        // The application context keeps the lazy prefs from holding an Activity. With no context
        // there is no disk cache, and every read and write here does nothing.
        context?.applicationContext
            ?.getSharedPreferences(CACHE_FILE, Context.MODE_PRIVATE)
    }

    /**
     * Unknown keys are ignored so that a stored guide with fields this class no longer has still
     * decodes. Defaults are written explicitly so every field is saved.
     */
    private val cacheJson = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Serve the shoot guide. Always returns [ShootGuideData.off] when the user has opted
     * out. Otherwise serves a previously-seen guide (in-memory, then disk); a disk hit
     * also starts a background refresh. With nothing cached, fetches from the hub once
     * and caches the result.
     */
    suspend fun load(): ShootGuideData = withContext(Dispatchers.IO) {
        // Opt-out is checked before any cache, so an opted-out user never gets a stored guide.
        if (uiPrefs?.shootGuideOptOut == true) return@withContext ShootGuideData.off
        cached?.let { return@withContext it }
        // A disk hit is returned at once. The refresh only updates memory and disk for later
        // calls.
        readDiskCache()?.let {
            cached = it
            refreshInBackground()
            return@withContext it
        }
        // Nothing cached yet: fetch once, then keep it in memory and on disk.
        if (!readEnabledFlag()) return@withContext ShootGuideData.off
        val sets = runCatching { readActiveSets() }.getOrNull()
            ?: return@withContext ShootGuideData(true, emptyList())
        ShootGuideData(true, sets).also {
            cached = it
            writeDiskCache(it)
        }
    }

    /**
     * Best-effort silent fetch: refreshes the disk cache and downloads the active
     * wireframes (skipping up-to-date local files). Never throws. No-op while opted out.
     */
    suspend fun prefetch(): Unit = withContext(Dispatchers.IO) {
        if (uiPrefs?.shootGuideOptOut == true) return@withContext
        runCatching { forceRefresh() }
    }

    /** Kick a force-refresh off the calling thread so [load] returns the cached guide immediately. */
    private fun refreshInBackground() {
        // This scope is tied to no lifecycle. The refresh runs to completion, and failures are
        // swallowed.
        CoroutineScope(Dispatchers.IO).launch { runCatching { forceRefresh() } }
    }

    /**
     * Re-pull the public shoot-guide content and write the disk cache. No-op while opted
     * out; if the feature flag is off or can't be read, clears the cache.
     */
    fun forceRefresh() {
        if (uiPrefs?.shootGuideOptOut == true) return
        // readEnabledFlag also returns false on any network or parse error, so a failed read wipes
        // the cache as well.
        if (!readEnabledFlag()) {
            clearDiskCache()
            cached = null
            return
        }
        val data = ShootGuideData(true, runCatching { readActiveSets() }.getOrElse { return })
        cached = data
        writeDiskCache(data)
        // Pull the wireframe icon for every step that is missing or outdated on disk.
        downloadWireframes(data)
    }

    /**
     * Download each distinct step wireframe into [ShootGuideArt]'s local file —
     * cache-only, never fatal. Re-download one when it's missing OR when the hub row's
     * [ShootGuideStep.wireframeUpdatedAt] is newer than the file's modification time.
     * Also prunes local wireframe files no longer referenced in the data.
     */
    private fun downloadWireframes(data: ShootGuideData) {
        val ctx = context ?: return
        val wanted = HashSet<String>()
        for (set in data.sets) for (step in set.steps) {
            val path = step.wireframePath ?: continue
            wanted.add(path)
            val dest = ShootGuideArt.localFile(ctx, path)
            // A zero-length file counts as missing.
            val needsFetch = !dest.exists() || dest.length() <= 0L ||
                remoteIsNewer(step.wireframeUpdatedAt, dest)
            if (!needsFetch) continue
            // A failed fetch leaves the file missing or stale, so the next refresh tries it again.
            runCatching { fetchWireframe(path, dest) }
        }
        // Prune orphan wireframe icons no longer referenced anywhere in the data.
        runCatching {
            // Matching is by file name. Leftover ".part" files and files for removed paths are
            // deleted. When no step has a path, the whole directory is emptied.
            val keep = wanted.map { ShootGuideArt.localFile(ctx, it).name }.toSet()
            ShootGuideArt.dir(ctx).listFiles()?.forEach { if (it.name !in keep) it.delete() }
        }
    }

    /** True when the hub says this wireframe was updated after the local file was written. */
    private fun remoteIsNewer(updatedAtIso: String?, dest: File): Boolean {
        // Without a timestamp, an existing non-empty file is never fetched again.
        val iso = updatedAtIso?.takeIf { it.isNotBlank() } ?: return false
        if (!dest.exists()) return true
        // An unknown modification time (0) forces a fetch.
        val localMs = dest.lastModified().takeIf { it > 0L } ?: return true
        // OffsetDateTime.parse needs an explicit offset. A value without one fails here and counts
        // as not newer.
        val remoteMs = runCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }.getOrNull()
            ?: return false
        return remoteMs > localMs
    }

    /** GET one wireframe file from the public bucket to [dest] (atomic, silent fail). */
    private fun fetchWireframe(path: String, dest: File) {
        val url = hub.baseUrl + "/storage/v1/object/public/" + WIREFRAME_BUCKET + "/" + path
        hub.client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
            if (!resp.isSuccessful) return
            val bytes = resp.body?.bytes() ?: return
            // An empty body is not written, so any existing file is kept.
            if (bytes.isEmpty()) return
            dest.parentFile?.mkdirs()
            // Bytes go to a ".part" file first and are then renamed, so dest never holds a partial
            // download. If the rename fails, the old dest stays.
            val tmp = File(dest.parentFile, dest.name + ".part")
            tmp.writeBytes(bytes)
            if (!tmp.renameTo(dest)) tmp.delete()
        }
    }

    /**
     * Persist the chosen outline multiplier for [setId] and refresh the disk cache.
     * Returns whether the hub accepted the write.
     */
    suspend fun saveArtScale(setId: String, scale: Float): Boolean = withContext(Dispatchers.IO) {
        val saved = HubWrites.updateShootGuideArtScale(hub, setId, scale)
        if (saved) {
            // Clearing memory first means that if the refresh returns early (opt-out), load falls
            // back to disk.
            cached = null
            forceRefresh()
        }
        saved
    }

    /**
     * Persist the fitted transform for one step's icon — its scale multiplier and
     * offset/rotation nudge — then refresh the disk cache. Returns whether the hub
     * accepted the write.
     */
    suspend fun saveStepTransform(
        stepId: String,
        scale: Float?,
        offsetX: Float,
        offsetY: Float,
        rotation: Float,
    ): Boolean = withContext(Dispatchers.IO) {
        val saved = HubWrites.updateShootGuideStepTransform(hub, stepId, scale, offsetX, offsetY, rotation)
        if (saved) {
            cached = null
            forceRefresh()
        }
        saved
    }

    /** Drop the in-memory and disk caches and delete the downloaded wireframes. */
    fun invalidate() {
        cached = null
        clearDiskCache()
        // Deletes every file in the directory, including any leftover ".part" files.
        context?.let { ctx -> runCatching { ShootGuideArt.dir(ctx).listFiles()?.forEach(File::delete) } }
    }

    // ---- disk cache (the serialized ShootGuideData) ----

    private fun readDiskCache(): ShootGuideData? {
        val raw = prefs?.getString(KEY_DATA, null) ?: return null
        // Unparseable or disabled stored data counts as no cache, so load goes to the hub.
        return runCatching { cacheJson.decodeFromString(ShootGuideData.serializer(), raw) }
            .getOrNull()?.takeIf { it.enabled }
    }

    private fun writeDiskCache(data: ShootGuideData) {
        val p = prefs ?: return
        // apply() writes asynchronously, and any exception is swallowed.
        runCatching {
            p.edit()
                .putString(KEY_DATA, cacheJson.encodeToString(ShootGuideData.serializer(), data))
                .putLong(KEY_FETCHED_AT, System.currentTimeMillis())
                .apply()
        }
    }

    private fun clearDiskCache() {
        runCatching { prefs?.edit()?.remove(KEY_DATA)?.remove(KEY_FETCHED_AT)?.apply() }
    }

    // ---- hub reads ----

    private fun readEnabledFlag(): Boolean {
        val url = hub.baseUrl +
            "/rest/v1/app_settings?key=eq.wireframe_guides_enabled&select=value&limit=1"
        return try {
            hub.client.newCall(Request.Builder().url(url).get().build()).execute()
                .use { resp ->
                    if (!resp.isSuccessful) return false
                    // A blank body is read as an empty array. No row means the flag is off.
                    val body = resp.body?.string().orEmpty().ifBlank { "[]" }
                    val rows = hub.json.decodeFromString(ListSerializer(AppSettingRow.serializer()), body)
                    rows.firstOrNull()?.value?.asBooleanOrFalse() == true
                }
        } catch (_: Exception) {
            false
        }
    }

    private fun readActiveSets(): List<ShootGuideSet> {
        // PostgREST nested embed: each active set with its steps, covered body styles and rules.
        val select = "id,body_style,sort,active,art_scale," +
            "shoot_guide_steps(id,set_id,position,label,shape,wireframe_path,wireframe_updated_at,art_scale,art_offset_x,art_offset_y,art_rotation)," +
            "shoot_guide_body_styles(body_style)," +
            "shoot_guide_rules(kind,make,model,make_key,model_key,body_key)"
        // The hub orders sets by sort. Steps are ordered here by position.
        val url = hub.baseUrl +
            "/rest/v1/shoot_guide_sets?active=eq.true&select=$select&order=sort"
        return hub.client.newCall(Request.Builder().url(url).get().build()).execute()
            .use { resp ->
                if (!resp.isSuccessful) return emptyList()
                val body = resp.body?.string().orEmpty().ifBlank { "[]" }
                val sets = hub.json.decodeFromString(ListSerializer(ShootGuideSetRow.serializer()), body)
                // Sets with a blank body style or no steps are dropped.
                sets.mapNotNull { it.toDomainOrNull() }
            }
    }

    /**
     * The value is kept as raw JSON and reduced to a boolean by asBooleanOrFalse.
     */
    @Serializable
    private data class AppSettingRow(val value: JsonElement? = null)

    @Serializable
    private data class ShootGuideSetRow(
        val id: String,
        @SerialName("body_style") val bodyStyle: String = "",
        val sort: Int = 0,
        val active: Boolean = true,
        @SerialName("art_scale") val artScale: Float = 1f,
        @SerialName("shoot_guide_steps") val steps: List<ShootGuideStepRow> = emptyList(),
        @SerialName("shoot_guide_body_styles") val covers: List<ShootGuideCoverRow> = emptyList(),
        @SerialName("shoot_guide_rules") val rules: List<ShootGuideRuleRow> = emptyList(),
    ) {
        fun toDomainOrNull(): ShootGuideSet? {
            if (bodyStyle.isBlank()) return null
            val stepList = steps.sortedBy { it.position }.map {
                // Hub values are clamped, not wrapped. For example, art_scale 2.0 becomes 1.25,
                // offset 0.5 becomes 0.35, and rotation 270 becomes 180. A null step scale stays
                // null. A blank path becomes null and is never downloaded.
                ShootGuideStep(
                    id = it.id,
                    label = it.label,
                    shape = it.shape,
                    wireframePath = it.wireframePath?.takeIf(String::isNotBlank),
                    wireframeUpdatedAt = it.wireframeUpdatedAt,
                    artScale = it.artScale?.coerceIn(0.5f, 1.25f),
                    artOffsetX = it.artOffsetX.coerceIn(-0.35f, 0.35f),
                    artOffsetY = it.artOffsetY.coerceIn(-0.35f, 0.35f),
                    artRotation = it.artRotation.coerceIn(-180f, 180f),
                )
            }
            if (stepList.isEmpty()) return null
            return ShootGuideSet(
                id = id,
                bodyStyle = bodyStyle,
                steps = stepList,
                coveredBodyStyles = covers.map { it.bodyStyle }.filter(String::isNotBlank),
                rules = rules.filter { it.kind.isNotBlank() }.map {
                    // Rules with a blank kind are dropped. Missing make and model keys are derived
                    // from the raw names.
                    ShootGuideRule(
                        kind = it.kind,
                        make = it.make,
                        model = it.model,
                        makeKey = it.makeKey ?: it.make.shootGuideKey(),
                        modelKey = it.modelKey ?: it.model.shootGuideKey(),
                        bodyKey = it.bodyKey,
                    )
                },
                artScale = artScale.coerceIn(0.5f, 1.25f),
            )
        }
    }

    /**
     * Defaults let a partial embedded row decode instead of failing the whole list.
     */
    @Serializable
    private data class ShootGuideStepRow(
        val id: String = "",
        @SerialName("set_id") val setId: String = "",
        val position: Int = 0,
        val label: String = "",
        val shape: String = "generic",
        @SerialName("wireframe_path") val wireframePath: String? = null,
        @SerialName("wireframe_updated_at") val wireframeUpdatedAt: String? = null,
        @SerialName("art_scale") val artScale: Float? = null,
        @SerialName("art_offset_x") val artOffsetX: Float = 0f,
        @SerialName("art_offset_y") val artOffsetY: Float = 0f,
        @SerialName("art_rotation") val artRotation: Float = 0f,
    )

    @Serializable
    private data class ShootGuideCoverRow(
        @SerialName("body_style") val bodyStyle: String = "",
    )

    @Serializable
    private data class ShootGuideRuleRow(
        val kind: String = "",
        val make: String? = null,
        val model: String? = null,
        @SerialName("make_key") val makeKey: String? = null,
        @SerialName("model_key") val modelKey: String? = null,
        @SerialName("body_key") val bodyKey: String? = null,
    )

    private companion object {
        /**
         * Renaming these makes guides cached under the old names unreadable. They are then fetched
         * again.
         */
        const val CACHE_FILE = "lothub_shoot_guides"
        const val KEY_DATA = "data"
        const val KEY_FETCHED_AT = "fetched_at"

        /**
         * Public storage bucket holding the wireframe files.
         * Per-file URL: `<hub>/storage/v1/object/public/shoot-guide-wireframes/<path>`.
         */
        const val WIREFRAME_BUCKET = "shoot-guide-wireframes"
    }
}
