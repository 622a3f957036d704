package com.pridaro.lothub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only store_id is mapped; private, so visible within this file only.
 */
@Serializable
private data class AutoClipConfigRow(@SerialName("store_id") val storeId: Long)
