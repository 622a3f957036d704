/*
 * Holds a send id, its ordered plan entries and a set of uploaded ids as one value.
 */
package com.pridaro.lothub.data.photos

data class PreparedSend(
    val sendId: String,
    val entries: List<SendPlanEntry>,
    val uploadedIds: Set<String>,
)
