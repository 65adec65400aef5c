/*
 * Records a capture plan by turning its checkpoints into the steps of a one-case workflow, which
 * the runner plays against the plan's origin within a duration limit. Each step performs its
 * checkpoint, screenshots the viewport, checks the frame against the plan and the byte budget,
 * then appends a checkpoint record to a list shared with the enclosing method. After a passing
 * run, the method collects the run's .webm videos and confirms that every checkpoint was recorded.
 * Success, failure, timeout and cancellation each end with an attempt to save a recording built
 * from whatever was gathered.
 */
package com.altatix.demo

import com.altatix.automator.catalog.Case
import com.altatix.automator.run.CaptureOptions
import com.altatix.automator.run.RunConfig
import com.altatix.automator.run.Runner
import com.altatix.automator.run.event.RunStatus
import com.altatix.automator.run.sink.Report
import com.altatix.automator.scenario.Workflow
import com.altatix.automator.site.RunningSite
import com.altatix.client.response.DemoAsset
import com.altatix.client.response.DemoBox
import com.altatix.client.response.DemoCaptureStatus
import com.altatix.client.response.DemoCheckpoint
import com.altatix.client.response.DemoFrame
import com.altatix.client.response.DemoRecording

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Records a capture plan in a browser pinned to the plan's viewport. */
internal class BrowserCapture(private val limits: CaptureLimits) {
    /**
     * Returns the saved recording, or rethrows cancellation once a partial recording has been
     * saved; onCheckpoint receives each checkpoint title before that checkpoint's action runs.
     */
    suspend fun capture(
        plan: CapturePlan,
        directory: Path,
        workspace: Path,
        headless: Boolean,
        onCheckpoint: (String) -> Unit = {},
    ): DemoRecording {
        // Wall-clock time marks the recording's start, while the nanoTime origin gives monotonic
        // offsets for each checkpoint's timings.
        val startedAt = System.currentTimeMillis()
        val start = System.nanoTime()
        // Steps append here from inside the runner's workflow, and every exit path reads it, so
        // checkpoints captured before a failure or cancellation are still saved.
        val checkpoints = CopyOnWriteArrayList<DemoCheckpoint>()
        // Stays FAILED unless the run passes and both post-run checks succeed.
        var status = DemoCaptureStatus.FAILED
        var failure: String? = null
        var videos: List<DemoAsset> = emptyList()
        // Set only when a checkpoint's action throws.
        var exploredTo: String? = null
        try {
            val case = object : Case {
                override val name = "CAPTURE"
                override val title = plan.title
                override val group = "demo"
                override val workflow = Workflow {
                    // A prepare failure is reported under the step title "Prepare".
                    plan.prepare?.let { step("Prepare") { it(context.browser) } }
                    plan.checkpoints.forEach { checkpoint ->
                        step(checkpoint.title) {
                            val browser = context.browser
                            onCheckpoint(checkpoint.title)
                            // Keep where a failing step left the browser, so the failure
                            // message can name the page it stopped on.
                            try {
                                checkpoint.perform(browser)
                            } catch (reason: Throwable) {
                                // Path plus query, such as "/login?next=/home", with an empty path
                                // shown as "/"; runCatching keeps a failed URL read from hiding
                                // the original error, which is rethrown.
                                exploredTo = runCatching {
                                    val url = browser.url
                                    url.rawPath.ifEmpty { "/" } + url.rawQuery?.let { "?$it" }.orEmpty()
                                }.getOrNull()
                                throw reason
                            }
                            val image = Files.createDirectories(context.directory.resolve("checkpoints"))
                                .resolve("${checkpoint.id}.png")
                            // These offsets bracket the screenshot, in milliseconds since capture
                            // began.
                            val startedAtMs = elapsed(start)
                            val frame = browser.captureViewport(image, checkpoint.targets)
                            val capturedAtMs = elapsed(start)
                            // With a 1280x720 viewport at scale 2, the frame must match all three
                            // values exactly, or the step fails with an IllegalStateException.
                            check(
                                frame.width == plan.viewport.width &&
                                    frame.height == plan.viewport.height &&
                                    frame.deviceScaleFactor == plan.deviceScaleFactor
                            ) { "Captured viewport differs from the plan." }
                            // Abort once the recorded frames outgrow the byte budget.
                            RecordingFiles.requireWithinBudget(directory, limits.bytes)
                            val asset = RecordingFiles.asset(directory, image)
                            checkpoints += DemoCheckpoint(
                                checkpoint.id, checkpoint.title, startedAtMs, capturedAtMs,
                                DemoFrame(
                                    frame.width, frame.height, frame.deviceScaleFactor,
                                    frame.scrollX, frame.scrollY,
                                    frame.boxes.mapValues { (_, box) ->
                                        DemoBox(box.x, box.y, box.width, box.height)
                                    },
                                ),
                                asset,
                            )
                        }
                    }
                }
            }
            // Runner screenshots are off because each step writes its own checkpoint images.
            val config = RunConfig(
                output = directory,
                headless = headless,
                viewport = plan.viewport,
                recordVideo = plan.recordVideo,
                screenshots = false,
                captureOptions = CaptureOptions(plan.deviceScaleFactor),
                session = plan.session,
            )
            // On timeout, the runner's work is cancelled and null is returned, not an exception
            // thrown.
            val result = withTimeoutOrNull(limits.durationMs.toDuration(DurationUnit.MILLISECONDS)) {
                Runner(config, RunningSite(plan.origin)).record(listOf(case), listOf(Report()))
            }
            if (result == null) {
                failure = "Capture exceeded its ${limits.durationMs} ms duration limit."
            } else if (result.status != RunStatus.PASSED) {
                // The workflow is built from one case, so single() holds.
                failure = failedAt(
                    step = result.cases.single().failure?.stepTitle,
                    path = exploredTo,
                )
            } else {
                // The file walk blocks, so it runs on the IO dispatcher; the budget is checked
                // again because video files land after the steps finish.
                videos = runInterruptible(Dispatchers.IO) {
                    RecordingFiles.requireWithinBudget(directory, limits.bytes)
                    Files.walk(result.directory).use { paths ->
                        paths
                            .filter { it.fileName.toString().endsWith(".webm") }
                            .sorted()
                            .map { RecordingFiles.asset(directory, it) }
                            .toList()
                    }.also {
                        // When video was requested, at least one .webm file must exist.
                        check(!plan.recordVideo || it.isNotEmpty()) {
                            "The browser did not finalize its recording."
                        }
                    }
                }
                // A passing run that recorded fewer checkpoints than planned still counts as a
                // failure.
                check(checkpoints.size == plan.checkpoints.size) { "The recording is missing checkpoints." }
                status = DemoCaptureStatus.SUCCEEDED
            }
            val capture = captureResult(
                directory, plan, workspace, startedAt, status, checkpoints, videos, failure,
            )
            RecordingFiles.save(directory, capture)
            return capture
        } catch (cancellation: CancellationException) {
            status = DemoCaptureStatus.CANCELLED
            failure = "Capture was cancelled; its assets are incomplete."
            try {
                // Save the partial recording even though this coroutine was cancelled.
                withContext(NonCancellable) {
                    RecordingFiles.save(
                        directory,
                        captureResult(directory, plan, workspace, startedAt, status, checkpoints, videos, failure),
                    )
                }
            } catch (saveFailure: Exception) {
                // The save error stays attached to the cancellation instead of replacing it.
                cancellation.addSuppressed(saveFailure)
            }
            throw cancellation
        } catch (error: Exception) {
            // Only messages that start with "Capture exceeded" are kept; any other message is
            // replaced by the class name, for example "Demo capture could not finish
            // (IllegalStateException)."
            status = DemoCaptureStatus.FAILED
            failure = error.message?.takeIf { it.startsWith("Capture exceeded") }
                ?: "Demo capture could not finish (${error.javaClass.simpleName})."
        }
        // Reached only after the general catch, which also covers a failed save in the try block,
        // so saving is tried once more here.
        val capture = captureResult(
            directory, plan, workspace, startedAt, status, checkpoints, videos, failure,
        )
        RecordingFiles.save(directory, capture)
        return capture
    }

