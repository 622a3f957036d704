package com.pridaro.lothub.data.activity

import java.util.UUID

import kotlinx.serialization.Serializable

/** Uma ação de atividade que ainda não foi enviada ao hub. */
@Serializable
data class PendingActivityEvent(
    val localId: String = UUID.randomUUID().toString(),
    val eventType: String,
    val storeId: Long? = null,
    val postingId: String? = null,
    val occurredAt: String,
)
