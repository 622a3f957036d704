// Stand-in for the app's backend (hub) server, used by tests and the start script:
// the HTTP server (JDK com.sun.net.httpserver), the router and the entry point.
package com.pridaro.lothub.hub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

const val DEFAULT_SEED = "stubs/hub/seed.json"
const val DEFAULT_PORT = 54321

/** A parsed HTTP request. [query] is URL-decoded and keeps repeats and order; [baseUrl] is `http://<Host>`. */
class HubRequest(
    val method: String,
    val path: String,
    val query: List<Pair<String, String>>,
    private val headers: Map<String, List<String>>,
    val body: ByteArray,
    val baseUrl: String,
) {
    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()
    fun param(name: String): String? = query.firstOrNull { it.first == name }?.second

    /** Every `Prefer` token, e.g. `return=representation`, `resolution=merge-duplicates`, `count=exact`. */
    val prefer: Set<String> by lazy {
        headers.filterKeys { it.equals("Prefer", ignoreCase = true) }.values.flatten()
            .flatMap { it.split(',') }.map { it.trim() }.toSet()
    }

    /** The body as JSON; 400 PGRST102 when it is empty or not JSON. */
    fun json(): JsonElement = runCatching { Json.parseToJsonElement(body.decodeToString()) }
        .getOrElse { fail(400, "PGRST102", "Empty or invalid json") }
}

class HubReply(
    val status: Int,
    val body: ByteArray = ByteArray(0),
    val contentType: String = "application/json",
    val headers: Map<String, String> = emptyMap(),
)

fun jsonReply(status: Int, body: JsonElement, headers: Map<String, String> = emptyMap()) =
    HubReply(status, body.toString().toByteArray(), headers = headers)

/** Thrown anywhere in a handler to answer with [reply]. */
class HubError(val reply: HubReply) : RuntimeException("hub reply ${reply.status}")

/** Answers with a PostgREST-shaped error `{code, details, hint, message}`. */
fun fail(status: Int, code: String, message: String, details: String? = null): Nothing =
    throw HubError(jsonReply(status, buildJsonObject {
        put("code", code)
        put("details", details)
        put("hint", JsonNull)
        put("message", message)
    }))

/** What an RPC, edge-function or storage handler gets: the request, the caller's JWT `sub` (null only for storage without a valid token) and the tables. */
class HubCall(val request: HubRequest, val userId: String?, val tables: Tables, val hub: HubServer)

typealias HubHandler = (HubCall) -> HubReply

/** `POST /rest/v1/rpc/<name>`, JWT required (server-api.md §3). Later work adds entries. */
val RPC_HANDLERS: Map<String, HubHandler> = MODEL_RPCS + ADDENDUM_RPCS + TIMECLOCK_RPCS

/** `POST /functions/v1/<name>`, JWT required (server-api.md §4). Later work adds entries. */
val FUNCTION_HANDLERS: Map<String, HubHandler> = MODEL_FUNCTIONS + BILLING_FUNCTIONS + PRINT_FUNCTIONS + UPLOAD_FUNCTIONS

/** Storage routes by path prefix after `/storage/v1/` (e.g. `object/public/`), longest prefix wins; JWT optional. */
val STORAGE_HANDLERS: Map<String, HubHandler> = UPDATE_STORAGE + STORAGE_ROUTES

/**
 * The hub stand-in. Every request runs under one lock, so handlers may read and change [tables]
 * freely. Tests: `val hub = HubServer().start()` … `hub.stop()`.
 */
class HubServer(seedPath: String = DEFAULT_SEED) {
    val tables = Tables.load(seedPath)
    private val auth = HubAuth(tables)
    private val rest = Rest(tables)
    private val lock = Any()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Prints one line per request to stderr. */
    var log = false

    /** The bound port (useful after `start(0)`). */
    var port = 0
        private set
    var host = "127.0.0.1"
        private set
    val url: String get() = "http://$host:$port"

