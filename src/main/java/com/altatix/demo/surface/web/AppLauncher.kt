package com.altatix.demo.surface.web

import java.nio.file.Path

/**
 * Brings up the project the session is about. The default, [NONE], starts nothing.
 */
fun interface AppLauncher {
    /**
     * Returns null when nothing was started, which is what [NONE] always does.
     */
    suspend fun start(origin: String, workspace: Path, onPhase: (String) -> Unit): LaunchedApp?

    /** As [start], but prefer [runner]; by default [runner] is ignored. */
    suspend fun startWith(
        runner: String,
        origin: String,
        workspace: Path,
        onPhase: (String) -> Unit
    ): LaunchedApp? = start(origin, workspace, onPhase)

    companion object {
        // Ignores every argument and never calls onPhase.
        val NONE = AppLauncher { _, _, _ -> null }
    }
}
