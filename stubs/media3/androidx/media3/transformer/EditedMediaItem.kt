// Stand-in for androidx.media3:media3-transformer, which the registry does not serve: only what
// data/video/VideoTranscoder.kt calls. There is no video codec here, so nothing is re-encoded.
package androidx.media3.transformer

import androidx.media3.common.MediaItem

class EditedMediaItem private constructor(val mediaItem: MediaItem) {
    class Builder(private val mediaItem: MediaItem) {
        fun setEffects(effects: Effects): Builder = this

        fun build(): EditedMediaItem = EditedMediaItem(mediaItem)
    }
}
