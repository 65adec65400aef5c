package com.altatix.demo

import com.altatix.client.Json
import com.altatix.client.request.DemoCaptureRequest
import com.altatix.client.request.DemoScript
import com.altatix.client.response.DemoCaptureResponse
import com.altatix.client.response.DemoCaptureStatus
import com.altatix.client.response.DemoJobResponse
import com.altatix.client.response.DemoRecording
import com.altatix.client.response.DemoSceneFailure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runInterruptible
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

class DefaultDemoManager(
  private val home: (Path) -> Path,
  private val workspace: () -> Path?,
  private val scope: CoroutineScope,
  private val state: JobBook = JobBook(),
) : DemoManager {

  private val slot = JobSlot(scope, state)

  /**
   * Captures the request's scenes, skipping those the reopened demo already has, and answers
   * once the capture work ends or is cancelled.
   */
  override suspend fun capture(request: DemoCaptureRequest): DemoCaptureResponse {
    val root = workspace() ?: throw DemoException(409, "Open a folder first.")
    requireApp(request.origin)
    val kept = request.demo?.let { opened(it, root) }

    val finished = kept?.recording?.checkpoints.orEmpty()
    val already = finished.map { it.id }.toSet()
    val skipped = request.scenes.map { it.id }.filter { it in already }
    val pending = request.scenes.filter { it.id !in already }

    // An empty title or summary falls back to the earlier script's; scenes already captured
    // keep their earlier form.
    val script = DemoScript(
      title = request.title.trim().ifEmpty { kept?.script?.title.orEmpty() },
      platform = "web",
      origin = request.origin,
      summary = request.summary.trim().ifEmpty { kept?.script?.summary.orEmpty() },
      scenes = kept?.script?.scenes.orEmpty().filter { it.id in already } + pending,
    )
    // Setup only runs on a fresh take, so only then is it checked.
    val problems = check(script.copy(setup = if (kept == null) request.setup else emptyList())).toMutableList()
    request.start?.let {
      if (!it.startsWith("/")) problems += "start is a path on the app that starts with /, not \"$it\"."
    }
    if (problems.isNotEmpty()) {
      throw DemoException(400, "This demo cannot be captured yet:\n" + problems.joinToString("\n") { "- $it" })
    }

    // Every scene is already captured: nothing to record, so the kept job is returned as it is.
    if (pending.isEmpty()) {
      return DemoCaptureResponse(requireNotNull(kept).job, skipped)
    }

    // The origin the app answers once ready is the one the capture records.
    val url = ready(request.origin)
    // A reopened demo keeps its id, so the job written below replaces the earlier entry under that
    // id.
    val id = kept?.id ?: UUID.randomUUID().toString()
    val work = slot.claim("A demo is already being captured or exported. Wait for it, or cancel it.") {
      // A reopened demo keeps its original creation time.
      val started = kept?.job?.createdAt ?: System.currentTimeMillis()
      // A directory is created only for a fresh demo; a reopened one writes into its existing
      // directory.
      val dir = kept?.dir ?: runInterruptible(Dispatchers.IO) {
        RecordingFiles.newDirectory(home(root), root, id)
      }
      runInterruptible(Dispatchers.IO) {
        // script.json is rewritten on every take, holding the kept scenes followed by the pending
        // ones.
        Files.writeString(dir.resolve("script.json"), Json.write(script))
      }
      // A fresh record starts as failed with "Not finished." and ended equal to started, so a take
      // that never completes leaves a failed recording on disk rather than none.
      val recording = kept?.recording ?: DemoRecording(
        demo = id,
        title = script.title,
        folder = root.toString(),
        origin = url,
        started = started,
        ended = started,
        status = DemoCaptureStatus.FAILED,
        checkpoints = emptyList(),
        error = "Not finished.",
        platform = "web",
        conversation = request.conversation,
      ).also { RecordingFiles.save(dir, it) }
      val job = DemoJobResponse(
        id = id,
        title = script.title,
        platform = "web",
        folder = root.toString(),
        phase = "recording",
        detail = "Opening the app",
        createdAt = started,
        recording = recording,
        exports = kept?.job?.exports.orEmpty(),
        script = script,
      )
      state.update { it + (id to job) }

      // The start path and setup apply only to a fresh take; a reopened demo resumes without them.
      val takeStart = if (kept == null) request.start else null
      val takeSetup = if (kept == null) request.setup else emptyList()
      slot.start(
        id = id,
        task = scope.async(start = CoroutineStart.LAZY) {
          // Lazy, so the capture body does not run before slot.start has the task.
          runCapture(id, root, dir, script, url, takeStart, takeSetup, recording, pending)
        },
      )
    }
    val stoppedBy = try {
      work.await()
    } catch (e: CancellationException) {
      // A cancelled capture still answers; a cancellation of the call's own coroutine propagates.
      if (!currentCoroutineContext().isActive) { work.cancel(); throw e }
      // An empty scene and -1 frames mark a stop that belongs to no scene.
      DemoSceneFailure(scene = "", frames = -1, why = "The capture was cancelled.")
    }
    // The answer carries the job as the book holds it after the capture.
    val answer = state.value[id] ?: throw DemoException(404, "There is no demo $id.")
    return DemoCaptureResponse(answer, skipped, stoppedBy)
  }

  companion object {
    const val FAILED = "failed"
  }

}
