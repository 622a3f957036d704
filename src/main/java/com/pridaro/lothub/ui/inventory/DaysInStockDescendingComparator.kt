/*
 * Sorts vehicles by daysInStock, largest first, by swapping the arguments; a null daysInStock is
 * not allowed.
 */
package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.model.Vehicle

class DaysInStockDescendingComparator : Comparator<Vehicle> {
    override fun compare(a: Vehicle, b: Vehicle) = compareValues(b.daysInStock!!, a.daysInStock!!)
}
