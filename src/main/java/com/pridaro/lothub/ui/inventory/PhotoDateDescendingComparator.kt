/*
 * Sorts vehicles by photoDate as trimmed text in reverse lexical order, latest string first; null
 * dates are not allowed.
 */
package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.model.Vehicle

class PhotoDateDescendingComparator : Comparator<Vehicle> {
    override fun compare(a: Vehicle, b: Vehicle) = compareValues(b.photoDate!!.trim(), a.photoDate!!.trim())
}
