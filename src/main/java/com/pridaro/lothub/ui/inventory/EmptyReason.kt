package com.pridaro.lothub.ui.inventory

/** Why the filtered list is empty. */
internal enum class EmptyReason { NoVehicles, NoSearchMatches, NoFilterMatches }
