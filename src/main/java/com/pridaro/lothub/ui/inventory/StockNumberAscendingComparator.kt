/*
 * Sorts vehicles by stock number, trimmed and lowercased with Locale.US so case and outer spaces
 * are ignored; nulls are not allowed.
 */
package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.model.Vehicle
import java.util.Locale

class StockNumberAscendingComparator : Comparator<Vehicle> {
    override fun compare(a: Vehicle, b: Vehicle) = compareValues(
        a.stockNumber!!.trim().lowercase(Locale.US),
        b.stockNumber!!.trim().lowercase(Locale.US),
    )
}
