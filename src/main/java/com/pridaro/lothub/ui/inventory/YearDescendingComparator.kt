/*
 * Sorts vehicles by year, newest first, by swapping the arguments; null years are not allowed.
 */
package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.model.Vehicle

class YearDescendingComparator : Comparator<Vehicle> {
    override fun compare(a: Vehicle, b: Vehicle) = compareValues(b.year!!, a.year!!)
}
