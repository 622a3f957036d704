/*
 * Sorts vehicles by stock number in reverse, trimmed and lowercased with Locale.US so case and
 * outer spaces are ignored; nulls are not allowed.
 */
package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.model.Vehicle
import java.util.Locale

class StockNumberDescendingComparator : Comparator<Vehicle> {
    override fun compare(a: Vehicle, b: Vehicle) = compareValues(
        b.stockNumber!!.trim().lowercase(Locale.US),
        a.stockNumber!!.trim().lowercase(Locale.US),
    )
}
