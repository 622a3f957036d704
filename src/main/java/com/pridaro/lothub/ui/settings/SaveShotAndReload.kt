/*
 * Saves the step's current scale, position and rotation through the repository, then reloads all
 * sets so the list shows the stored values. Either way it ends by clearing saving and posting a
 * message.
 */
package com.pridaro.lothub.ui.settings

import androidx.compose.runtime.MutableState

import com.pridaro.lothub.data.guides.ShootGuideRepository
import com.pridaro.lothub.data.guides.ShootGuideSet
import com.pridaro.lothub.data.guides.ShootGuideStep

internal suspend fun saveShotAndReload(
    repository: ShootGuideRepository,
    step: ShootGuideStep,
    shotScale: MutableState<Float?>,
    shotX: MutableState<Float>,
    shotY: MutableState<Float>,
    shotRot: MutableState<Float>,
    sets: MutableState<List<ShootGuideSet>>,
    message: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    val saved = repository.saveStepTransform(
        step.id,
        shotScale.value,
        shotX.value,
        shotY.value,
        shotRot.value,
    )
    // On failure the sets are left as they were and no reload happens.
    if (!saved) {
        message.value = "Could not save this shot. Check the connection, or " +
            "that you are signed in as an admin."
        saving.value = false
        return
    }

    sets.value = repository.load().sets
    message.value = "Shot saved for everyone."
    saving.value = false
}
