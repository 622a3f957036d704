// Stand-in for androidx.media3:media3-effect, which the registry does not serve: only what
// data/video/VideoTranscoder.kt calls. There is no video codec here, so the target height is kept
// and never applied.
package androidx.media3.effect

import androidx.media3.common.Effect

class Presentation private constructor() : Effect {
    companion object {
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun createForHeight(height: Int): Presentation = Presentation()
    }
}
