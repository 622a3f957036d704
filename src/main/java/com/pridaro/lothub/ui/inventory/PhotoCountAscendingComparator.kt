/*
 * Sorts vehicles by photo count, fewest first, with a missing count treated as 0.
 */
package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.model.Vehicle

class PhotoCountAscendingComparator : Comparator<Vehicle> {
    override fun compare(a: Vehicle, b: Vehicle) = compareValues(a.photoCount ?: 0, b.photoCount ?: 0)
}
