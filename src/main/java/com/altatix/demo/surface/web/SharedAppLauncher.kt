package com.altatix.demo.surface.web

import java.nio.file.Path

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Attaches when the origin already answers, otherwise runs one launch at a time.
 * Every app it returns carries a no-op stop, so stopping it leaves the app running.
 */
class SharedAppLauncher(
    private val delegate: AppLauncher,
    private val answers: suspend (String) -> Boolean = Reachable::check,
) : AppLauncher {
    /**
     * Serialises launches so two callers that both find the origin silent cannot start the app
     * twice.
     */
    private val starting = Mutex()

    override suspend fun start(origin: String, workspace: Path, onPhase: (String) -> Unit): LaunchedApp? =
        starting.withLock {
            // The check runs inside the lock, so a caller that waited on a launch in progress
            // finds the origin answering and attaches instead.
            if (answers(origin)) LaunchedApp(origin, KEEP) else delegate.start(origin, workspace, onPhase)?.let {
                LaunchedApp(it.url, KEEP)
            }
        }

    override suspend fun startWith(
        runner: String,
        origin: String,
        workspace: Path,
        onPhase: (String) -> Unit,
    ): LaunchedApp? =
        starting.withLock {
            if (answers(origin)) LaunchedApp(origin, KEEP) else delegate.startWith(runner, origin, workspace, onPhase)?.let {
                LaunchedApp(it.url, KEEP)
            }
        }

    private companion object {
        val KEEP: suspend () -> Unit = {}
    }
}
