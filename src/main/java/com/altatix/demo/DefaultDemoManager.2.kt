package com.altatix.demo

import com.altatix.client.request.DemoScript
import com.altatix.client.response.DemoCaptureStatus
import com.altatix.client.response.DemoRecording
import com.altatix.demo.script.ScriptCheck
import com.altatix.demo.script.TestData
import com.altatix.demo.surface.SurfaceSession
import com.altatix.notification.Link
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import java.nio.file.Path
import java.util.concurrent.CancellationException

/**
 * Records demo scripts on their surface and publishes the finished recording, reporting progress
 * through the [Notifier].
 */
class DefaultDemoManager(
    private val notifier: Notifier,
    private val limits: CaptureLimits,
    private val scripts: ScriptCheck,
) : DemoManager {

    private suspend fun run(
        id: String, root: Path, directory: Path, script: DemoScript,
        formats: List<String>, conversation: String?,
    ) {
        val work = notifier.begin(
            Work(
                kind = "demo",
                name = "Demo · ${script.title}",
                subject = root.toString(),
                link = Link.demo(
                    id,
                    if ("html" in formats) "/api/demo/jobs/${id}/files/demo.html" else null,
                ),
                cancellable = true,
            ),
        )
        try {
            val filled = TestData.fill(script)
            // An unknown surface throws IllegalArgumentException here, which the general catch
            // reports as a failure.
            val surface = requireNotNull(scripts.surface(script.surface))
            val session = SurfaceSession(directory, root, limits) { phase ->
                reportPhase(id, phase)
            }
            val recorded = surface.record(filled, session)
            // With a conversation, it is attached to the recording and the recording saved again.
            val recording = if (conversation == null) {
                recorded
            } else {
                recorded.copy(conversation = conversation).also { saved ->
                    RecordingFiles.save(directory, saved)
                }
            }
            set(id) { j -> j.withRecording(recording) }
            if (recording.status != DemoCaptureStatus.SUCCEEDED) {
                val problem = recording.problem ?: "The recording did not finish."
                set(id) { j -> j.withRecordingProblem(problem) }
                work.failed(problem)
                // The work is already marked failed, so publishing is skipped.
                return
            }
            publish(id, directory, recording, filled, formats, work)
        } catch (e: CancellationException) {
            set(id) { j -> j.cancelledResponse() }
            work.cancelled()
            throw e
        } catch (e: Exception) {
            // Only the exception class name reaches the job and notifier, never its message.
            val problem = "The demo could not finish (${e.javaClass.simpleName})."
            set(id) { j -> j.withFailure(problem) }
            work.failed(problem)
        }
    }


    companion object {
        const val SUCCEEDED = "succeeded"
    }
}
