/*
 * Sorts by the selector's key, largest first, by reading b's key as av, so nulls end last: for
 * keys 3 and 5, 5.compareTo(3) is positive, putting 5 first.
 */
package com.pridaro.lothub.ui.inventory

class DescendingSelectorComparator<in T>(private val selector: (T) -> Comparable<*>?) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val av = selector(b)
        val bv = selector(a)
        // An identity match, including both keys null, counts as equal.
        if (av === bv) return 0
        if (av == null) return -1
        if (bv == null) return 1
        @Suppress("UNCHECKED_CAST")
        return (av as Comparable<Any>).compareTo(bv as Any)
    }
}
