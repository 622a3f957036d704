/*
 * Sorts vehicles by photo count, most first, with a missing count treated as 0.
 */
package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.model.Vehicle

class PhotoCountDescendingComparator : Comparator<Vehicle> {
    override fun compare(a: Vehicle, b: Vehicle) = compareValues(b.photoCount ?: 0, a.photoCount ?: 0)
}
