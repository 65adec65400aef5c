package com.altatix.demo.surface.terminal

import java.nio.file.Path

/**
 * Where the command surface runs a shell command, in [directory], within [timeoutMs], with
 * [scratch] as a scratch location. A seam so the capture logic is testable on its own.
 */
interface CommandShell {
    /**
     * The returned timedOut flag can mark a run cut short by timeoutMs.
     */
    suspend fun run(command: String, directory: Path, timeoutMs: Long, scratch: Path): CommandResult
}
