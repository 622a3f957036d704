// Stand-in for androidx.media3:media3-transformer, which the registry does not serve: only what
// data/video/VideoTranscoder.kt calls. There is no video codec here, so nothing is re-encoded.
package androidx.media3.transformer

import android.content.Context

class DefaultEncoderFactory private constructor() {
    @Suppress("UNUSED_PARAMETER")
    class Builder(context: Context) {
        fun setRequestedVideoEncoderSettings(settings: VideoEncoderSettings): Builder = this

        fun build(): DefaultEncoderFactory = DefaultEncoderFactory()
    }
}
