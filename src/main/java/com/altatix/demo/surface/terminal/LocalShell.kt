package com.altatix.demo.surface.terminal

import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

class LocalShell : CommandShell {
    override suspend fun run(
        command: String,
        directory: Path,
        timeoutMs: Long,
        scratch: Path
    ): CommandResult {
        // Until the try below, a cancel must not leave the log or the process behind, so these two
        // steps run to their end and return what they made; a process that fails to start deletes
        // the log itself.
        val output = withContext(NonCancellable) { withContext(Dispatchers.IO) {
            Files.createTempFile(scratch, "command-", ".log")
        } }
        val windows = System.getProperty("os.name")
            .lowercase(Locale.ROOT)
            .contains("win")
        val shell = if (windows) {
            listOf("cmd", "/c", command)
        } else {
            // The command reaches the script through the COMMAND environment variable, so it is
            // never spliced into the script text.
            listOf("/bin/sh", "-c", GROUPED)
        }
        val process = withContext(NonCancellable) { withContext(Dispatchers.IO) {
            ProcessBuilder(shell)
                .directory(directory.toFile())
                .redirectErrorStream(true)
                .redirectOutput(output.toFile())
                .redirectInput(
                    ProcessBuilder.Redirect.from(
                        if (windows) Path.of("NUL").toFile() else Path.of("/dev/null").toFile()
                    )
                )
                .apply {
                    environment().putAll(
                        mapOf(
                            "NO_COLOR" to "1",
                            "CLICOLOR" to "0",
                            "TERM" to "dumb",
                            COMMAND to command
                        )
                    )
                }
                .runCatching { start() }
                .onFailure { Files.deleteIfExists(output) }
                .getOrThrow()
        } }
        try {
            val completed = runInterruptible(Dispatchers.IO) {
                process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
            }
            // Output is read even after a timeout, so partial output is still returned.
            val text = runInterruptible(Dispatchers.IO) { readTail(output) }
            return if (completed) {
                CommandResult(text, process.exitValue())
            } else {
                // A timed-out run has no exit code.
                CommandResult(text, null, true)
            }
        } finally {
            // destroy() signals only the direct child, so descendants are killed separately, and
            // first: once the shell has exited they are no longer its descendants.
            process.descendants().forEach(ProcessHandle::destroyForcibly)
            process.destroy()
            // This does not block: if the process hasn't exited within 2 seconds it is
            // force-killed, and otherwise destroyForcibly is a no-op.
            process.onExit()
                .completeOnTimeout(process, 2, TimeUnit.SECONDS)
                .thenRun { process.destroyForcibly() }
            withContext(NonCancellable + Dispatchers.IO) {
                Files.deleteIfExists(output)
            }
        }
    }

    // Reads at most the last MAX_OUTPUT bytes of the file, without ANSI escape sequences.
    private fun readTail(file: Path): String {
        val size = Files.size(file)
        // For example, a 100,000-byte log gives start 34,464, so 65,536 bytes are read.
        val start = max(0L, size - MAX_OUTPUT)
        val bytes = Files.newByteChannel(file).use { channel ->
            channel.position(start)
            // toInt cannot overflow because size - start is at most MAX_OUTPUT.
            val buffer = ByteBuffer.allocate((size - start).toInt())
            while (buffer.hasRemaining() && channel.read(buffer) > 0) Unit
            buffer.array()
        }
        // The tail may begin mid-character, and those bytes decode as replacement characters.
        return ANSI.replace(bytes.toString(Charsets.UTF_8), "")
            .replace("\r\n", "\n")
    }

    companion object {
        const val MAX_OUTPUT = 65_536
        private const val COMMAND = "WTFCODE_DEMO_COMMAND"
        private val ANSI = Regex("\\u001B\\[[0-9;?]*[ -/]*[@-~]")

        // Runs the command as its own process group, so the whole group is killed when it ends or is terminated.
        private val GROUPED = """
            exec 2>/dev/null
            set -m
            ( eval "${'$'}$COMMAND" ) 2>&1 &
            job=${'$'}!
            trap 'kill -KILL -"${'$'}job"; exit 143' TERM INT HUP
            wait "${'$'}job"
            status=${'$'}?
            kill -KILL -"${'$'}job"
            exit "${'$'}status"
        """.trimIndent() + "\n"
    }
}
