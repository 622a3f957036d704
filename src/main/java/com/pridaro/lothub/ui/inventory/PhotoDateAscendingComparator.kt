/*
 * Sorts vehicles by photoDate as trimmed text, so ordering is lexical, earliest string first; null
 * dates are not allowed.
 */
package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.model.Vehicle

class PhotoDateAscendingComparator : Comparator<Vehicle> {
    override fun compare(a: Vehicle, b: Vehicle) = compareValues(a.photoDate!!.trim(), b.photoDate!!.trim())
}
