package com.pridaro.lothub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only store_id is mapped; internal, for StoresRepository's AutoClip filter.
 */
@Serializable
internal data class AutoClipConfigRow(@SerialName("store_id") val storeId: Long)
