package com.pridaro.lothub.data.guides

/**
 * Orders shoot guide steps by ascending `position`.
 */
internal class ShootGuideStepPositionComparator : Comparator<ShootGuideRepository.ShootGuideStepRow> {
    /**
     * Equal positions return 0, leaving tie order to the sort.
     */
    override fun compare(a: ShootGuideRepository.ShootGuideStepRow, b: ShootGuideRepository.ShootGuideStepRow): Int =
        a.position.compareTo(b.position)
}
