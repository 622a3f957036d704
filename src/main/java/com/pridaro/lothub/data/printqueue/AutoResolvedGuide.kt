package com.pridaro.lothub.data.printqueue

import kotlinx.serialization.Serializable

/** The Buyers Guide option the hub picked for a vehicle on its own. */
@Serializable
data class AutoResolvedGuide(val name: String)
