/*
 * Sorts vehicles by the price parsePrice derives from sellingPrice, highest first, by swapping the
 * arguments; every parsed price must be non-null.
 */
package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.model.Vehicle

class SellingPriceDescendingComparator(
    private val viewModel: InventoryViewModel,
) : Comparator<Vehicle> {
    override fun compare(a: Vehicle, b: Vehicle) = compareValues(
        viewModel.parsePrice(b.sellingPrice)!!,
        viewModel.parsePrice(a.sellingPrice)!!,
    )
}
