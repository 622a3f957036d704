/*
 * Sorts vehicles by year, oldest first; every vehicle must have a non-null year.
 */
package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.model.Vehicle

class YearAscendingComparator : Comparator<Vehicle> {
    override fun compare(a: Vehicle, b: Vehicle) = compareValues(a.year!!, b.year!!)
}
