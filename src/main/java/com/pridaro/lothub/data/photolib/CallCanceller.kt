package com.pridaro.lothub.data.photolib

import okhttp3.Call

/** Cancels the in-flight OkHttp [call] when the awaiting coroutine is cancelled. */
internal class CallCanceller(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // This runs for any cause, and cancelling an already finished OkHttp call has no effect.
        call.cancel()
    }
}
