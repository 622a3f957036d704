package com.pridaro.lothub.ui.printqueue

import com.pridaro.lothub.data.printqueue.PrintQueueItem

/**
 * Selected docs in stable order (addedAt ascending).
 */
private class AllSelectedDocsComparator : Comparator<PrintQueueItem> {
    /**
     * Ties on addedAt return 0, so a stable sort keeps their input order.
     */
    override fun compare(a: PrintQueueItem, b: PrintQueueItem): Int =
        compareValues(a.addedAt, b.addedAt)
}
