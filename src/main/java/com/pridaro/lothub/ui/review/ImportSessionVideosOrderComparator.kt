package com.pridaro.lothub.ui.review

import com.pridaro.lothub.data.video.StagedVideoClip

/** Orders staged clips by their `order` value. */
internal class ImportSessionVideosOrderComparator : Comparator<StagedVideoClip> {
    /**
     * Equal order values compare as 0, so stable sorts keep incoming sequence.
     */
    override fun compare(a: StagedVideoClip, b: StagedVideoClip): Int =
        compareValues(a.order, b.order)
}
