package com.altatix.demo

import com.altatix.client.request.DemoScene
import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoStep
import com.altatix.client.response.DemoExportResponse
import com.altatix.client.response.DemoLookResponse
import com.altatix.client.response.DemoRecording
import com.altatix.demo.capture.SceneCapturer
import com.altatix.demo.export.DemoExporter
import com.altatix.demo.present.DemoTimeline
import com.altatix.notification.Running
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class DefaultDemoManager(
  private val capturer: SceneCapturer,
  private val exporters: Map<String, DemoExporter>,
  private val slot: JobSlot,
) : DemoManager {

  // ── running, done later ───────────────────────────────────────────────────

  private suspend fun publish(
    id: String,
    directory: Path,
    recording: DemoRecording,
    script: DemoScript,
    formats: List<String>,
    work: Running,
  ) {
    val timeline = DemoTimeline.of(recording, script)
    // The blocking directory creation runs interruptibly on IO so cancellation can stop it; an
    // existing folder is kept.
    val out = runInterruptible(Dispatchers.IO) { Files.createDirectories(directory.resolve("export")) }
    val failures = mutableListOf<String?>()
    val exported = mutableListOf<String>()

    for (format in formats) {
      set(id) { it.copy(phase = "export", detail = "Building the $format.", note = null) }
      try {
        // An unknown format throws IllegalArgumentException here, which the last catch reports as
        // "<FORMAT> export failed".
        val files =
          requireNotNull(exporters[format])
            .export(timeline, directory, out)
        val made =
          files.map {
            DemoExportResponse(
              format = it.format,
              name = it.path.fileName.toString(),
              bytes = Files.size(it.path),
              url = "/api/demo/jobs/$id/files/${it.path.fileName}",
            )
          }
        // Formats are taken from the files the exporter returned, which need not equal the
        // requested format.
        val formatsMade = made.map { f -> f.format }.toSet()
        exported += format
        set(id) {
          it.copy(
            exports = it.exports + made,
            formats = it.formats + formatsMade,
          )
        }
      } catch (e: DemoException) {
        failures += e.message
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        failures += "${format.uppercase()} export failed: ${e.message ?: e.javaClass.simpleName}"
      }
    }

    // The job fails only when no format exported; partial failures become a note on a done job.
    if (exported.isEmpty()) {
      // The fallback covers an empty formats list, where the loop leaves no failures.
      val problem = failures.joinToString(" ").ifBlank { "Nothing was exported." }
      set(id) { it.copy(phase = "failed", detail = problem, note = null) }
      work.failed(problem)
    } else {
      set(id) {
        it.copy(
          phase = "done",
          note = failures.takeIf { f -> f.isNotEmpty() }?.joinToString(" "),
        )
      }
      work.done("${recording.checkpoints.size} scenes, exported as ${exported.joinToString()}.")
    }
  }

  // ── look ──────────────────────────────────────────────────────────────────

  override suspend fun look(origin: String, path: String?, steps: List<DemoStep>): DemoLookResponse {
    requireApp(origin)
    if (path != null && !path.startsWith("/")) {
      throw DemoException(400, "path is a path on the app that starts with /, not \"$path\".")
    }
    // Steps are wrapped in a one-scene script so the same check as full scripts applies.
    if (steps.isNotEmpty()) {
      val problems =
        check(
          DemoScript(
            name = "Look",
            origin = origin,
            scenes = listOf(DemoScene(name = "look", title = "Look", steps = steps)),
          )
        )
      if (problems.isNotEmpty()) throw DemoException(400, problems.joinToString(" "))
    }
    // Looking is refused with 409 while a capture or export holds the browser slot.
    if (slot.taken) {
      throw DemoException(
        409,
        "A demo is being captured or exported in this browser. Wait for it.",
      )
    }
    return capturer.look(ready(origin), path, steps)
  }

  // ── user ──────────────────────────────────────────────────────────

  override fun studioApp(): String? = capturer.shownApp()

  override suspend fun awaitSignIn(origin: String, timeoutMs: Long): DemoLookResponse {
    requireApp(origin)
    val address = ready(origin)
    val result = capturer.awaitSignIn(address, timeoutMs)
    // Keep the signed-in page going before handing the result back.
    keepSignIn(address)
    return result
  }

  companion object
}
