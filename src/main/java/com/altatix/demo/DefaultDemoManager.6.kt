package com.altatix.demo

import com.altatix.client.request.DemoScene
import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoStep
import com.altatix.client.response.DemoCaptureStatus
import com.altatix.client.response.DemoJobStatus
import com.altatix.client.response.DemoRecording
import com.altatix.client.response.DemoSceneFailure
import com.altatix.demo.capture.SceneCapturer
import com.altatix.demo.capture.SceneFailed
import com.altatix.notification.Link
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class DefaultDemoManager(
    private val notifier: Notifier,
    private val capturer: SceneCapturer,
) : DemoManager {

    companion object {
        const val SUCCEEDED = "succeeded"
        const val FAILED = "failed"
    }

    /**
     * Drives the scenes that are not yet captured, keeps the updated recording
     * and reports the outcome. Returns the scene failure, or null when every
     * scene was captured.
     */
    private suspend fun captureRun(
        id: String,
        root: Path,
        directory: Path,
        script: DemoScript,
        origin: String,
        start: String,
        setup: List<DemoStep>,
        before: DemoRecording,
        fresh: List<DemoScene>,
    ): DemoSceneFailure? {
        val scope = notifier.begin(
            Work(
                kind = "demo",
                title = "Demo · ${script.title}",
                detail = root.toString(),
                link = Link.demo(id, "/api/demo/jobs/$id/files/demo.html"),
            ),
        )
        // Reuse earlier checkpoints only for scenes still in the script. Fresh scenes are appended
        // after them, so `checkpoints.size` is the next order. With 5 scenes of which 2 are fresh,
        // 3 are reused, and after one fresh capture the scene due next is fresh index 4 - 3 = 1.
        val checkpoints = before.checkpoints
            .filter { reused -> script.scenes.any { it.id == reused.id } }
            .toMutableList()
        // Measured before the session opens, so each scene's start time also counts setup.
        val started = System.nanoTime()
        try {
            val refusal = try {
                capturer.session(origin, start) {
                    runSetup(setup, id)
                    fresh.forEachIndexed { index, scene ->
                        checkpoints += captureScene(
                            target = target,
                            demoId = id,
                            directory = directory,
                            scene = scene,
                            fps = script.viewport().fps,
                            startedSeconds = (System.nanoTime() - started) / 1e9,
                            order = checkpoints.size,
                        )
                        // Saved after every scene so that a later failure or cancellation still
                        // leaves the scenes captured so far.
                        update(id, before, directory, script, origin, checkpoints, checkpoints.size, "captured ${index + 1} of ${fresh.size} scenes")
                    }
                }
                null
            } catch (refusal: SceneFailed) {
                refusal.failure
            } catch (error: DemoException) {
                // Report a refused session as a failure of the scene that was due next.
                DemoSceneFailure(
                    scene = fresh.getOrNull(checkpoints.size - (script.scenes.size - fresh.size))?.id ?: "",
                    step = -1,
                    problem = error.message,
                )
            }
            if (refusal != null) {
                val title = script.scenes.firstOrNull { it.id == refusal.scene }?.title
                val problem = when {
                    // Steps are zero-based, so the message shows them one-based.
                    refusal.scene == "setup" -> "Setup stopped at step ${refusal.step + 1}: ${refusal.problem}"
                    title != null -> "Scene \"$title\" could not be captured: ${refusal.problem}"
                    else -> refusal.problem
                }
                val recording = captureRunRecording(before, script, origin, checkpoints, DemoCaptureStatus.FAILED, problem)
                captureRunKeep(directory, this, id, recording)
                set(id) { response ->
                    response.copy(
                        status = DemoJobStatus.FAILED,
                        script = script,
                        recording = response.recording.copy(checkpoints = checkpoints.toList()),
                        error = problem,
                        updatedAt = Instant.now().toString(),
                    )
                }
                scope.failed(problem)
                return refusal
            }
            val recording = captureRunRecording(before, script, origin, checkpoints, DemoCaptureStatus.SUCCEEDED, null)
            captureRunKeep(directory, this, id, recording)
            publish(id, directory, recording, script, listOf("html"), scope)
            return null
        } catch (cancelled: CancellationException) {
            // The save suspends, and a cancelled coroutine would abort it straight away.
            // NonCancellable lets it finish before the cancellation is rethrown.
            withContext(NonCancellable) {
                // Keep what was captured so far, even though the job is cancelled.
                captureRunKeep(
                    directory,
                    this@DefaultDemoManager,
                    id,
                    captureRunRecording(before, script, origin, checkpoints, DemoCaptureStatus.FAILED, "The capture was cancelled before it finished."),
                )
            }
            set(id) { response ->
                response.copy(
                    status = DemoJobStatus.CANCELLED,
                    error = "The capture was cancelled before it finished.",
                    updatedAt = Instant.now().toString(),
                )
            }
            scope.cancelled()
            // Rethrown so that cancellation reaches the caller instead of being turned into a
            // failure result.
            throw cancelled
        } catch (error: Exception) {
            // Only the exception type goes into the message, not its text.
            val problem = "The capture could not finish (${error.javaClass.simpleName})."
            // A failed save must not stop the job from being marked failed.
            runCatching {
                val recording = captureRunRecording(before, script, origin, checkpoints, DemoCaptureStatus.FAILED, problem)
                captureRunKeep(directory, this, id, recording)
            }.onFailure {
                // runCatching also catches CancellationException. If the coroutine itself was
                // cancelled, this throws it again instead of swallowing it.
                if (it is CancellationException) currentCoroutineContext().ensureActive()
            }
            set(id) { response ->
                response.copy(
                    status = DemoJobStatus.FAILED,
                    error = problem,
                    updatedAt = Instant.now().toString(),
                )
            }
            scope.failed(problem)
            // An empty scene and step -1 mark a failure not tied to any scene.
            return DemoSceneFailure(scene = "", step = -1, problem = problem)
        }
    }
}
