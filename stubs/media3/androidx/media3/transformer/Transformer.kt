// Stand-in for androidx.media3:media3-transformer, which the registry does not serve: only what
// data/video/VideoTranscoder.kt calls. There is no video codec here, so nothing is re-encoded.
// start() copies the input unchanged to the output path and reports completion (or the copy's
// failure) to the listeners, so the transcode step runs and finishes on the input file.
package androidx.media3.transformer

import android.content.Context
import java.io.File
import java.io.IOException

class Transformer private constructor(
    private val context: Context,
    private val listeners: List<Listener>,
) {
    interface Listener {
        fun onCompleted(composition: Composition, exportResult: ExportResult) {}

        fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {}
    }

    class Builder(context: Context) {
        private val context = context.applicationContext
        private val listeners = mutableListOf<Listener>()

        fun setVideoMimeType(mimeType: String): Builder = this

        fun setAudioMimeType(mimeType: String): Builder = this

        fun setEncoderFactory(encoderFactory: DefaultEncoderFactory): Builder = this

        fun addListener(listener: Listener): Builder = apply { listeners += listener }

        fun build(): Transformer = Transformer(context, listeners.toList())
    }

    fun start(editedMediaItem: EditedMediaItem, path: String) {
        val composition = Composition()
        val result = ExportResult()
        val out = File(path)
        try {
            val uri = editedMediaItem.mediaItem.localConfiguration?.uri ?: throw IOException("media item has no uri")
            val input = context.contentResolver.openInputStream(uri) ?: throw IOException("cannot open $uri")
            input.use { src -> out.outputStream().use { src.copyTo(it) } }
        } catch (e: IOException) {
            listeners.forEach { it.onError(composition, result, ExportException("export failed", e)) }
            return
        }
        listeners.forEach { it.onCompleted(composition, result) }
    }

    /** Nothing runs after [start] returns, so there is nothing to cancel. */
    fun cancel() {}
}
