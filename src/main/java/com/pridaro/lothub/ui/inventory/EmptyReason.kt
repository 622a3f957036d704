package com.pridaro.lothub.ui.inventory

/** Why the filtered list is empty. */
enum class EmptyReason { NoVehicles, NoSearchMatches, NoFilterMatches }
