/*
 * Sorts vehicles by the price InventoryViewModel.parsePrice derives from sellingPrice, lowest
 * first; parsePrice must return non-null for every vehicle.
 */
package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.model.Vehicle

class SellingPriceAscendingComparator(
    private val viewModel: InventoryViewModel,
) : Comparator<Vehicle> {
    override fun compare(a: Vehicle, b: Vehicle) = compareValues(
        viewModel.parsePrice(a.sellingPrice)!!,
        viewModel.parsePrice(b.sellingPrice)!!,
    )
}
