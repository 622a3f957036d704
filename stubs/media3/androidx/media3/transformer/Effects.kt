// Stand-in for androidx.media3:media3-transformer, which the registry does not serve: only what
// data/video/VideoTranscoder.kt calls. There is no video codec here, so nothing is re-encoded.
package androidx.media3.transformer

import androidx.media3.common.Effect
import androidx.media3.common.audio.AudioProcessor

@Suppress("UNUSED_PARAMETER")
class Effects(audioProcessors: List<AudioProcessor>, videoEffects: List<Effect>)
