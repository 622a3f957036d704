package com.pridaro.lothub.data.video

/**
 * How a video is prepared before it is uploaded.
 *
 * FULL uploads the recorded file untouched; MEDIUM / SMALL first shrink it before uploading.
 * [targetHeight] / [targetBitrate] are null for [FULL] because that path skips transcoding entirely.
 */
enum class VideoQuality(
    val label: String,
    val description: String,
    /** Output height in pixels, or null = no transcode. */
    val targetHeight: Int?,
    /** Target video bitrate in bits/second, or null when not transcoding. */
    val targetBitrate: Int?,
) {
    /**
     * Null targets make transcodes false, so this level sends the original file.
     */
    FULL(
        label = "Full",
        description = "Upload the video exactly as recorded — best quality, largest upload.",
        targetHeight = null,
        targetBitrate = null,
    ),
    /**
     * 3 Mbps is 375 KB/s of video, about 22.5 MB per minute before audio.
     */
    MEDIUM(
        label = "Medium",
        description = "Shrink to about half the size before uploading — a good balance on lot Wi-Fi.",
        targetHeight = 720,
        targetBitrate = 3_000_000,
    ),
    /**
     * 1.2 Mbps is 150 KB/s, about 9 MB per minute of video.
     */
    SMALL(
        label = "Small",
        description = "Smallest, fastest upload — lowest quality, best for a weak connection.",
        targetHeight = 480,
        targetBitrate = 1_200_000,
    );

    /** True when this level re-encodes before upload rather than sending the original. */
    val transcodes: Boolean get() = targetHeight != null

    companion object {
        /**
         * Null or unknown persisted names resolve here, so they never trigger a transcode.
         */
        val DEFAULT: VideoQuality = FULL

        /** Resolves a persisted name back to a quality, falling back to [DEFAULT] for unknown values. */
        fun fromName(name: String?): VideoQuality =
            entries.firstOrNull { it.name == name } ?: DEFAULT
    }
}
