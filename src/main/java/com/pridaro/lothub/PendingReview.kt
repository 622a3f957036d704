package com.pridaro.lothub

/** A shooting window that just ended, waiting for review. */
data class PendingReview(val postingId: Long, val dealerId: Long?, val windowStart: Long)
