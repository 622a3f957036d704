/*
 * Closed set of stock number edit states; only Error carries data, a message.
 */
package com.pridaro.lothub.ui.vehicledetail

sealed interface StockNumberEditUi {
    data object Idle : StockNumberEditUi
    data object Editing : StockNumberEditUi
    data object Saving : StockNumberEditUi
    data class Error(val message: String) : StockNumberEditUi
}
