package com.pridaro.lothub.data.net

/** The outcome of a call to the hub: its data, an HTTP error (code -1 or 0 for local failures), or a network failure. */
sealed class ApiResult<out T> {
    data class Success<out T>(val data: T) : ApiResult<T>()
    data class HttpError(val code: Int, val message: String) : ApiResult<Nothing>()
    data class NetworkError(val error: Throwable) : ApiResult<Nothing>()
}

/** The hub refused the session (401/403): with no session left, the user must sign in again. */
fun ApiResult<*>.isAuthGone(): Boolean =
    this is ApiResult.HttpError && (code == 401 || code == 403)