    // Names the step a capture failed at and, when known, the page it stopped on,
    // pointing at sign-in pages when the path looks like one.
    private fun failedAt(step: String?, path: String?): String {
        // A null step means no step failure was recorded, so the failure is attributed to browser
        // setup; with step "Login" and path "/auth/callback", the sign-in wording is chosen.
        val at = step ?: "browser setup"
        path ?: return "Capture failed at $at."
        val signIn = SIGN_IN.containsMatchIn(path)
        return if (signIn) {
            "Capture failed at $at: the app showed $path, a sign-in page. Sign the demo in (a setup step, or mocked session answers), or start the backend it signs in against."
        } else {
            "Capture failed at $at: the app showed $path, not what the step waited for. Is its backend running?"
        }
    }

    /**
     * Integer division truncates, so 1,999,999 ns becomes 1 ms.
     */
    private fun elapsed(start: Long) = (System.nanoTime() - start) / 1_000_000

    /**
     * endedAt is read when this is built, and checkpoints is copied, so steps that add records
     * later do not change this recording.
     */
    private fun captureResult(
        directory: Path,
        plan: CapturePlan,
        workspace: Path,
        startedAt: Long,
        status: DemoCaptureStatus,
        checkpoints: List<DemoCheckpoint>,
        videos: List<DemoAsset>,
        failure: String?,
    ) = DemoRecording(
        id = directory.fileName.toString(),
        title = plan.title,
        workspace = workspace.toString(),
        origin = plan.origin,
        startedAt = startedAt,
        endedAt = System.currentTimeMillis(),
        status = status,
        checkpoints = checkpoints.toList(),
        videos = videos,
        problem = failure,
        surface = "web",
    )

    private companion object {
        // Matches anywhere in the path and ignores case, so "/Session/expired" matches, and so
        // does "/author" through "auth".
        val SIGN_IN = Regex("(sign-?in|log-?in|auth|sso|session)", RegexOption.IGNORE_CASE)
    }
}
