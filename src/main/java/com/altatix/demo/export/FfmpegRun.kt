package com.altatix.demo.export

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Runs a prepared `ffmpeg` command with its standard error going to a temporary log file.
 *
 * Starting the process, waiting for it and reading its log are blocking steps; each runs
 * on the IO dispatcher through [runInterruptible], so cancelling the caller interrupts the
 * waiting thread. On the way out the process is destroyed if it is still alive and the
 * log file is deleted.
 */
internal object FfmpegRun {

    /**
     * Runs [args] with error-level logging and `-y`, writing to [out]. The log file is
     * created next to [out]. A non-zero exit prints the encoder's log to standard error
     * and throws.
     */
    suspend fun run(binary: Path, args: List<String>, out: Path) {
        // The path is made absolute first because a bare file name has no parent, and the log must
        // go in a real directory beside the output.
        val log = Files.createTempFile(out.toAbsolutePath().parent, ".ffmpeg-", ".log")
        // This is declared outside the try so the finally block can still reach a process that was
        // started before a failure or cancellation.
        var process: Process? = null
        try {
            process = runInterruptible(Dispatchers.IO) {
                ProcessBuilder(listOf(binary.toString(), "-hide_banner", "-loglevel", "error", "-y") + args + out.toString())
                    .redirectInput(ProcessBuilder.Redirect.from(File(if (System.getProperty("os.name").lowercase(Locale.ROOT).contains("win")) "NUL" else "/dev/null")))
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(log.toFile())
                    .start()
            }
            val exit = runInterruptible(Dispatchers.IO) { process.waitFor() }
            if (exit != 0) {
                // If the log can't be read, an empty string is used, so the exit code is still
                // reported.
                failed("the export", exit, runCatching { Files.readString(log) }.getOrDefault(""))
            }
        } finally {
            // Kill the encoder if it is still running and drop the log.
            process?.let { if (it.isAlive) it.destroyForcibly() }
            // Any error from the delete is swallowed so it can't replace the exception or result
            // already on its way out.
            runCatching { Files.deleteIfExists(log) }
        }
    }

    /**
     * Runs [args] with info-level logging and returns everything the encoder wrote to its
     * log; [work] holds the log file. A non-zero exit fails the same way as [run].
     */
    suspend fun said(binary: Path, args: List<String>, work: Path): String {
        val log = Files.createTempFile(work, ".ffmpeg-", ".log")
        var process: Process? = null
        try {
            process = runInterruptible(Dispatchers.IO) {
                // No output path is added here, so [args] must name any output themselves.
                ProcessBuilder(
                    listOf(binary.toString(), "-hide_banner", "-nostats", "-loglevel", "info") + args
                )
                    .redirectInput(ProcessBuilder.Redirect.from(File(if (System.getProperty("os.name").lowercase(Locale.ROOT).contains("win")) "NUL" else "/dev/null")))
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(log.toFile())
                    .start()
            }
            val exit = runInterruptible(Dispatchers.IO) { process.waitFor() }
            // The log is read before the exit check so the failure path and the return share the
            // same text.
            val text = runInterruptible(Dispatchers.IO) { Files.readString(log) }
            if (exit != 0) {
                failed("the recording", exit, text)
            }
            return text
        } finally {
            process?.let { if (it.isAlive) it.destroyForcibly() }
            runCatching { Files.deleteIfExists(log) }
        }
    }

    /**
     * Prints the encoder's log to standard error and throws an error whose message leaves
     * the log out.
     */
    internal fun failed(what: String, exit: Int, log: String): Nothing {
        System.err.println("Demo export: the encoder ended with exit $exit making $what: ${log.trim()}")
        error("${what.replaceFirstChar { it.uppercase() }} could not be finished. Try again.")
    }
}
