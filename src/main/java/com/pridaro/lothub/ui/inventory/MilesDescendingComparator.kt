/*
 * Sorts vehicles by mileage, highest first, by swapping the arguments; null miles are not allowed.
 */
package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.model.Vehicle

class MilesDescendingComparator : Comparator<Vehicle> {
    override fun compare(a: Vehicle, b: Vehicle) = compareValues(b.miles!!, a.miles!!)
}
