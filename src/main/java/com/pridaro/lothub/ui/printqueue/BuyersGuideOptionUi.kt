package com.pridaro.lothub.ui.printqueue

/** A Buyers Guide (warranty) choice offered for a queued car. */
data class BuyersGuideOptionUi(val id: String, val name: String)
