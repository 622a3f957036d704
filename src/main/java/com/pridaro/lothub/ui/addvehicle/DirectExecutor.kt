package com.pridaro.lothub.ui.addvehicle

import java.util.concurrent.Executor

/**
 * Trivial inline Executor: runs each submitted task directly on the calling thread.
 */
internal object DirectExecutor : Executor {
    /**
     * Exceptions from the task propagate straight to the caller.
     */
    override fun execute(command: Runnable) = command.run()
}
