// Stand-in for the app's backend (hub) server, used by tests and the start script:
// GoTrue-like sign-in at /auth/v1 (password and refresh grants, password change) with HS256 JWTs.
package com.pridaro.lothub.hub

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The stand-in's signing key (the Supabase CLI's well-known local default; nothing real). */
const val JWT_SECRET = "super-secret-jwt-token-with-at-least-32-characters-long"

/** Lifetime of an access token, in seconds. */
const val ACCESS_TTL = 3600L

/** A bearer token that is missing, malformed, badly signed ("JWT invalid") or expired ("JWT expired"). */
class JwtError(message: String) : Exception(message)

/** Users and passwords live in the stub-only `auth_users` table (id, email, password). */
class HubAuth(private val tables: Tables) {
    /**
     * HMAC-SHA256 key built from the bytes of JWT_SECRET; both sign and verify use it, so only
     * tokens signed with that same secret pass verify.
     */
    private val key = SecretKeySpec(JWT_SECRET.toByteArray(), "HmacSHA256")
    /**
     * Held only in memory by this instance: a new HubAuth knows none of the refresh tokens an
     * earlier one issued.
     */
    private val refreshTokens = HashMap<String, String>() // refresh token -> user id; used once
    private val random = SecureRandom()

    /**
     * The trailing slash is trimmed before matching, so "/auth/v1/token/" routes like
     * "/auth/v1/token". The grant type comes from the query string. A body that is not a JSON
     * object reaches the grant as null and ends in invalid_grant.
     */
    fun handle(req: HubRequest): HubReply = when ("${req.method} ${req.path.trimEnd('/')}") {
        "POST /auth/v1/token" -> when (req.param("grant_type")) {
            "password" -> passwordGrant(req.json() as? JsonObject)
            "refresh_token" -> refreshGrant(req.json() as? JsonObject)
            else -> grantError("unsupported_grant_type", "grant_type must be password or refresh_token")
        }
        "PUT /auth/v1/user" -> updateUser(req)
        else -> jsonReply(404, goTrueError(404, "not_found", "Not found: ${req.method} ${req.path}"))
    }

    private fun passwordGrant(body: JsonObject?): HubReply {
        // The given email is trimmed and lowercased, but the stored one is only lowercased; the
        // password must match exactly.
        val email = body?.get("email").text()?.trim()?.lowercase()
        val password = body?.get("password").text()
        val user = tables.rows("auth_users").firstOrNull {
            it["email"].text()?.lowercase() == email && it["password"].text() == password
        } ?: return grantError("invalid_grant", "Invalid login credentials")
        return jsonReply(200, session(user))
    }

    /** Rotates: the refresh token is spent whether or not its user still exists. */
    private fun refreshGrant(body: JsonObject?): HubReply {
        // remove both looks up and spends the token, so a second use fails with invalid_grant even
        // if the first found no user.
        val userId = body?.get("refresh_token").text()?.let { refreshTokens.remove(it) }
        val user = tables.rows("auth_users").firstOrNull { userId != null && it["id"].text() == userId }
            ?: return grantError("invalid_grant", "Invalid Refresh Token: Refresh Token Not Found")
        return jsonReply(200, session(user))
    }

    private fun updateUser(req: HubRequest): HubReply {
        // Any JwtError becomes 401 bad_jwt, with the reason appended, e.g. "invalid JWT: JWT
        // expired".
        val claims = try {
            verify(req.header("Authorization"))
        } catch (e: JwtError) {
            return jsonReply(401, goTrueError(401, "bad_jwt", "invalid JWT: ${e.message}"))
        }
        val users = tables.rows("auth_users")
        // The token's sub must still name an auth_users row; a valid token for a removed user gets
        // 404.
        val i = users.indexOfFirst { it["id"].text() == claims["sub"].text() }
        if (i < 0) return jsonReply(404, goTrueError(404, "user_not_found", "User not found"))
        // A body with no password changes nothing and still answers 200 with the user.
        val password = (req.json() as? JsonObject)?.get("password").text()
        if (password != null) {
            // Length counts UTF-16 chars: "abc12" (5) is refused, "abc123" (6) passes.
            if (password.length < 6) {
                return jsonReply(422, goTrueError(422, "weak_password", "Password should be at least 6 characters."))
            }
            if (password == users[i]["password"].text()) {
                return jsonReply(422, goTrueError(422, "same_password", "New password should be different from the old password."))
            }
            // The row is replaced rather than edited, as JsonObject is immutable; access and
            // refresh tokens issued earlier stay valid.
            users[i] = JsonObject(users[i] + ("password" to JsonPrimitive(password)))
        }
        return jsonReply(200, userJson(users[i]))
    }

