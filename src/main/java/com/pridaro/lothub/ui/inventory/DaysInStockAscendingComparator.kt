/*
 * Sorts vehicles by daysInStock, smallest first; every compared vehicle must have a non-null
 * daysInStock.
 */
package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.model.Vehicle

class DaysInStockAscendingComparator : Comparator<Vehicle> {
    override fun compare(a: Vehicle, b: Vehicle) = compareValues(a.daysInStock!!, b.daysInStock!!)
}
