package com.pridaro.lothub.data.photos

/** Progress reported while sending a vehicle's photos. */
sealed interface SendStep {
    data object CheckingSignIn : SendStep
    data object Identifying : SendStep
    /**
     * Upload progress, as index out of total.
     */
    data class Uploading(val index: Int, val total: Int) : SendStep
    data object SendingList : SendStep
}
