/*
 * Sorts vehicles by mileage, lowest first; each vehicle must have non-null miles.
 */
package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.model.Vehicle

class MilesAscendingComparator : Comparator<Vehicle> {
    override fun compare(a: Vehicle, b: Vehicle) = compareValues(a.miles!!, b.miles!!)
}
