/*
 * Sorts by the selector's key, smallest first, placing null keys before all others; for keys 3 and
 * 5, 3 comes first.
 */
package com.pridaro.lothub.ui.inventory

class SelectorComparator<in T>(private val selector: (T) -> Comparable<*>?) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val av = selector(a)
        val bv = selector(b)
        // An identity match, including both keys null, counts as equal.
        if (av === bv) return 0
        if (av == null) return -1
        if (bv == null) return 1
        @Suppress("UNCHECKED_CAST")
        return (av as Comparable<Any>).compareTo(bv as Any)
    }
}
