/*
 * Records a terminal demo by running a script's shell commands and turning each scene's output
 * into one rendered image. `check` rejects scripts that break terminal rules before recording.
 * `record` runs the setup steps and then every scene's steps through `perform`, which carries the
 * last command's output forward so that `expect` can test it. After each scene it renders the
 * recent transcript, checks the byte budget and adds a checkpoint. Every outcome saves a
 * `DemoRecording`: succeeded, timed out, step failed, other error, or cancelled (saved, then
 * rethrown).
 */
package com.altatix.demo.surface.terminal

import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoStep
import com.altatix.client.response.DemoCaptureStatus
import com.altatix.client.response.DemoCheckpoint
import com.altatix.client.response.DemoFrame
import com.altatix.client.response.DemoRecording
import com.altatix.demo.RecordingFiles
import com.altatix.demo.surface.DemoSurface
import com.altatix.demo.surface.StepShape
import com.altatix.demo.surface.SurfaceSession
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * `commandTimeoutMs` limits each run step on its own, apart from the session's overall duration
 * limit; `perform` reports it in whole seconds, so 1_500 shows as 1 s.
 */
class TerminalSurface(
    private val shell: CommandShell = LocalShell(),
    private val commandTimeoutMs: Long = 60_000L,
) : DemoSurface {
    override val kind = "terminal"

    /**
     * `linkedMapOf` keeps insertion order, so run is listed before expect; both take a value and
     * no target.
     */
    override val actions =
        linkedMapOf(
            "run" to StepShape(
                target = false,
                value = true,
                means = "runs value as a shell command in the open folder, such as curl -s localhost:8080/api/orders",
            ),
            "expect" to StepShape(
                target = false,
                value = true,
                means = "checks that the last command's output contains value",
            ),
        )

    /**
     * Gathers every problem instead of stopping at the first one, and an empty list means the
     * script passes. Any number of mocks adds a single message.
     */
    override fun check(script: DemoScript): List<String> {
        val problems = mutableListOf<String>()
        script.scenes.filter { scene -> scene.steps.none { step -> step.action == "run" } }
            .forEach { scene -> problems += "Scene ${scene.id} runs no command; a terminal scene shows one." }
        script.scenes.filter { scene -> scene.focus != null }.forEach { scene ->
            problems += "Scene ${scene.id}: a terminal scene's focus is its own output; leave focus out."
        }
        if (script.mocks.isNotEmpty()) {
            problems += "Mocks answer a browser's requests; a terminal demo calls the real backend."
        }
        return problems
    }

    override suspend fun record(script: DemoScript, session: SurfaceSession): DemoRecording {
        val directory = session.directory
        val started = System.currentTimeMillis()
        val startedNanos = System.nanoTime()
        val checkpoints = mutableListOf<DemoCheckpoint>()
        // Starts as FAILED, so every path that never sets SUCCEEDED or CANCELLED reports a
        // failure.
        var status = DemoCaptureStatus.FAILED
        var reason: String? = null
        try {
            // The checkpoints folder exists before any step runs, and each scene writes its PNG
            // into it.
            val frames = runInterruptible(Dispatchers.IO) { Files.createDirectories(directory.resolve("checkpoints")) }
            val screen = TerminalScreen()
            val transcript = mutableListOf<TerminalScreen.Line>()
            // `withTimeoutOrNull` gives null once the session's duration limit passes, so null
            // means a timeout and true means every scene finished.
            val completed =
                withTimeoutOrNull(session.limits.durationMs) {
                    var last = ""
                    if (script.setup.isNotEmpty()) {
                        session.onPhase("Preparing: ${script.setup.size} setup step(s)")
                    }
                    // Setup steps pass a no-op callback, so their commands stay out of the
                    // transcript. Their output still becomes last, so a scene's first expect can
                    // check it.
                    for (step in script.setup) last = perform(step, last, session) { _, _ -> }
                    script.scenes.forEachIndexed { number, scene ->
                        session.onPhase("Scene ${number + 1} of ${script.scenes.size}: ${scene.title}")
                        // Lines from earlier scenes stay on screen but lose their highlight.
                        transcript.replaceAll { it.copy(current = false) }
                        for (step in scene.steps) {
                            last = perform(step, last, session) { command, output ->
                                transcript.add(TerminalScreen.Line(command, command = true, current = true))
                                // `trimEnd` stops a trailing newline from adding a blank line.
                                // Only the final 400 lines of one command are kept, so a
                                // 1,000-line output adds 400 lines after its command line.
                                for (line in output.trimEnd().lines().takeLast(MAX_LINES)) {
                                    transcript.add(TerminalScreen.Line(line, command = false, current = true))
                                }
                            }
                        }
                        val frame = frames.resolve("${scene.id}.png")
                        val from = elapsed(startedNanos)
                        val focus =
                            runInterruptible(Dispatchers.IO) {
                                // The renderer sees at most the latest 600 transcript lines and
                                // returns either a focus box or null.
                                screen.render(script.title, transcript.takeLast(KEPT_LINES), frame)
                            }
                        val to = elapsed(startedNanos)
                        // The budget is checked after the frame is on disk. Anything it throws
                        // reaches the generic handler below.
                        runInterruptible(Dispatchers.IO) {
                            RecordingFiles.requireWithinBudget(directory, session.limits.bytes)
                        }
                        // A null focus gives an empty map rather than an entry holding null.
                        val box = focus?.let { mapOf("focus" to it) }.orEmpty()
                        val geometry = DemoFrame(1440, 810, 2.0, 0.0, 0.0, box)
                        checkpoints +=
                            DemoCheckpoint(
                                id = scene.id,
                                title = scene.title,
                                requestedAt = from,
                                capturedAt = to,
                                frame = geometry,
                                image = RecordingFiles.asset(directory, frame),
                            )
                    }
                    true
                }
            // Only the timeout case sets a reason here; success leaves it null.
            if (completed == null) {
                reason = "Capture exceeded its ${session.limits.durationMs} ms duration limit."
            } else {
                status = DemoCaptureStatus.SUCCEEDED
            }
            return recordResult(directory, script, session, started, status, checkpoints, reason).also {
                RecordingFiles.save(directory, it)
            }
        } catch (cancelled: CancellationException) {
            status = DemoCaptureStatus.CANCELLED
            reason = "Capture was cancelled; its assets are incomplete."
            try {
                withContext(NonCancellable) {
                    RecordingFiles.save(
                        directory,
                        recordResult(directory, script, session, started, status, checkpoints, reason),
                    )
                }
            } catch (failure: Exception) {
                cancelled.addSuppressed(failure)
            }
            throw cancelled
        } catch (failed: StepFailed) {
            reason = failed.message
        } catch (failure: Exception) {
            // A message beginning "Capture exceeded" is kept word for word; any other error is
            // reported only by its class name.
            reason = failure.message?.takeIf { it.startsWith("Capture exceeded") }
                ?: "Terminal capture could not finish (${failure.javaClass.simpleName})."
        }
        // Both failure handlers fall through to here and save with the checkpoints made so far.
        return recordResult(directory, script, session, started, status, checkpoints, reason).also {
            RecordingFiles.save(directory, it)
        }
    }

    /**
     * Returns the new last output: run returns its command's output, and expect returns last
     * unchanged, so several expects in a row check the same output. `shown` runs before the
     * timeout and exit checks, so a failing command's output still enters the transcript.
     */
    private suspend fun perform(
        step: DemoStep,
        last: String,
        session: SurfaceSession,
        shown: (String, String) -> Unit,
    ): String {
        // A missing value becomes empty, and an expect with an empty value always passes because
        // every string contains it.
        val value = step.value.orEmpty()
        return when (step.action) {
            "run" -> {
                val result = shell.run(value, session.workspace, commandTimeoutMs, session.directory)
                shown(value, result.output)
                if (result.timedOut) fail("\"${value.take(80)}\" did not finish within ${commandTimeoutMs / 1_000} s.")
                if (result.exitCode != 0) {
                    // Takes the last line of the trimmed output, which is empty when the command
                    // printed nothing.
                    val tail = result.output.trim().lines().lastOrNull().orEmpty()
                    fail("\"${value.take(80)}\" exited with ${result.exitCode}: ${tail.take(160)}")
                }
                result.output
            }
            "expect" ->
                if (last.contains(value)) last else fail("The output did not contain \"${value.take(80)}\".")
            else -> fail("Unknown terminal action ${step.action}.")
        }
    }

    // Ends the capture with the failing step's message.
    private class StepFailed(message: String) : RuntimeException(message)

    /**
     * Returning `Nothing` lets a call stand as a `when` branch value or after an `if`.
     */
    private fun fail(message: String): Nothing = throw StepFailed(message)

    /**
     * Uses the monotonic clock and gives milliseconds since `record` began, unlike `started`,
     * which is wall-clock time.
     */
    private fun elapsed(startedNanos: Long): Long = (System.nanoTime() - startedNanos) / 1_000_000

    /**
     * `endedAt` is stamped on each call, and `toList` copies the checkpoints so that later
     * additions don't change a saved result. The id is the directory's last path segment.
     */
    private fun recordResult(
        directory: Path,
        script: DemoScript,
        session: SurfaceSession,
        started: Long,
        status: DemoCaptureStatus,
        checkpoints: List<DemoCheckpoint>,
        reason: String?,
    ): DemoRecording =
        DemoRecording(
            id = directory.fileName.toString(),
            title = script.title,
            workspace = session.workspace.toString(),
            origin = "terminal",
            startedAt = started,
            endedAt = System.currentTimeMillis(),
            status = status,
            checkpoints = checkpoints.toList(),
            problem = reason,
            surface = kind,
        )

    companion object {
        // Transcript lines a frame renders.
        private const val KEPT_LINES = 600

        // Output lines kept from a single command.
        private const val MAX_LINES = 400
    }
}
