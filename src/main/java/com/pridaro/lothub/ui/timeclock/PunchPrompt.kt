package com.pridaro.lothub.ui.timeclock

/** Which punch a [PunchDialog] confirms. */
enum class PunchPrompt { In, Out }
