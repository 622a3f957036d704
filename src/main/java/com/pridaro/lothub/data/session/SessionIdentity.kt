package com.pridaro.lothub.data.session

import com.pridaro.lothub.data.auth.TokenStore
import com.pridaro.lothub.data.auth.jwtSub
import com.pridaro.lothub.data.model.Profile
import com.pridaro.lothub.data.model.StoresRepository
import com.pridaro.lothub.data.net.ApiResult

/**
 * Identity of the signed-in user, taken from the access token and the remote profile.
 * Values from a successful profile fetch are cached; a failed fetch is never cached, so
 * the next call tries again.
 */
class SessionIdentity(
    private val tokenStore: TokenStore,
    private val storesRepository: StoresRepository,
) {
    /**
     * Volatile makes a value cached on one thread visible to calls on another; with no lock,
     * concurrent first calls may each fetch.
     */
    @Volatile private var cachedFullName: String? = null
    @Volatile private var cachedIsAdmin: Boolean? = null

    /** The signed-in user's id, read from the access token's `sub` claim. */
    @get:JvmName("userIdValue")
    val userId: String? get() = jwtSub(tokenStore.accessToken)

    fun getUserId(): String? = userId

    /**
     * The signed-in user's full name from the profile, cached once found. `null` if the
     * fetch failed or the name is blank.
     */
    suspend fun fullName(): String? {
        cachedFullName?.let { return it }
        val name = (storesRepository.fetchProfile() as? ApiResult.Success)
            ?.data?.fullName?.trim()?.takeIf { it.isNotBlank() }
        // Blank names are not cached either, so every call fetches again until a non-blank name
        // arrives.
        if (name != null) cachedFullName = name
        return name
    }

    /** Whether the signed-in user's profile role is `admin`; cached after a successful fetch. */
    suspend fun isAdmin(): Boolean {
        cachedIsAdmin?.let { return it }
        val result = storesRepository.fetchProfile()
        // A successful fetch with null data caches false; a failed fetch returns false without
        // caching.
        return if (result is ApiResult.Success) {
            (result.data?.role == "admin").also { cachedIsAdmin = it }
        } else false
    }
}
