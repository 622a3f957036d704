package com.pridaro.lothub.data.addendum

import android.content.Context
import com.pridaro.lothub.data.auth.TokenStore
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.net.HubClient
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Owns a dealer's [AddonCatalogue]: an in-memory copy, a JSON copy under filesDir, and three
 * REST reads that fill them. Also reads a posting's saved addendum and writes addendums and
 * catalogue rows through the hub's RPCs.
 *
 * Reads are best-effort: a failed read returns `null`. Writes return an [ApiResult].
 */
class AddendumRepository(
    private val hub: HubClient,
    private val context: Context? = null,
    private val tokenStore: TokenStore? = null,
) {
    /**
     * Shared across coroutines, including the detached refresh, hence the concurrent map.
     */
    private val memory = ConcurrentHashMap<Long, AddonCatalogue>()
    private val refreshing = ConcurrentHashMap.newKeySet<Long>()

    /**
     * encodeDefaults writes every field to the cache file, so a later read never depends on
     * default values.
     */
    private val cacheJson = Json {
        ignoreUnknownKeys = true // tolerate fields this version doesn't know
        encodeDefaults = true
    }

    /** Return the catalogue for [dealerId], filling memory and disk from the network if needed. */
    suspend fun catalogue(dealerId: Long): AddonCatalogue? = withContext(Dispatchers.IO) {
        // A memory hit is returned at once even when stale. The refresh only runs in the
        // background.
        memory[dealerId]?.also { refreshIfStale(dealerId, it) }?.let { return@withContext it }

        readDiskCache(dealerId)?.also {
            memory[dealerId] = it
            refreshIfStale(dealerId, it) // serve the cached copy, refresh it in the background if stale
            return@withContext it
        }

        // Only a miss in both memory and disk waits on the network. The result is null if any of
        // the three reads fails.
        fetchCatalogue(dealerId)
    }

    /**
     * Fill the dealer's catalogue cache ahead of time. Failures are ignored.
     */
    suspend fun prefetch(dealerId: Long): Unit = withContext(Dispatchers.IO) {
        // Whatever the fetch returns or throws, prefetch completes without an error.
        runCatching { fetchCatalogue(dealerId) }
    }

    /**
     * Refresh in the background when [held] is stale, and leave what's on screen alone if it fails.
     */
    private fun refreshIfStale(dealerId: Long, held: AddonCatalogue) {
        val age = System.currentTimeMillis() - held.fetchedAt
        // A negative age, as when the device clock has moved backwards, counts as stale rather
        // than fresh. A copy stamped with fetchedAt 0 is always stale: its age is the current
        // time, far past the 10-minute window (10 × 60 × 1000 = 600,000 ms).
        if (age >= 0 && age < FRESH_FOR_MS) return
        // Only one background refresh per dealer runs at a time; a second stale hit while one is
        // in flight returns without launching another.
        if (!refreshing.add(dealerId)) return
        // Detached scope: the refresh completes and updates the disk cache even if the caller is gone.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                runCatching { fetchCatalogue(dealerId) }
            } finally {
                // Removing the dealer in finally means a refresh that throws still lets later
                // stale hits start a new one.
                refreshing.remove(dealerId)
            }
        }
    }

    private fun fetchCatalogue(dealerId: Long): AddonCatalogue? {
        // Any of the three reads failing returns null before memory or disk is touched, so a held
        // copy survives a bad network. Rows that fail to convert are dropped one by one instead.
        val items = readItems(dealerId)?.mapNotNull { it.toDomainOrNull() } ?: return null
        val packageRows = readPackages(dealerId) ?: return null
        val links = readPackageLinks(dealerId) ?: return null

        // Sorted by sortOrder, then case-insensitive name: (1, "b") and (1, "A") come out as "A"
        // then "b". The server's order parameter is not relied on.
        val sortedItems = items.sortedWith(compareBy<AddonItem>({ it.sortOrder }, { it.name.lowercase() }))
        val byId = sortedItems.associateBy { it.id }

        // Links grouped by package, skipping rows with a blank package or item id.
        val perPackage = HashMap<String, MutableList<PackageLinkRow>>()
        for (link in links) {
            if (link.packageId.isNotBlank() && link.itemId.isNotBlank()) {
                perPackage.getOrPut(link.packageId) { mutableListOf() }.add(link)
            }
        }

        val packages = packageRows.mapNotNull { row ->
            // A package only lists items that are in the catalogue.
            val itemIds = perPackage[row.id]
                ?.sortedWith(
                    compareBy<PackageLinkRow>(
                        { it.sortOrder },
                        { byId[it.itemId]?.name?.lowercase() ?: it.itemId },
                    )
                )
                ?.map { it.itemId }
                ?.filter { byId.containsKey(it) }
                ?: emptyList()
            // A package with no links gets an empty item list. A package with a blank id or name,
            // or an unreadable price, is dropped.
            row.toDomainOrNull(itemIds)
        }.sortedWith(compareBy<AddonPackage>({ it.sortOrder }, { it.name.lowercase() }))

        val catalogue = AddonCatalogue(
            dealerId = dealerId,
            items = sortedItems,
            packages = packages,
            fetchedAt = System.currentTimeMillis(),
        )
        // Memory is updated before the disk write, and a failed disk write never changes the
        // returned catalogue.
        memory[dealerId] = catalogue
        writeDiskCache(catalogue)
        return catalogue
    }

    private fun readItems(dealerId: Long): List<ItemRow>? {
        val url = "${hub.baseUrl}/rest/v1/addendum_items?store_id=eq.$dealerId" +
            "&select=id,name,price::text,sort_order,active&order=sort_order,name"
        return getRows<ItemRow>(url)
    }

    private fun readPackages(dealerId: Long): List<PackageRow>? {
        val url = "${hub.baseUrl}/rest/v1/addendum_packages?store_id=eq.$dealerId" +
            "&select=id,name,price::text,is_default,sort_order,active&order=sort_order,name"
        return getRows<PackageRow>(url)
    }

    private fun readPackageLinks(dealerId: Long): List<PackageLinkRow>? {
        val url = "${hub.baseUrl}/rest/v1/addendum_package_items?store_id=eq.$dealerId" +
            "&select=package_id,item_id,sort_order&order=sort_order"
        return getRows<PackageLinkRow>(url)
    }

    /** GET a PostgREST collection. Returns null on any failure -- reads degrade, they never throw. */
    private inline fun <reified T> getRows(url: String): List<T>? {
        val response = try {
            val request = Request.Builder().url(url).get().build()
            hub.client.newCall(request).execute()
        } catch (e: Exception) {
            return null
        }
        return try {
            response.use { http ->
                if (!http.isSuccessful) return null
                // A blank 2xx body is read as an empty list, not a failure.
                val body = http.body?.string().orEmpty().ifBlank { "[]" }
                hub.json.decodeFromString<List<T>>(body)
            }
        } catch (e: Exception) {
            null
        }
    }

    // --- disk cache -------------------------------------------------------

    private fun cacheDir(): File? = context?.applicationContext?.let { File(it.filesDir, CACHE_DIR) }

    /**
     * One file per dealer. readDiskCache still checks the dealer id stored inside.
     */
    private fun cacheFile(dealerId: Long): File? = cacheDir()?.let { File(it, "catalogue_$dealerId.json") }

    private fun readDiskCache(dealerId: Long): AddonCatalogue? {
        val file = cacheFile(dealerId) ?: return null
        // A missing or zero-length file counts as no cache.
        if (!file.exists() || file.length() <= 0) return null
        // An unparseable file yields null and is left in place; the next successful fetch
        // overwrites it.
        val parsed = runCatching { cacheJson.decodeFromString<AddonCatalogue>(file.readText()) }
            .getOrNull() ?: return null
        // Ignore a cache whose payload belongs to another dealer.
        return parsed.takeIf { it.dealerId == dealerId }
    }

    private fun writeDiskCache(catalogue: AddonCatalogue) {
        val target = cacheFile(catalogue.dealerId) ?: return
        // Best-effort: a full disk must not fail a read. Writes go to a sibling .part file first so
        // a killed process can't leave a half-written cache for the next launch to trip over.
        runCatching {
            target.parentFile?.mkdirs()
            val temp = File(target.parentFile, target.name + ".part")
            temp.writeText(cacheJson.encodeToString(catalogue))
            // If the rename fails, the .part file is deleted and any earlier cache file is left as
            // it was.
            if (!temp.renameTo(target)) temp.delete()
        }
    }

    /**
     * Drop the cache so the next read refetches. Pass null to wipe every dealer.
     */
    fun invalidate(dealerId: Long? = null) {
        if (dealerId == null) {
            // Memory is cleared whether or not the file deletes succeed. This also removes any
            // leftover .part files in the directory.
            memory.clear()
            // Failing to list or delete the files is ignored.
            runCatching { cacheDir()?.listFiles()?.forEach { it.delete() } }
        } else {
            memory.remove(dealerId)
            runCatching { cacheFile(dealerId)?.delete() }
        }
    }

    // --- current addendum ------------------------------------------------

    /**
     * The current addendum saved against this posting, if any, read from `vehicle_addendums` and
     * `vehicle_addendum_lines`.
     *
     * Best-effort like every other read here: a failed fetch returns null rather than throwing.
     */
    suspend fun captured(dealerId: Long, postingId: Long): CapturedAddendum? =
        withContext(Dispatchers.IO) {
            val headerUrl = "${hub.baseUrl}/rest/v1/vehicle_addendums" +
                "?dealer_id=eq.$dealerId" +
                "&posting_id=eq.$postingId" +
                "&status=eq.current" +
                "&select=id,revision,msrp::text,package_name,options_subtotal::text,final_price::text" +
                "&limit=1"

            // Both a failed read and the absence of a current row give null.
            val h = getRows<AddendumHeaderRow>(headerUrl)?.firstOrNull() ?: return@withContext null
            // A row whose numbers we can't read becomes null, not zero.
            val msrp = parseMoneyCents(h.msrp) ?: return@withContext null
            val optionsSubtotal = parseMoneyCents(h.optionsSubtotal) ?: return@withContext null
            val finalPrice = parseMoneyCents(h.finalPrice) ?: return@withContext null

            val linesUrl = "${hub.baseUrl}/rest/v1/vehicle_addendum_lines" +
                "?addendum_id=eq.${h.id}" +
                "&select=position,name,price::text,from_package" +
                "&order=position"

            // Lines with a blank name or an unreadable price are skipped. A failed lines read
            // makes the whole addendum null, so a header is never returned without its lines.
            val lines = getRows<AddendumLineRow>(linesUrl)
                ?.mapNotNull { line ->
                    val cents = parseMoneyCents(line.price) ?: return@mapNotNull null
                    line.name.trim().takeIf { it.isNotEmpty() }?.let { CapturedLine(it, cents) }
                }
                ?: return@withContext null

            CapturedAddendum(
                revision = h.revision,
                msrpCents = msrp,
                packageName = h.packageName?.takeIf { it.isNotBlank() },
                optionsSubtotalCents = optionsSubtotal,
                finalPriceCents = finalPrice,
                lines = lines,
            )
        }

    /**
     * The posting's current MSRP from the `vehicles` table.
     * Null when no vehicle row exists for the posting or the stored price can't be read.
     */
    suspend fun vehicleMsrpCents(dealerId: Long, postingId: Long): Long? =
        withContext(Dispatchers.IO) {
            val url = "${hub.baseUrl}/rest/v1/vehicles?dealer_id=eq.$dealerId" +
                "&posting_id=eq.$postingId&select=msrp&limit=1"
            // Null when the read fails, no row matches, or the stored msrp can't be parsed.
            getRows<VehicleMsrpRow>(url)?.firstOrNull()?.let { parseMoneyCents(it.msrp) }
        }

    // --- writes -----------------------------------------------------------

    /**
     * Save the dealer's sticker for a posting by calling the `set_vehicle_addendum` RPC.
     *
     * Returns `ApiResult.Success` with the hub's addendum UUID. Returns
     * `ApiResult.HttpError(-1, ...)` when the session is gone or the response holds no UUID;
     * transport failures surface as `ApiResult.NetworkError`.
     */
    suspend fun capture(
        dealerId: Long,
        postingId: Long,
        packageId: String?,
        extraItemIds: List<String>,
        addedMarkupCents: Long,
        msrpOverrideCents: Long?,
        serviceAgreement: String?,
    ): ApiResult<String> = withContext(Dispatchers.IO) {
        // The signed-out check runs before the body is built, so no request is sent without a
        // session.
        signedOut()?.let { return@withContext it }
        val body = buildJsonObject {
            put("p_dealer", dealerId)
            put("p_posting", postingId)
            // A blank package id is sent as JSON null.
            put("p_package_id", packageId?.takeIf { it.isNotBlank() })
            // Blank ids are dropped and duplicates removed, keeping first-seen order: ["a", "",
            // "b", "a"] becomes ["a", "b"].
            val extraIds = extraItemIds.filter { it.isNotBlank() }.distinct()
            // An empty list goes out as JSON null, not []. createPackage always sends an array.
            put("p_extra_item_ids", if (extraIds.isEmpty()) JsonNull else JsonArray(extraIds.map { JsonPrimitive(it) }))
            put("p_added_markup", centsToNumericString(addedMarkupCents))
            put("p_msrp_override", msrpOverrideCents?.let { centsToNumericString(it) })
            // Whitespace-only text is sent as null, not as an empty string.
            put("p_service_agreement", serviceAgreement?.trim()?.takeIf { it.isNotEmpty() })
        }
        postUuidRpc(
            function = "set_vehicle_addendum",
            body = body,
            notDeployed = "This hub can't save addendums yet.",
            failedNoun = "addendum",
            unsure = "The addendum may not have saved. Open the car again to check.",
        )
    }

    /**
     * Add a row to the dealer's store catalogue. Fails fast (without hitting the network) when
     * there is no signed-in session.
     */
    suspend fun createItem(dealerId: Long, name: String, priceCents: Long): ApiResult<String> =
        withContext(Dispatchers.IO) {
            signedOut()?.let { return@withContext it }
            val body = buildJsonObject {
                put("p_dealer", dealerId)
                put("p_name", name.trim())
                put("p_price", centsToNumericString(priceCents))
            }
            val result = postUuidRpc(
                function = "add_addendum_item",
                body = body,
                notDeployed = "This hub can't add add-ons from the phone yet.",
                failedNoun = "add-on",
                unsure = "The add-on may not have been added. Open the add-ons list again to check.",
            )
            // The catalogue refetch runs inline, so the caller gets the result only after that
            // refetch finishes or fails.
            if (result is ApiResult.Success) {
                // The write committed; the outcome of the catalogue refresh doesn't change the result.
                refreshAfterCatalogueWrite(dealerId)
            }
            result
        }

    /**
     * Add a row to the dealer's saved packages. Fails fast (without hitting the network) when
     * there is no signed-in session.
     */
    suspend fun createPackage(
        dealerId: Long,
        name: String,
        priceCents: Long,
        itemIds: List<String>,
        makeDefault: Boolean,
    ): ApiResult<String> = withContext(Dispatchers.IO) {
        signedOut()?.let { return@withContext it }
        val body = buildJsonObject {
            put("p_dealer", dealerId)
            put("p_name", name.trim())
            put("p_price", centsToNumericString(priceCents))
            // Unlike capture, an empty list is sent as [] here.
            put("p_item_ids", JsonArray(itemIds.filter { it.isNotBlank() }.distinct().map { JsonPrimitive(it) }))
            put("p_default", makeDefault)
        }
        val result = postUuidRpc(
            function = "add_addendum_package",
            body = body,
            notDeployed = "This hub can't add packages from the phone yet.",
            failedNoun = "package",
            unsure = "The package may not have been added. Open the add-ons list again to check.",
        )
        if (result is ApiResult.Success) {
            // The write committed; the outcome of the catalogue refresh doesn't change the result.
            refreshAfterCatalogueWrite(dealerId)
        }
        result
    }

    /**
     * Bring memory and disk in line with a write that already committed.
     *
     * Refetches the catalogue; if that fails, the held copy (memory, else disk) is kept but stamped
     * stale, so the next `catalogue(dealerId)` refreshes it in the background. With no held copy
     * there is nothing to stamp.
     */
    private fun refreshAfterCatalogueWrite(dealerId: Long) {
        if (fetchCatalogue(dealerId) != null) return // fresh copy landed and is already on disk
        val held = memory[dealerId] ?: readDiskCache(dealerId) ?: return
        // fetchedAt 0 makes the kept copy stale, so the next catalogue(dealerId) serves it and
        // starts a background refetch.
        val stale = held.copy(fetchedAt = 0L)
        memory[dealerId] = stale
        writeDiskCache(stale)
    }

    /**
     * Non-null when there is no signed-in session to make a request with; pass it straight back as
     * the call's result. A null `tokenStore` means "no auth gate", not "signed out".
     */
    private fun signedOut(): ApiResult.HttpError? {
        // With no tokenStore there is no gate and the call goes ahead.
        val tokenStore = tokenStore ?: return null
        // A blank token counts the same as a missing one.
        return if (tokenStore.getAccessToken().isNullOrBlank()) {
            ApiResult.HttpError(-1, "You're signed out. Sign in and try again.")
        } else null
    }

    /**
     * POST [body] to an RPC whose Postgres signature returns a single `uuid`.
     */
    private fun postUuidRpc(
        function: String,
        body: JsonObject,
        notDeployed: String,
        failedNoun: String,
        unsure: String,
    ): ApiResult<String> = try {
        val request = Request.Builder()
            .url("${hub.baseUrl}/rest/v1/rpc/$function")
            .post(body.toString().toRequestBody(JSON_MEDIA))
            .header("Content-Type", "application/json")
            .build()
        hub.client.newCall(request).execute().use { response ->
            val payload = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                return@use ApiResult.HttpError(response.code, readableError(payload, response.code, notDeployed, failedNoun))
            }
            // The success body must be a bare JSON string. An object, an array, a blank string or
            // JSON null all fall through to the "unsure" error, because the write may have
            // committed without the UUID being readable.
            val uuid = runCatching { hub.json.parseToJsonElement(payload).jsonPrimitive.contentOrNull }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: return@use ApiResult.HttpError(-1, unsure)
            ApiResult.Success(uuid)
        }
    } catch (e: IOException) {
        // IOException is caught before Exception so transport failures stay NetworkError and are
        // not folded into HttpError.
        ApiResult.NetworkError(e)
    } catch (e: Exception) {
        // Any other failure becomes an error result instead of crashing the coroutine.
        ApiResult.HttpError(-1, e.message ?: "Unexpected error")
    }

    /** A readable sentence from a PostgREST error envelope, with status-based fallbacks. */
    private fun readableError(
        payload: String,
        httpCode: Int,
        notDeployed: String,
        failedNoun: String,
    ): String {
        val message = runCatching {
            hub.json.decodeFromString<JsonObject>(payload)["message"]
                ?.jsonPrimitive?.contentOrNull
                ?.trim()?.takeIf { it.isNotEmpty() }
        }.getOrNull()
        // The hub's own message wins over the status fallbacks. Only its first letter is changed,
        // to upper case.
        if (message != null) return message.replaceFirstChar { it.uppercase() }
        return when (httpCode) {
            // 404 on an rpc/ call: the hub doesn't have this function.
            HttpURLConnection.HTTP_NOT_FOUND -> notDeployed
            HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN ->
                "Your session has expired. Sign in and try again."
            else -> "Couldn't save the $failedNoun (error $httpCode)."
        }
    }

    // --- row shapes --------------------------------------------------------

    /** The current `vehicle_addendums` row for a posting, `price::text` so money is never double. */
    @Serializable
    private data class AddendumHeaderRow(
        val id: String = "",
        val revision: Int = 1,
        val msrp: String? = null,
        @SerialName("package_name") val packageName: String? = null,
        @SerialName("options_subtotal") val optionsSubtotal: String? = null,
        @SerialName("final_price") val finalPrice: String? = null,
    )

    /** One `vehicle_addendum_lines` row. */
    @Serializable
    private data class AddendumLineRow(
        val position: Int = 0,
        val name: String = "",
        val price: String? = null,
        @SerialName("from_package") val fromPackage: Boolean = false,
    )

    /** `vehicles.msrp` for the exact posting. */
    @Serializable
    private data class VehicleMsrpRow(
        val msrp: String? = null,
    )

    @Serializable
    private data class ItemRow(
        val id: String = "",
        val name: String = "",
        val price: String? = null, // `price::text` -> exact decimal, never a double
        @SerialName("sort_order") val sortOrder: Int = 0,
        val active: Boolean = true,
    ) {
        /**
         * Inactive items are kept and carry their active flag. Only a blank id, a blank name or an
         * unreadable price drops the row.
         */
        fun toDomainOrNull(): AddonItem? {
            if (id.isBlank()) return null
            val label = name.trim().takeIf { it.isNotEmpty() } ?: return null
            val cents = parseMoneyCents(price) ?: return null // no price -> no row
            return AddonItem(id, label, cents, sortOrder, active)
        }
    }

    @Serializable
    private data class PackageRow(
        val id: String = "",
        val name: String = "",
        val price: String? = null,
        @SerialName("is_default") val isDefault: Boolean = false,
        @SerialName("sort_order") val sortOrder: Int = 0,
        val active: Boolean = true,
    ) {
        fun toDomainOrNull(itemIds: List<String>): AddonPackage? {
            if (id.isBlank()) return null
            val label = name.trim().takeIf { it.isNotEmpty() } ?: return null
            val cents = parseMoneyCents(price) ?: return null
            return AddonPackage(id, label, cents, isDefault, sortOrder, active, itemIds)
        }
    }

    @Serializable
    private data class PackageLinkRow(
        @SerialName("package_id") val packageId: String = "",
        @SerialName("item_id") val itemId: String = "",
        @SerialName("sort_order") val sortOrder: Int = 0,
    )

    private companion object {
        /** App-private cache directory under filesDir. */
        const val CACHE_DIR = "addendum"

        /** A catalogue younger than this is served without a refetch. */
        const val FRESH_FOR_MS = 10L * 60L * 1000L

        val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
