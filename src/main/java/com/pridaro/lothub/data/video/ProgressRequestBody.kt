package com.pridaro.lothub.data.video

import java.io.File

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer

/**
 * Wraps the file as a streaming OkHttp body and reports bytes-written progress on upload.
 *
 * Throttled to keep progress updates from flooding the caller on large videos:
 *  - fires once [MIN_INTERVAL_MS] passed since the last report, OR once at least [MIN_BYTES_DELTA]
 *    new bytes were written, AND always on completion;
 *  - callbacks run inline on the thread writing the body; exceptions they throw are swallowed.
 */
internal class ProgressRequestBody(
    private val file: File,
    private val mediaType: MediaType,
    private val onProgress: (bytesWritten: Long, total: Long) -> Unit,
) : RequestBody() {

    private val total: Long = file.length()

    override fun contentType(): MediaType = mediaType
    override fun contentLength(): Long = total

    override fun writeTo(sink: BufferedSink) {
        val delegate: RequestBody = file.asRequestBody(mediaType)
        // A fresh counting sink per call resets the counters, so a retried write restarts progress
        // at zero.
        val counting = CountingSink(sink)
        val buffered = counting.buffer()
        delegate.writeTo(buffered)
        // Flushed first so the final tick fires only after every byte reached the sink.
        buffered.flush()
        // Always emit a final tick at the full size.
        runCatching { onProgress(total, total) }
    }

    private inner class CountingSink(delegate: Sink) : ForwardingSink(delegate) {
        private var written = 0L
        private var lastReportedBytes = 0L
        /**
         * Starting at zero makes the first write always report, since the current clock is far
         * past 250 ms.
         */
        private var lastReportedAt = 0L

        override fun write(source: Buffer, byteCount: Long) {
            super.write(source, byteCount)
            written += byteCount
            val now = System.currentTimeMillis()
            val enough =
                written - lastReportedBytes >= MIN_BYTES_DELTA ||
                    now - lastReportedAt >= MIN_INTERVAL_MS
            if (enough) {
                lastReportedBytes = written
                lastReportedAt = now
                // Clamped because total was read once at construction, so a file that grew since
                // cannot report past total.
                runCatching { onProgress(written.coerceAtMost(total), total) }
            }
        }
    }

    private companion object {
        const val MIN_INTERVAL_MS = 250L
        const val MIN_BYTES_DELTA = 1_048_576L // 1 MiB
    }
}
