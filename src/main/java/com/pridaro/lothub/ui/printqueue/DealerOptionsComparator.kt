package com.pridaro.lothub.ui.printqueue

/** Dealer options, sorted by display name, case-insensitive. */
private class DealerOptionsComparator : Comparator<Pair<Long, String>> {
    /**
     * Only the name is compared, so two options with equal names tie.
     */
    override fun compare(a: Pair<Long, String>, b: Pair<Long, String>): Int =
        compareValues(a.second.lowercase(), b.second.lowercase())
}
