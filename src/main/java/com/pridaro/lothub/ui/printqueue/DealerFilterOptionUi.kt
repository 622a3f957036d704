package com.pridaro.lothub.ui.printqueue

/** One store chip of the print queue's store filter: [key] is the dealer id ("__all__" for every store). */
data class DealerFilterOptionUi(val key: String, val label: String)
