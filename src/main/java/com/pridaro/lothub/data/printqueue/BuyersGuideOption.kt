package com.pridaro.lothub.data.printqueue

import kotlinx.serialization.Serializable

/** One Buyers Guide (warranty) choice the hub offers for a vehicle. */
@Serializable
data class BuyersGuideOption(val id: String, val name: String)
