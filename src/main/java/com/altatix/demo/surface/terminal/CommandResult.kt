/*
 * Holds what one CommandShell run returned: its output, exit code and timeout flag.
 */
package com.altatix.demo.surface.terminal

/**
 * exitCode may be null, and timedOut is false unless set.
 */
data class CommandResult(
    val output: String,
    val exitCode: Int?,
    val timedOut: Boolean = false,
)
