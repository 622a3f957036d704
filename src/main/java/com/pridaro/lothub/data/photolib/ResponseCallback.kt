package com.pridaro.lothub.data.photolib

import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Bridges an OkHttp [Callback] into a coroutine [CancellableContinuation]. Resumes with the raw
 * bytes of a 2xx response, or `null` for a non-success status; request and read failures resume
 * with the exception. The [Response] is always closed.
 */
class ResponseCallback internal constructor(
    private val cont: CancellableContinuation<ByteArray?>,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // After cancellation the caller has already stopped waiting, so the failure from the
        // cancelled call is dropped.
        if (cont.isCancelled) return
        cont.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { resp ->
            if (!resp.isSuccessful) {
                // A non-2xx status resolves to null instead of throwing. `use` still closes the
                // response.
                cont.resume(null)
                return
            }
            val bytes = try {
                // A missing body also yields null.
                resp.body?.bytes()
            } catch (e: IOException) {
                cont.resumeWithException(e)
                return
            }
            cont.resume(bytes)
        }
    }
}
