package com.pridaro.lothub.ui.printqueue

import com.pridaro.lothub.data.printqueue.PrintQueueItem

/**
 * Queued items in the order they were added (addedAt ascending).
 */
private class ToUiStateComparator : Comparator<PrintQueueItem> {
    /**
     * Same rule as AllSelectedDocsComparator: ties on addedAt compare equal.
     */
    override fun compare(a: PrintQueueItem, b: PrintQueueItem): Int =
        compareValues(a.addedAt, b.addedAt)
}
