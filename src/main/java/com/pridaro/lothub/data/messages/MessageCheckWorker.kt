package com.pridaro.lothub.data.messages

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkerParameters
import com.pridaro.lothub.LotHubApp
import com.pridaro.lothub.data.net.ApiResult

/**
 * The background message check ([MessageChecker]'s cadence). Asks the backend
 * for this phone's oldest unread message, surfaces it (the notification plus
 * the pending message) and re-queues itself.
 *
 * It ends in `Result.success()` on every path, network and backend failures
 * included. Only a missing app container ends a run without re-queueing.
 */
class MessageCheckWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val container = (applicationContext as? LotHubApp)?.container
            ?: return Result.success()

        // runCatching turns a thrown call into null, so an exception is handled like a failed
        // result: pendingMessage is left as it was and the chain still re-queues.
        val result = runCatching { container.messagesRepository.unreadForMe() }
            .getOrNull()

        if (result is ApiResult.Success) {
            val oldest = result.data.firstOrNull()
            // Written even when null, so an empty inbox clears a message surfaced by an earlier
            // run.
            container.pendingMessage.value = oldest
            if (oldest != null) {
                // Claim first so a retried check never buzzes twice for the same
                // message (see MessageChecker.claimNotification).
                if (MessageChecker.claimNotification(applicationContext, oldest.id)) {
                    MessageChecker.notify(applicationContext, oldest.body, oldest.sentByName)
                }
            }
        }

        // Each run is a one-time request, so without this call the chain ends here.
        MessageChecker.start(applicationContext, policy = ExistingWorkPolicy.REPLACE)
        return Result.success()
    }
}
