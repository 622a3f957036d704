package com.pridaro.lothub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One trim choice from a decode result. */
@Serializable
data class DecodeTrimChoice(
    @SerialName("vehicle_id") val vehicleId: String,
    val name: String,
    val trim: String = "",
)
