package com.pridaro.lothub.ui.nav

import com.pridaro.lothub.AppContainer
import com.pridaro.lothub.data.model.PhotographerMessage

/**
 * Acknowledges [message], then checks for messages again right away.
 */
internal suspend fun acknowledgeMessage(container: AppContainer, message: PhotographerMessage) {
    // Runs before the recheck so the recheck sees the acknowledgement; a throw here skips the
    // recheck.
    container.messagesRepository.acknowledge(message.id)
    container.checkMessagesNow()
}
