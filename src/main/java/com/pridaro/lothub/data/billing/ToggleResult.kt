package com.pridaro.lothub.data.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The `toggle_charge` answer: whether the charge is on the visit now. */
@Serializable
data class ToggleResult(@SerialName("is_on") val isOn: Boolean)
