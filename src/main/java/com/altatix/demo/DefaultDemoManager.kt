package com.altatix.demo

import com.altatix.client.Json
import com.altatix.client.request.DemoRecordRequest
import com.altatix.client.request.DemoScript
import com.altatix.client.response.DemoJobResponse
import com.altatix.demo.capture.SceneCapturer
import com.altatix.demo.export.DemoExporter
import com.altatix.demo.export.HtmlExporter
import com.altatix.demo.export.VideoExporter
import com.altatix.demo.needs.NeedStarter
import com.altatix.demo.script.ScriptCheck
import com.altatix.demo.surface.DemoSurface
import com.altatix.demo.surface.StepShape
import com.altatix.demo.surface.terminal.TerminalSurface
import com.altatix.demo.surface.web.AppLauncher
import com.altatix.demo.surface.web.WebSurface
import com.altatix.notification.Notifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

/**
 * Records demos from scripts: checks a script, makes sure what it needs is ready, captures it on its
 * surface in the background and exports the asked formats.
 */
class DefaultDemoManager(
    /** Maps a working directory to the home that recording directories are made under. */
    private val home: (workingDirectory: Path) -> Path,
    /** The folder that is open, or null when none is. */
    private val workspace: () -> Path?,
    private val notifier: Notifier = Notifier.NONE,
    /** The surfaces this manager can drive. */
    surfaces: List<DemoSurface> = listOf(WebSurface(), TerminalSurface()),
    /** The formats this manager can produce, keyed by the format a request asks by. */
    exporters: List<DemoExporter> = listOf(HtmlExporter(), VideoExporter()),
    /** Limits applied to a capture. */
    internal val limits: CaptureLimits = CaptureLimits(),
    /** Brings up whatever a script declares it needs. */
    private val starter: NeedStarter = NeedStarter.NONE,
    /** Opens the app to demo. */
    private val launcher: AppLauncher = AppLauncher.NONE,
    /** Reads the application's state during a capture. */
    private val capturer: SceneCapturer = SceneCapturer.NONE,
    /** Finds the accounts a script signs in as. */
    private val accounts: DemoAccounts = DemoAccounts.NONE,
) : DemoManager {
  /**
   * SupervisorJob keeps one failed recording from cancelling this scope, so later recordings can
   * still launch.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val scripts = ScriptCheck(surfaces)
  private val exporters = exporters.associateBy { it.format }

  private val state = JobBook()
  private val slot = JobSlot { id, cancelled -> slotCancelled(this, id, cancelled) }

  override val jobs: StateFlow<List<DemoJobResponse>> = state.flow.asStateFlow()

  init {
    // associateBy keeps only the last exporter for a repeated format, so a smaller map means two
    // exporters share one.
    require(this.exporters.size == exporters.size) { "Two exporters share a format." }
  }

  override fun check(script: DemoScript): List<String> = scripts.problems(script)

  /** The actions each surface kind offers. */
  override fun actions(): Map<String, Map<String, StepShape>> =
      scripts.kinds.associateWith { requireNotNull(scripts.surface(it)).actions }

  override suspend fun record(request: DemoRecordRequest): DemoJobResponse {
    // Recordings are made under the open folder, so without one nothing is attempted.
    val root = workspace() ?: throw DemoException(409, "Open a folder first.")
    val script = request.script
    val problems = check(script)
    if (problems.isNotEmpty()) {
      throw DemoException(
          400,
          "This demo cannot be recorded yet:\n" +
              problems.joinToString("\n") { "  - $it" },
      )
    }
    // Everything the script needs has to be ready before recording.
    val down = needs(script.needs).filter { it.state != READY }.map { it.name }
    if (down.isNotEmpty()) {
      throw DemoException(409, "Start what this demo needs first: ${down.joinToString()}.")
    }
    // All checks run before the slot is claimed, so a rejected request never holds it.
    val unknown = request.exports.filterNot { it in exporters }
    if (unknown.isNotEmpty()) {
      throw DemoException(
          400,
          "Unknown export ${unknown.joinToString()}; use ${exporters.keys.joinToString()}.",
      )
    }

    // One recording at a time.
    val busy = "A demo is already being recorded. Wait for it, or cancel it."
    // The atomic swap lets only one of two concurrent calls claim the slot; the other fails at
    // once.
    if (!slot.busy.compareAndSet(false, true)) throw DemoException(409, busy)
    try {
      val id = UUID.randomUUID().toString()
      // Blocking file writes run on the IO pool, and cancelling the caller interrupts them.
      val directory = runInterruptible(Dispatchers.IO) {
        val dir = RecordingFiles.newDirectory(home(root), root, id)
        Files.writeString(dir.resolve(SCRIPT), Json.write(script))
        dir
      }
      val now = System.currentTimeMillis()
      val job = DemoJobResponse(
          id = id,
          title = script.title,
          surface = script.surface,
          workingDirectory = root.toString(),
          state = RECORDING,
          currentStep = "Starting",
          queuedAtMillis = now,
          script = script,
      )
      // The job is published before capture begins, so the jobs flow shows it in the recording
      // state.
      state.update { recordJobUpdate(id, job, it) }
      slot.start(
          id,
          scope.launch(start = CoroutineStart.LAZY) {
            // Repeated formats are exported once: html, html, mp4 becomes html, mp4.
            run(id, root, directory, script, request.exports.distinct(), request.conversation)
          },
      )
      return job
    } catch (failure: Throwable) {
      // Any failure, including cancellation, frees the slot only if no job was started, so a
      // running job keeps it held.
      if (slot.running.isEmpty()) slot.busy.set(false)
      throw failure
    }
  }

  companion object {
    const val RECORDING = "recording"
    const val EXPORTING = "exporting"
    const val SUCCEEDED = "succeeded"
    const val FAILED = "failed"
    const val CANCELLED = "cancelled"
    const val READY = "ready"
    const val SIGNED_IN = "signed-in"
    const val DOWN = "down"
    private const val SCRIPT = "script.json"
    private const val CHECKPOINTS = "checkpoints"
    const val SETUP = "setup"
    private const val NOT_FINISHED = "Not finished."
    private const val BUSY = "A demo is already being captured or exported. Wait for it, or cancel it."
    /**
     * Matches the lowercase 8-4-4-4-12 hex form that UUID.randomUUID().toString() gives.
     */
    private val ID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

    // Export file names, each with the format it comes from.
    internal val FORMATS: LinkedHashMap<String, String> = linkedMapOf(
        "demo.html" to "html",
        "demo.mp4" to "mp4",
        "demo.srt" to "srt",
        "poster.png" to "poster",
    )
    private const val EXPORT = "export"
  }
}
