package com.pridaro.lothub.ui.inventory

/** Fetches the inventory as a plain load, not a refresh. */
suspend fun InventoryViewModel.load() {
    fetch(false)
}