    fun start(port: Int = DEFAULT_PORT, host: String = "127.0.0.1"): HubServer {
        val s = HttpServer.create(InetSocketAddress(host, port), 0)
        s.createContext("/") { serve(it) }
        pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "hub-stand-in").apply { isDaemon = true } }
        s.executor = pool
        s.start()
        server = s
        this.host = host
        this.port = s.address.port
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    /** A signed access token for the seed user with [email]; a negative [ttlSeconds] gives an expired one. */
    fun issueAccessToken(email: String, ttlSeconds: Long = ACCESS_TTL): String =
        synchronized(lock) { auth.issueAccessToken(email, ttlSeconds) }

    /** A snapshot of [table]'s rows, for checking server state. */
    fun rows(table: String): List<JsonObject> = synchronized(lock) { tables.rows(table).toList() }

    /** Answers one request (what the HTTP layer calls; usable in-process too). */
    fun handle(req: HubRequest): HubReply = try {
        synchronized(lock) { route(req) }
    } catch (e: HubError) {
        e.reply
    } catch (e: Exception) {
        jsonReply(500, buildJsonObject { put("code", "XX000"); put("message", e.toString()) })
    }

    private fun route(req: HubRequest): HubReply {
        val p = req.path
        return when {
            p.startsWith("/auth/v1/") -> auth.handle(req)
            p.startsWith("/rest/v1/rpc/") -> {
                val userId = caller(req)
                val name = p.removePrefix("/rest/v1/rpc/").trimEnd('/')
                val handler = RPC_HANDLERS[name] ?: fail(404, "PGRST202", "Could not find the function public.$name in the schema cache")
                handler(HubCall(req, userId, tables, this))
            }
            p.startsWith("/rest/v1/") -> rest.handle(p.removePrefix("/rest/v1/").trimEnd('/'), req, caller(req))
            p.startsWith("/functions/v1/") -> {
                val userId = caller(req)
                val handler = FUNCTION_HANDLERS[p.removePrefix("/functions/v1/").trimEnd('/')]
                    ?: return jsonReply(404, buildJsonObject { put("code", "NOT_FOUND"); put("message", "Requested function was not found") })
                handler(HubCall(req, userId, tables, this))
            }
            p.startsWith("/storage/v1/") -> {
                val sub = p.removePrefix("/storage/v1/")
                val handler = STORAGE_HANDLERS.filterKeys { sub.startsWith(it) }.maxByOrNull { it.key.length }?.value
                    ?: return jsonReply(404, buildJsonObject { put("statusCode", "404"); put("error", "not_found"); put("message", "Object not found") })
                val userId = runCatching { auth.verify(req.header("Authorization"))["sub"].text() }.getOrNull()
                handler(HubCall(req, userId, tables, this))
            }
            else -> jsonReply(404, buildJsonObject { put("message", "no route for ${req.method} $p") })
        }
    }

    /** The caller's JWT `sub`; 401 PGRST301 when the bearer token is missing, invalid or expired. */
    private fun caller(req: HubRequest): String = try {
        auth.verify(req.header("Authorization"))["sub"].text()!!
    } catch (e: JwtError) {
        fail(401, "PGRST301", e.message ?: "JWT invalid")
    }

    private fun serve(ex: HttpExchange) {
        try {
            val authority = ex.requestHeaders.getFirst("Host") ?: "$host:$port"
            val req = HubRequest(
                ex.requestMethod.uppercase(), ex.requestURI.path, parseQuery(ex.requestURI.rawQuery),
                ex.requestHeaders.toMap(), ex.requestBody.readBytes(), "http://$authority",
            )
            val reply = handle(req)
            if (log) System.err.println("hub: ${req.method} ${ex.requestURI} -> ${reply.status}")
            ex.responseHeaders.add("Content-Type", reply.contentType)
            reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            val noBody = req.method == "HEAD" || reply.status == 204 || reply.body.isEmpty()
            ex.sendResponseHeaders(reply.status, if (noBody) -1 else reply.body.size.toLong())
            if (!noBody) ex.responseBody.write(reply.body)
        } finally {
            ex.close()
        }
    }

    private fun parseQuery(raw: String?): List<Pair<String, String>> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.map {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
}

/** `main [port] [seed path] [host]`: serves until killed (defaults 54321, stubs/hub/seed.json, 127.0.0.1). */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: DEFAULT_PORT
    val seed = args.getOrNull(1) ?: DEFAULT_SEED
    val host = args.getOrNull(2) ?: "127.0.0.1"
    val hub = HubServer(seed).apply { log = true }.start(port, host)
    println("hub stand-in listening on ${hub.url} (seed $seed)")
    Thread.currentThread().join()
}
