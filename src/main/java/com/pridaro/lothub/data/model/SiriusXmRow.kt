package com.pridaro.lothub.data.model

import kotlinx.serialization.Serializable

/**
 * Activation state of a SiriusXM row.
 */
@Serializable
data class SiriusXmRow(val activated: Boolean = false)
