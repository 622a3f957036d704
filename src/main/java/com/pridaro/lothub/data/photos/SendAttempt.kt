/*
 * Pairs a SendResult with a PreparedSend as one value with structural equality.
 */
package com.pridaro.lothub.data.photos

data class SendAttempt(val result: SendResult, val prepared: PreparedSend)
