/*
 * Direction of an inventory sort, either ascending or descending.
 */
package com.pridaro.lothub.ui.inventory

enum class SortDirection { Asc, Desc }
