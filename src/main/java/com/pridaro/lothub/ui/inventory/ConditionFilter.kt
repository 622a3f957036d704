/*
 * Inventory condition filter choices; All leaves condition filtering inactive in InventoryFilters.
 */
package com.pridaro.lothub.ui.inventory

enum class ConditionFilter { All, New, Used }
