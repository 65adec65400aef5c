package com.altatix.demo

import com.altatix.client.response.DemoCaptureStatus
import com.altatix.client.response.DemoRecording
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex

/**
 * Records a demo checkpoint from the browser and saves the evidence.
 *
 * Admits one capture at a time. It creates a normal recording directory, captures browser motion,
 * clicks, reads, and form values, then returns the same recording summary used by Chrome recording.
 *
 * @property home Recording directory base, including `RECORDING_HOME`.
 * @property workspace Demo workspace that owns the output.
 * @property notifier Progress sink. Defaults to a silent notifier.
 */
class DemoRecorder(
    private val home: Path,
    private val workspace: Path,
    private val notifier: Notifier = Notifier.NONE,
    private val limits: CaptureLimits = CaptureLimits(),
) {
    /** Allows one browser capture at a time. */
    private val capture = Mutex()

    init {
        require(home.isAbsolute && workspace.isAbsolute) {
            "Demo home and workspace must be absolute paths."
        }
    }

    /**
     * Captures a browser checkpoint and saves its recording files.
     *
     * @param request Browser URL, duration, sample cadence, and optional click target.
     * @param headless Whether the browser runs without a visible window.
     * @return Recording summary with video, DOM, accessibility, screenshot, and sampled actions.
     */
    suspend fun record(request: CapturePlan, headless: Boolean = false): DemoRecording {
        // tryLock refuses a second capture at once instead of queueing it; the
        // IllegalStateException comes before the try, so a refused call never unlocks the holder's
        // lock.
        check(capture.tryLock()) { "A demo capture is already running." }
        try {
            // Each checkpoint's targets map is copied, so later changes to the caller's maps
            // cannot reach a capture in progress.
            val plan = request.copy(
                checkpoints = request.checkpoints.map { checkpoint ->
                    checkpoint.copy(targets = checkpoint.targets.toMap())
                },
            )
            // Creating the directory blocks on disk, so it runs on the IO pool, and cancelling the
            // coroutine interrupts it.
            val directory = runInterruptible(Dispatchers.IO) {
                RecordingFiles.newDirectory(home, workspace, UUID.randomUUID().toString())
            }
            val work = notifier.begin(
                Work(
                    kind = "demo-capture",
                    title = "Demo capture",
                    workspace = workspace.toString(),
                ),
            )
            try {
                val recording = BrowserCapture(limits).capture(plan, directory, workspace, headless)
                if (recording.status == DemoCaptureStatus.SUCCEEDED) {
                    work.done("${recording.checkpoints.size} checkpoints captured for ${plan.title}.")
                } else {
                    // A result that did not succeed must carry a problem; without one this throws
                    // before the recording is returned.
                    work.failed(requireNotNull(recording.problem))
                }
                return recording
            } catch (problem: CancellationException) {
                work.cancelled()
                throw problem
            } catch (problem: Exception) {
                work.failed(problem.message ?: "Demo capture could not finish (${problem.javaClass.simpleName}).")
                throw problem
            }
        } finally {
            // Reached on every exit after the lock was taken, including refusal-free failures and
            // cancellation.
            capture.unlock()
        }
    }
}