    private fun session(user: JsonObject): JsonObject {
        val now = Instant.now().epochSecond
        // 16 random bytes encode to a 22-character unpadded base64url token, registered to the
        // user before the session is returned.
        val refresh = ByteArray(16).also { random.nextBytes(it) }.let(::b64)
        refreshTokens[refresh] = user["id"].text()!!
        return buildJsonObject {
            put("access_token", sign(user, ACCESS_TTL, now))
            put("token_type", "bearer")
            put("expires_in", ACCESS_TTL)
            // Absolute expiry in epoch seconds: now 1000 gives 4600.
            put("expires_at", now + ACCESS_TTL)
            put("refresh_token", refresh)
            put("user", userJson(user))
        }
    }

    /** An access token for the `auth_users` row with [email], valid for [ttlSeconds] (negative = already expired). */
    fun issueAccessToken(email: String, ttlSeconds: Long): String {
        // Unlike the password grant, the lookup trims only the argument and compares ignoring
        // case. An unknown email throws IllegalArgumentException, not JwtError.
        val user = tables.rows("auth_users").firstOrNull { it["email"].text().equals(email.trim(), ignoreCase = true) }
            ?: throw IllegalArgumentException("no hub user with email $email")
        return sign(user, ttlSeconds, Instant.now().epochSecond)
    }

    /**
     * The token is base64url(header).base64url(claims).base64url(HMAC of the first two parts
     * joined by a dot). A negative ttlSeconds gives exp before iat, which verify reports as
     * expired.
     */
    private fun sign(user: JsonObject, ttlSeconds: Long, now: Long): String {
        val header = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = b64(buildJsonObject {
            put("sub", user["id"].text())
            put("email", user["email"].text())
            put("role", "authenticated")
            put("aud", "authenticated")
            put("iat", now)
            put("exp", now + ttlSeconds)
            put("jti", UUID.randomUUID().toString()) // two tokens issued in one second still differ
        }.toString().toByteArray())
        return "$header.$payload.${b64(hmac("$header.$payload"))}"
    }

    /** The claims of a valid `Authorization: Bearer <jwt>` (signature, alg, exp and sub checked), else [JwtError]. */
    fun verify(authorization: String?): JsonObject {
        // The "Bearer " prefix is matched ignoring case; substring(7) drops exactly those seven
        // characters.
        val token = authorization?.trim()?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim() ?: throw JwtError("JWT invalid")
        val parts = token.split('.')
        if (parts.size != 3) throw JwtError("JWT invalid")
        // The signature is recomputed from the received parts and compared with
        // MessageDigest.isEqual before anything is decoded, so a payload whose signature does not
        // match is never parsed.
        val signature = b64(hmac("${parts[0]}.${parts[1]}"))
        if (!MessageDigest.isEqual(signature.toByteArray(), parts[2].toByteArray())) throw JwtError("JWT invalid")
        val header = decode(parts[0])
        val claims = decode(parts[1])
        // Even with a matching signature, a header claiming another alg or a missing or blank sub
        // is refused.
        if (header["alg"].text() != "HS256" || claims["sub"].text().isNullOrBlank()) throw JwtError("JWT invalid")
        val exp = claims["exp"].text()?.toLongOrNull() ?: throw JwtError("JWT invalid")
        // exp equal to now already counts as expired, so a token signed with ttl 0 never verifies.
        if (exp <= Instant.now().epochSecond) throw JwtError("JWT expired")
        return claims
    }

    /**
     * Bad base64url, text that is not JSON, or JSON that is not an object all become JwtError("JWT
     * invalid").
     */
    private fun decode(part: String): JsonObject =
        runCatching { Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(part))) as JsonObject }
            .getOrElse { throw JwtError("JWT invalid") }

    private fun hmac(s: String): ByteArray = Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(s.toByteArray())

    private fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun userJson(user: JsonObject) = buildJsonObject {
        put("id", user["id"].text())
        put("email", user["email"].text())
    }

    /**
     * OAuth-style body (error, error_description) with status 400, used by both grants; updateUser
     * and unknown routes use goTrueError's code, error_code and msg instead.
     */
    private fun grantError(error: String, description: String) =
        jsonReply(400, buildJsonObject { put("error", error); put("error_description", description) })

    private fun goTrueError(code: Int, errorCode: String, msg: String): JsonElement =
        buildJsonObject { put("code", code); put("error_code", errorCode); put("msg", msg) }
}
