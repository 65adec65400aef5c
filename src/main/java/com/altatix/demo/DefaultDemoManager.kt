/*
 * Checks demo scripts, makes sure their needs and the app respond, captures scenes in background
 * coroutines and exports the results into per-demo directories under a home derived from the open
 * workspace. Record, capture, republish and fromRecording each claim one shared job slot before
 * launching work, and hand it back if anything fails before the work is registered. When work
 * ends, the slot calls slotCancelled, which settles any job still shown as recording or exporting.
 * Job state is a JobBook, a flow of responses kept newest first, which every step changes through
 * set or update. The manifest, script and export files on disk let library, demo, file and the
 * edit methods rebuild jobs that are no longer in the book.
 */
package com.altatix.demo

import com.altatix.client.Json
import com.altatix.client.request.DemoCaptureRequest
import com.altatix.client.request.DemoNeed
import com.altatix.client.request.DemoRecordRequest
import com.altatix.client.request.DemoScene
import com.altatix.client.request.DemoSceneEdit
import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoStep
import com.altatix.client.request.DemoWording
import com.altatix.client.response.DemoAppStatus
import com.altatix.client.response.DemoCaptureResponse
import com.altatix.client.response.DemoCaptureStatus
import com.altatix.client.response.DemoCheckpoint
import com.altatix.client.response.DemoExportResponse
import com.altatix.client.response.DemoFrame
import com.altatix.client.response.DemoJobResponse
import com.altatix.client.response.DemoJobStatus
import com.altatix.client.response.DemoLookResponse
import com.altatix.client.response.DemoNeedStatus
import com.altatix.client.response.DemoRecording
import com.altatix.client.response.DemoSceneFailure
import com.altatix.client.response.DemoSignInResponse
import com.altatix.demo.capture.CaptureSession
import com.altatix.demo.capture.SceneCapturer
import com.altatix.demo.capture.SceneFailed
import com.altatix.demo.chrome.ChromeDemo
import com.altatix.demo.chrome.ChromeFlows
import com.altatix.demo.export.DemoExporter
import com.altatix.demo.export.HtmlExporter
import com.altatix.demo.export.VideoExporter
import com.altatix.demo.needs.NeedStarter
import com.altatix.demo.needs.Readiness
import com.altatix.demo.present.DemoTimeline
import com.altatix.demo.script.ScriptCheck
import com.altatix.demo.script.TestData
import com.altatix.demo.surface.DemoSurface
import com.altatix.demo.surface.StepShape
import com.altatix.demo.surface.SurfaceSession
import com.altatix.demo.surface.terminal.TerminalSurface
import com.altatix.demo.surface.web.AppLauncher
import com.altatix.demo.surface.web.AppNotStarted
import com.altatix.demo.surface.web.WebSurface
import com.altatix.notification.Link
import com.altatix.notification.Notifier
import com.altatix.notification.Running
import com.altatix.notification.Work
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.Comparator
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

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
   * SupervisorJob keeps a failing job coroutine from cancelling the scope or its siblings; close
   * cancels the whole scope at once.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  /**
   * One ScriptCheck serves script validation, the per-kind action lists, need validation and the
   * surface lookup in run.
   */
  private val scripts = ScriptCheck(surfaces)
  /**
   * associateBy keeps only the last exporter for each format. For example, two exporters both
   * declaring "html" give a map of size 1 from a list of 2, which the init check rejects.
   */
  private val exporters = exporters.associateBy { it.format }

  /**
   * The book holds jobs from every workspace; list, library and demo filter them by workspace
   * string.
   */
  private val state = JobBook()
  /**
   * Inside the JobSlot lambda, this is the manager, so slotCancelled can update the job whose work
   * ended, knowing whether it was cancelled.
   */
  private val slot = JobSlot { id, cancelled -> slotCancelled(this, id, cancelled) }

  /**
   * Callers see the book's list read-only, ordered by createdAt newest first because every update
   * re-sorts it.
   */
  override val jobs: StateFlow<List<DemoJobResponse>> = state.flow.asStateFlow()

  init {
    // Compares the registered map with the constructor list so that duplicate formats fail at
    // construction instead of silently shadowing each other.
    require(this.exporters.size == exporters.size) { "Two exporters share a format." }
  }

  /**
   * An empty list means the script is valid; record, look, capture, reword and edit all reject on
   * any entry.
   */
  override fun check(script: DemoScript): List<String> = scripts.problems(script)

  /** The actions each surface kind offers. */
  override fun actions(): Map<String, Map<String, StepShape>> =
      scripts.kinds.associateWith { requireNotNull(scripts.surface(it)).actions }

  /**
   * Validates in order: open workspace, script problems, needs, export names. Only then does it
   * claim the slot, so a rejected request never holds it. It returns at once with the job in
   * RECORDING, and run continues in the background.
   */
  override suspend fun record(request: DemoRecordRequest): DemoJobResponse {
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
    // Each need is probed concurrently by needs; any state other than READY counts as down and is
    // named in the 409.
    if (down.isNotEmpty()) {
      throw DemoException(409, "Start what this demo needs first: ${down.joinToString()}.")
    }
    // An empty exports list passes this check. run then exports nothing, and publish fails the job
    // with "Nothing was exported."
    val unknown = request.exports.filterNot { it in exporters }
    if (unknown.isNotEmpty()) {
      throw DemoException(
          400,
          "Unknown export ${unknown.joinToString()}; use ${exporters.keys.joinToString()}.",
      )
    }

    // One recording at a time.
    val busy = "A demo is already being recorded. Wait for it, or cancel it."
    // compareAndSet lets exactly one caller flip busy from false to true; a concurrent record,
    // capture or export sees true and gets a 409.
    if (!slot.busy.compareAndSet(false, true)) throw DemoException(409, busy)
    // From here until slot.start registers the worker, any failure must hand busy back, or the
    // slot would stay claimed with nothing running.
    try {
      val id = UUID.randomUUID().toString()
      // Directory creation and the script write block on the file system, so they run on the IO
      // pool; runInterruptible lets a cancelled caller interrupt them.
      val directory = runInterruptible(Dispatchers.IO) {
        val dir = RecordingFiles.newDirectory(home(root), root, id)
        Files.writeString(dir.resolve(SCRIPT), Json.write(script))
        dir
      }
      // The job's createdAt is this wall-clock millisecond, and the book's newest-first order
      // sorts on it.
      val now = System.currentTimeMillis()
      // The job starts as RECORDING with phase "Starting"; run and publish move it on to
      // EXPORTING, then SUCCEEDED, FAILED or CANCELLED.
      val job = DemoJobResponse(
          id = id,
          title = script.title,
          surface = script.surface,
          workspace = root.toString(),
          status = RECORDING,
          phase = "Starting",
          createdAt = now,
          script = script,
      )
      // The job has to be in the book before the worker starts, because set only changes entries
      // that already exist; updates to a missing id are dropped.
      state.update { recordJobUpdate(id, job, it) }
      // The worker is created lazily, so it cannot run before slot.start has it under this id.
      slot.start(
          id,
          scope.launch(start = CoroutineStart.LAZY) {
            // distinct makes a repeated format export once; for example ["html", "html"] becomes
            // ["html"].
            run(id, root, directory, script, request.exports.distinct(), request.conversation)
          },
      )
      // The caller gets the RECORDING job immediately; progress is later seen through jobs, list
      // or demo.
      return job
    } catch (failure: Throwable) {
      // busy is reset only when no work is registered. Once slot.start has taken the worker, the
      // slot owns the claim.
      if (slot.running.isEmpty()) slot.busy.set(false)
      throw failure
    }
  }

    /**
     * Runs in the background worker: records the filled script on its surface, keeps the recording
     * on the job and exports the asked formats. Every outcome is mirrored to the job and to the
     * notifier's work item.
     */
    private suspend fun run(
        id: String, root: Path, directory: Path, script: DemoScript,
        formats: List<String>, conversation: String?,
    ) {
        // The notification links to demo.html only when html was asked for, because no other
        // export gets a predictable link.
        val work = notifier.begin(
            Work(
                kind = "demo",
                title = "Demo · ${script.title}",
                workspace = root.toString(),
                link = Link.demo(
                    id,
                    if ("html" in formats) "/api/demo/jobs/${id}/files/demo.html" else null,
                ),
                cancellable = true,
            ),
        )
        // The catches below decide the final job state. Cancellation is rethrown; any other
        // exception is absorbed, so the coroutine ends normally.
        try {
            // The filled script, not the request's, is both what the surface plays and what
            // publish builds the timeline from.
            val filled = TestData.fill(script)
            // requireNotNull cannot fail after check has passed the script's surface kind.
            val surface = requireNotNull(scripts.surface(script.surface))
            // Each phase the surface reports becomes the job's visible phase text.
            val session = SurfaceSession(directory, root, limits) { phase ->
                reportPhase(id, phase)
            }
            // A finished record returns a recording even when the capture failed; its status says
            // whether it succeeded.
            val recorded = surface.record(filled, session)
            // With a conversation, it is attached to the recording and the recording saved again.
            val recording = if (conversation == null) {
                // Without a conversation, the recording is used as the surface kept it.
                recorded
            } else {
                // The copy is saved again so the kept manifest carries the conversation too.
                recorded.copy(conversation = conversation).also { saved ->
                    RecordingFiles.save(directory, saved)
                }
            }
            set(id) { j -> j.withRecording(recording) }
            // A recording that did not succeed ends the job here without exporting anything;
            // withRecordingProblem picks CANCELLED or FAILED from the recording's own status.
            if (recording.status != DemoCaptureStatus.SUCCEEDED) {
                // Falls back to a generic text when the recording gives no problem.
                val problem = recording.problem ?: "The recording did not finish."
                set(id) { j -> j.withRecordingProblem(problem) }
                // The notification is failed with the same text the job shows.
                work.failed(problem)
                // Returning normally lets the slot end the work as not cancelled; slotCancelled
                // then leaves the already failed job alone.
                return
            }
            // Only a succeeded recording reaches export.
            publish(id, directory, recording, filled, formats, work)
        } catch (e: CancellationException) {
            set(id) { j -> j.cancelledResponse() }
            // The notice is closed as cancelled, matching the job's state.
            work.cancelled()
            // Rethrowing keeps structured cancellation intact, so the worker finishes as
            // cancelled.
            throw e
        } catch (e: Exception) {
            // Only the exception's class name is shown, not its message; for example an
            // IOException gives "The demo could not finish (IOException)."
            val problem = "The demo could not finish (${e.javaClass.simpleName})."
            set(id) { j -> j.withFailure(problem) }
            // The notice is failed with the same text the job shows.
            work.failed(problem)
        }
    }

  // ── running, done later ───────────────────────────────────────────────────

  private suspend fun publish(
    id: String,
    directory: Path,
    recording: DemoRecording,
    script: DemoScript?,
    formats: List<String>,
    work: Running,
  ) {
    // The timeline is built once and shared by every exporter; script may be null for demos whose
    // script.json is missing or unreadable.
    val timeline = DemoTimeline.of(recording, script)
    // All exporters write into the one export folder that file and kept later read.
    val out = runInterruptible(Dispatchers.IO) { Files.createDirectories(directory.resolve(EXPORT)) }
    // Holds String? because a DemoException's message is nullable.
    val failures = mutableListOf<String?>()
    // Lists the asked formats that succeeded; it alone decides between SUCCEEDED and FAILED below.
    val exported = mutableListOf<String>()

    // Formats run one at a time in the asked order; a failure in one does not stop the rest.
    for (format in formats) {
      set(id) { it.copy(status = EXPORTING, phase = "Building the $format.", note = null) }
      // Each format is tried on its own, so one exporter's failure leaves the others to run.
      try {
        // Formats reaching here were either checked against the registered exporters or chosen by
        // formatsOf or captureRun.
        val files =
          requireNotNull(exporters[format])
            .export(timeline, directory, out)
        // One exporter can yield several files, and each file reports its own format, which may
        // differ from the asked one.
        val made =
          files.map {
            // Each made file becomes an export entry whose url points back at this job's file
            // endpoint.
            DemoExportResponse(
              format = it.format,
              name = it.path.fileName.toString(),
              bytes = Files.size(it.path),
              url = "/api/demo/jobs/$id/files/${it.path.fileName}",
            )
          }
        // These file-level formats feed the job's formats list.
        val formatsMade = made.map { f -> f.format }.toSet()
        // The asked format counts as exported once its exporter returns without throwing.
        exported += format
        set(id) {
          // Entries with the same file name are replaced rather than duplicated, so exporting html
          // twice leaves one demo.html entry with the new size.
          it.copy(
            exports = it.exports.filterNot { e -> made.any { m -> m.name == e.name } } + made,
            formats = (it.formats + formatsMade).distinct(),
          )
        }
      } catch (e: DemoException) {
        // A DemoException's own message is reported as it stands.
        failures += e.message
      } catch (e: CancellationException) {
        // Cancellation stops the loop and propagates to the caller's handlers.
        throw e
      } catch (e: Exception) {
        // A cancel that stops an exporter's tool surfaces here as an IOException; it is rethrown.
        currentCoroutineContext().ensureActive()
        // For example, format "mp4" failing with message "disk full" adds "MP4 export failed: disk
        // full".
        failures += "${format.uppercase()} export failed: ${e.message ?: e.javaClass.simpleName}"
      }
    }

    // No asked format succeeded. With nothing in failures, as when formats was empty, the job
    // shows "Nothing was exported."
    if (exported.isEmpty()) {
      // All failure texts are joined with spaces into the single error the job shows.
      val problem = failures.joinToString(" ").ifBlank { "Nothing was exported." }
      set(id) { it.copy(status = FAILED, error = problem, note = null) }
      // The notice is failed with the same text as the job.
      work.failed(problem)
    } else {
      set(id) {
        // At least one format succeeded, so the job is SUCCEEDED; any partial failures stay
        // visible as its note.
        it.copy(
          status = SUCCEEDED, phase = "Ready",
          note = failures.takeIf { f -> f.isNotEmpty() }?.joinToString(" "),
        )
      }
      // The scene count comes from the recording's checkpoints.
      work.done("${recording.checkpoints.size} scenes, exported as ${exported.joinToString()}.")
    }
  }

  // ── look ──────────────────────────────────────────────────────────────────

  override suspend fun look(origin: String, path: String?, steps: List<DemoStep>): DemoLookResponse {
    // Rejects bad origins with 400 before anything else runs.
    requireApp(origin)
    // path is optional; when given it must be an absolute path on the app.
    if (path != null && !path.startsWith("/")) {
      throw DemoException(400, "path is a path on the app that starts with /, not \"$path\".")
    }
    // Steps are validated by wrapping them in a throwaway one-scene script, so they obey the same
    // rules as a recorded scene; no steps skips the check.
    if (steps.isNotEmpty()) {
      val problems =
        check(
          DemoScript(
            title = "Look",
            origin = origin,
            scenes = listOf(DemoScene(id = "look", title = "Look", steps = steps)),
          )
        )
      // All problems are joined with spaces into one 400.
      if (problems.isNotEmpty()) throw DemoException(400, problems.joinToString(" "))
    }
    // Refuses with 409 while the slot is taken, instead of competing for the browser with running
    // work.
    if (slot.taken) {
      throw DemoException(
        409,
        "A demo is being captured or exported in this browser. Wait for it.",
      )
    }
    // ready brings the app up first and supplies the address it answers on.
    return capturer.look(ready(origin), path, steps)
  }

  // ── user ──────────────────────────────────────────────────────────

  override fun studioApp(): String? = capturer.shownApp()

  /**
   * Waits for a person to sign in on the app's page, then refreshes the kept session.
   */
  override suspend fun awaitSignIn(origin: String, timeoutMs: Long): DemoLookResponse {
    // The origin is validated before the app is started.
    requireApp(origin)
    // The app must answer before waiting; ready throws 409 otherwise.
    val address = ready(origin)
    // The capturer's wait decides the timeout outcome; a DemoException from it propagates to the
    // caller.
    val result = capturer.awaitSignIn(address, timeoutMs)
    // Keep the signed-in page going before handing the result back.
    keepSignIn(address)
    // The result is returned even if refreshing the kept session failed.
    return result
  }

  /**
   * Tries, in order, an already signed-in page, a saved account signing in by itself, and a person
   * signing in within timeoutMs. Only when both sign-ins fail does it answer FAILED, with both
   * reasons.
   */
  override suspend fun signIn(origin: String, timeoutMs: Long): DemoSignInResponse {
    // The origin is validated before the app is started.
    requireApp(origin)
    // A workspace is needed because saved accounts are loaded from it.
    val root = workspace() ?: throw DemoException(409, "Open a folder first.")
    // The app must answer before any sign-in attempt; ready throws 409 otherwise.
    val base = ready(origin)
    // A first look at the start page tells whether a password is being asked for.
    val open = capturer.look(base, null)
    // An already signed-in app is a quick no-op, not an error.
    if (!open.askingPassword) return DemoSignInResponse(SIGNED_IN, "already", open)

    // Holds the saved account's failure, so it can be reported after the person's attempt has
    // failed too.
    var cause: DemoException? = null

    // A saved test account signs in by itself. Loading it blocks, so it runs on the IO pool.
    runInterruptible(Dispatchers.IO) { accounts.load(root, base) }?.let { account ->
      try {
        // A failed bot sign-in is caught below, so the person fallback still runs.
        val signed = capturer.botSignIn(base, account)
        // The session is refreshed before answering, as on the other success paths.
        keepSignIn(base)
        // Returns from signIn itself out of the let block, skipping the person fallback.
        return DemoSignInResponse(SIGNED_IN, "bot", signed, account = account.email)
      } catch (e: DemoException) {
        // The failure is remembered and the code falls through to waiting for a person.
        cause = e
      }
    }

    // With no saved account, or one that did not sign in, wait for a person to do it.
    val waited = try {
      // Reached with no saved account, or after the saved one failed.
      val signed = capturer.awaitSignIn(base, timeoutMs)
      // The session is refreshed before answering, as on the other success paths.
      keepSignIn(base)
      // This return leaves signIn; only a failed wait reaches the code below.
      return DemoSignInResponse(SIGNED_IN, "person", signed)
    } catch (e: DemoException) {
      // The wait's failure becomes a value, so both reasons can be combined.
      e
    }

    // A last look gives the caller a view of the page; if it fails the answer has no look.
    // ensureActive rethrows only when this coroutine itself was cancelled.
    val look = runCatching { capturer.look(base, null) }
        .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
        .getOrNull()
    // The bot failure's message, if any, comes first, then the wait's, joined by a space.
    val reason = listOfNotNull(cause?.message, waited.message).joinToString(" ")
    // FAILED carries the combined reason and the last look, which may be null.
    return DemoSignInResponse(FAILED, look = look, reason = reason)
  }

  // Refresh the saved session after a sign-in; a failure here does not fail the sign-in.
  private suspend fun keepSignIn(origin: String) {
    // Without an open workspace there is nowhere to keep a session, so it quietly does nothing.
    val root = workspace() ?: return
    // Any failure is swallowed unless this coroutine was cancelled, in which case ensureActive
    // rethrows.
    runCatching { accounts.keepSession(root, origin) }
        .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
  }

  // Bring the app up, check that it answers, and return the address to use.
  private suspend fun ready(origin: String): String {
    // startApp probes the origin first and only launches something when nothing answers.
    val app = startApp(origin)
    // Anything short of READY is a 409, using the launcher's own problem when it gives one.
    if (app.state != READY) {
      throw DemoException(409, app.problem ?: "Nothing answers at $origin.")
    }
    // The launched app may answer at a different URL than the one asked for; the origin is the
    // fallback.
    return app.url ?: origin
  }

  /**
   * Captures the request's scenes, skipping those the reopened demo already has, and answers
   * once the capture work ends or is cancelled.
   */
  override suspend fun capture(request: DemoCaptureRequest): DemoCaptureResponse {
    // A workspace is needed because the capture is saved under it.
    val root = workspace() ?: throw DemoException(409, "Open a folder first.")
    // Rejects a bad origin before anything is opened.
    requireApp(request.origin)
    // opened rejects a malformed or unknown id with 404, and a demo whose work is still running
    // with 409.
    val kept = request.demo?.let { opened(it, root) }

    // With no reopened demo, nothing counts as already captured.
    val finished = kept?.recording?.checkpoints.orEmpty()
    val already = finished.map { it.id }.toSet()
    // For example, requested scenes [a, b, c] on a demo that already captured a give skipped [a]
    // and pending [b, c].
    val skipped = request.scenes.map { it.id }.filter { it in already }
    // Only pending scenes are driven; kept scenes keep their earlier checkpoints.
    val pending = request.scenes.filter { it.id !in already }

    // An empty title or summary falls back to the earlier script's; scenes already captured
    // keep their earlier form.
    val script = DemoScript(
      title = request.title.trim().ifEmpty { kept?.script?.title.orEmpty() },
      surface = "web",
      origin = request.origin,
      summary = request.summary.trim().ifEmpty { kept?.script?.summary.orEmpty() },
      scenes = kept?.script?.scenes.orEmpty().filter { it.id in already } + pending,
    )
    // Setup only runs on a fresh take, so only then is it checked.
    val problems = check(script.copy(setup = if (kept == null) request.setup else emptyList())).toMutableList()
    // A start path is checked only for its leading slash, and the problem is added to the script's
    // list.
    request.start?.let {
      if (!it.startsWith("/")) problems += "start is a path on the app that starts with /, not \"$it\"."
    }
    // All problems are returned together as one 400 with one line each.
    if (problems.isNotEmpty()) {
      throw DemoException(400, "This demo cannot be captured yet:\n" + problems.joinToString("\n") { "- $it" })
    }

    // Every scene is already captured: nothing to record, so the kept job is returned as it is.
    if (pending.isEmpty()) {
      // pending is empty here because every requested scene already has a checkpoint, so nothing
      // is captured and the slot is never claimed.
      return DemoCaptureResponse(requireNotNull(kept).job, skipped)
    }

    // The origin the app answers once ready is the one the capture records.
    val url = ready(request.origin)
    // A reopened demo keeps its id, so the capture extends the same directory, recording and job.
    val id = kept?.id ?: UUID.randomUUID().toString()
    // The block prepares the directory, recording, job and lazy worker under the slot's claim; the
    // returned work is awaited below for the capture's outcome.
    val work = slot.claim(BUSY) {
      // Keeping the earlier createdAt keeps a reopened demo in its place in the newest-first
      // order.
      val started = kept?.job?.createdAt ?: System.currentTimeMillis()
      // A fresh take gets a new directory; a reopened demo reuses its own.
      val dir = kept?.dir ?: runInterruptible(Dispatchers.IO) {
        RecordingFiles.newDirectory(home(root), root, id)
      }
      // The script is rewritten on every capture, because its scene list now includes the pending
      // scenes.
      runInterruptible(Dispatchers.IO) {
        Files.writeString(dir.resolve(SCRIPT), Json.write(script))
      }
      // A fresh recording is saved at once as FAILED and unfinished. If the capture dies midway,
      // kept later reads a manifest that shows the demo as not finished.
      val recording = kept?.recording ?: DemoRecording(
        id = id,
        title = script.title,
        workspace = root.toString(),
        origin = url,
        startedAt = started,
        endedAt = started,
        status = DemoCaptureStatus.FAILED,
        checkpoints = emptyList(),
        problem = NOT_FINISHED,
        surface = "web",
        conversation = request.conversation,
      ).also { RecordingFiles.save(dir, it) }
      // The job starts as RECORDING; a reopened demo keeps its earlier exports listed until
      // publish replaces them.
      val job = DemoJobResponse(
        id = id,
        title = script.title,
        surface = "web",
        workspace = root.toString(),
        status = RECORDING,
        phase = "Opening the app",
        createdAt = started,
        recording = recording,
        exports = kept?.job?.exports.orEmpty(),
        script = script,
      )
      // The job is put into the book before the worker exists, so every set from captureRun finds
      // it.
      state.update { it + (id to job) }

      // The start path and setup steps run only on a fresh take; a reopened demo resumes with
      // neither.
      val takeStart = if (kept == null) request.start else null
      val takeSetup = if (kept == null) request.setup else emptyList()
      // Lazy async, so the worker returns its scene failure, or null, once slot.start runs it.
      slot.start(
        id = id,
        work = scope.async(start = CoroutineStart.LAZY) {
          captureRun(id, root, dir, script, url, takeStart, takeSetup, recording, pending)
        },
      )
    }
    // Holds null when every scene was captured, otherwise the failure that stopped the capture.
    val stoppedBy = try {
      work.await()
    } catch (e: CancellationException) {
      // A cancelled capture still answers; a cancellation of the call's own coroutine propagates.
      if (!currentCoroutineContext().isActive) { work.cancel(); throw e }
      // An empty scene and step -1 mark a stop that belongs to no scene.
      DemoSceneFailure(scene = "", step = -1, problem = "The capture was cancelled.")
    }
    // The answer carries the job as the book holds it after the capture.
    val answer = state.value[id] ?: throw DemoException(404, "There is no demo $id.")
    // skipped lists the requested scenes left untouched because they were already captured.
    return DemoCaptureResponse(answer, skipped, stoppedBy)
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
        start: String?,
        setup: List<DemoStep>,
        before: DemoRecording,
        fresh: List<DemoScene>,
    ): DemoSceneFailure? {
        // Opens a notification for this capture; its link always points at demo.html, since this
        // path only exports html.
        val work = notifier.begin(
            Work(
                kind = "demo",
                title = "Demo · ${script.title}",
                workspace = root.toString(),
                link = Link.demo(id, "/api/demo/jobs/$id/files/demo.html"),
            ),
        )
        // Kept checkpoints whose scene is no longer in the script are dropped, so the recording
        // and script keep the same scene set.
        val checkpoints = before.checkpoints
            .filter { reused -> script.scenes.any { it.id == reused.id } }
            .toMutableList()
        // Monotonic start of the take; each scene's offset on the timeline is measured from it.
        val started = System.nanoTime()
        // Every way out of the capture saves the checkpoints gathered so far before the job is
        // settled.
        try {
            // refusal is the scene failure that ended the session early, or null when the session
            // finished.
            val refusal = try {
                // Opens one capture session on the app at the optional start path; the block's
                // receiver is the CaptureSession that scenes are played in.
                capturer.session(origin, start) {
                    // Setup steps run first, in the same session, before any scene is played.
                    steps(SETUP, setup)
                    // Scenes run in request order; after each one, update saves the recording with
                    // every checkpoint so far and advances the phase.
                    fresh.forEachIndexed { index, scene ->
                        checkpoints += captureScene(
                            target = this,
                            demoId = id,
                            directory = directory,
                            scene = scene,
                            fps = 30,
                            startedSeconds = (System.nanoTime() - started) / 1e9,
                            order = checkpoints.size,
                        )
                        // For example, after the second of three fresh scenes the phase reads
                        // "captured 2 of 3 scenes".
                        update(id, before, directory, script, origin, checkpoints, checkpoints.size, "captured ${index + 1} of ${fresh.size} scenes")
                    }
                }
                // The session finished without a refusal.
                null
            } catch (refusal: SceneFailed) {
                // A SceneFailed already names its scene and step. A DemoException from the session
                // is pinned on the next fresh scene instead; for example, a fresh take of three
                // scenes that fails after two checkpoints gets fresh[2], and an index past the end
                // gives the empty scene.
                refusal.failure
            } catch (error: DemoException) {
                // Report a refused session as a failure of the scene that was due next.
                DemoSceneFailure(
                    scene = fresh.getOrNull(checkpoints.size - (script.scenes.size - fresh.size))?.id ?: "",
                    step = -1,
                    problem = error.message,
                )
            }
            // A refusal fails the job, yet the checkpoints gathered before it are saved.
            if (refusal != null) {
                // Setup failures and the empty scene find no title and fall through to the cases
                // below.
                val title = script.scenes.firstOrNull { it.id == refusal.scene }?.title
                val problem = when {
                    // Steps count from 0, so a refusal at step 0 reads "Setup stopped at step 1".
                    refusal.scene == SETUP -> "Setup stopped at step ${refusal.step + 1}: ${refusal.problem}"
                    // A titled scene names itself in the message.
                    title != null -> "Scene \"$title\" could not be captured: ${refusal.problem}"
                    else -> refusal.problem
                }
                // The partial recording is marked FAILED with the same problem text the job shows.
                val recording = captureRunRecording(before, script, origin, checkpoints, DemoCaptureStatus.FAILED, problem)
                // Saves the partial recording and attaches it to the job.
                captureRunKeep(directory, this, id, recording)
                set(id) { response ->
                    response.copy(
                        status = DemoJobStatus.FAILED,
                        script = script,
                        recording = response.recording?.copy(checkpoints = checkpoints.toList()),
                        error = problem,
                        updatedAt = Instant.now().toString(),
                    )
                }
                // The notice is failed with the same text as the job.
                work.failed(problem)
                // The refusal goes back to capture as stoppedBy.
                return refusal
            }
            // Every scene was captured, so the recording is marked SUCCEEDED before export.
            val recording = captureRunRecording(before, script, origin, checkpoints, DemoCaptureStatus.SUCCEEDED, null)
            // Saves the succeeded recording and attaches it to the job.
            captureRunKeep(directory, this, id, recording)
            // A capture always exports html; publish then moves the job through EXPORTING to
            // SUCCEEDED or FAILED.
            publish(id, directory, recording, script, listOf("html"), work)
            // null tells capture that nothing stopped the take.
            return null
        } catch (cancelled: CancellationException) {
            // NonCancellable lets the save finish even though this coroutine is already cancelled;
            // without it the save's own suspension would be cancelled too.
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
            // The notice is closed as cancelled, matching the job.
            work.cancelled()
            // Rethrown so the worker ends as cancelled and capture's await sees the cancellation.
            throw cancelled
        } catch (error: Exception) {
            // Only the class name is shown; the error's message is not passed on.
            val problem = "The capture could not finish (${error.javaClass.simpleName})."
            // Saving is best effort here; if it fails, the job is still marked failed below.
            runCatching {
                val recording = captureRunRecording(before, script, origin, checkpoints, DemoCaptureStatus.FAILED, problem)
                captureRunKeep(directory, this, id, recording)
            }.onFailure {
                // A cancellation from the save is rethrown only when this coroutine itself was
                // cancelled.
                if (it is CancellationException) currentCoroutineContext().ensureActive()
            }
            set(id) { response ->
                response.copy(
                    status = DemoJobStatus.FAILED,
                    error = problem,
                    updatedAt = Instant.now().toString(),
                )
            }
            // The notice is failed with the same text as the job.
            work.failed(problem)
            // Returning a failure, rather than throwing, lets capture still answer with the failed
            // job.
            return DemoSceneFailure(scene = "", step = -1, problem = problem)
        }
    }

  /**
   * Serves a job from the book when it belongs to the open workspace, otherwise searches the
   * library on disk.
   */
  override suspend fun demo(id: String): DemoJobResponse {
    // Without an open workspace no demo can be found.
    val open = workspace() ?: throw DemoException(409, "Open a folder first.")
    // Regex.matches needs the whole id to fit, so only lowercase UUID-shaped ids go any further.
    if (!ID.matches(id)) throw DemoException(404, "There is no demo $id.")
    // A live job from another workspace is ignored here and looked up on disk instead.
    state.value[id]?.takeIf { it.workspace == open.toString() }?.let { return it }
    // The library reads the current workspace's kept demos from disk.
    return library().firstOrNull { it.id == id } ?: throw DemoException(404, "There is no demo $id.")
  }

  /**
   * Rewords a demo's title, summary and scene titles and captions, saves the script and the
   * recording, and republishes the demo when it has recorded checkpoints.
   */
  override suspend fun reword(id: String, wording: DemoWording): DemoJobResponse {
    // A workspace is needed to open the demo.
    val open = workspace() ?: throw DemoException(409, "Open a folder first.")
    // opened rejects a demo whose capture or export is still running.
    val demo = opened(id, open)
    // A demo without a readable script.json has no scenes to reword.
    val script = demo.script ?: throw DemoException(409, "This demo kept no scenes to reword.")
    // When an id is repeated, the last wording for it wins.
    val notes = wording.scenes.associateBy { it.id }

    // Wording for a scene the script lacks is rejected with the list of real scene ids, before
    // anything is changed.
    val unknown = wording.scenes.map { it.id }.filter { asked -> script.scenes.none { it.id == asked } }
    if (unknown.isNotEmpty()) throw DemoException(
      400, "Demo $id has no scene ${unknown.joinToString()}; its scenes are " +
        script.scenes.joinToString { it.id } + "."
    )

    // A blank title keeps the old one, while a blank summary or caption clears it; for example a
    // summary of "  " trims to "" and replaces the old summary.
    val amended = script.copy(
      title = wording.title?.trim()?.takeIf { it.isNotEmpty() } ?: script.title,
      summary = wording.summary?.trim() ?: script.summary,
      scenes = script.scenes.map { scene ->
        val note = notes[scene.id] ?: return@map scene
        // A scene's title follows the same blank rule as the demo title; its caption follows the
        // summary rule.
        scene.copy(
          title = note.title?.trim()?.takeIf { it.isNotEmpty() } ?: scene.title,
          caption = note.caption?.trim() ?: scene.caption
        )
      }
    )
    // The amended script is checked before anything is written, so a rejected rewording leaves
    // disk and book unchanged.
    val broken = check(amended)
    if (broken.isNotEmpty()) throw DemoException(400, broken.joinToString(" "))

    // Maps each scene id to its new title, so checkpoint titles can follow.
    val amendedBy = amended.scenes.associate { it.id to it.title }
    // A conversation already on the recording is kept; the wording's conversation only fills an
    // empty one.
    val recording = demo.recording.copy(
      title = amended.title,
      checkpoints = demo.recording.checkpoints.map { it.copy(title = amendedBy[it.id] ?: it.title) },
      conversation = demo.recording.conversation ?: wording.conversation
    )

    // Script and recording are written before the book is updated.
    runInterruptible(Dispatchers.IO) {
      Files.writeString(demo.dir.resolve(SCRIPT), Json.write(amended))
    }
    // The recording manifest is saved with the new titles.
    RecordingFiles.save(demo.dir, recording)

    // The job reflects the new title, script and recording at once.
    val job = demo.job.copy(title = amended.title, script = amended, recording = recording)
    // Puts the reworded job into the book.
    state.update { it + (id to job) }

    // With no captured scene there is nothing to export, so the job is returned as it is;
    // otherwise every html plus registered format it had is rebuilt.
    return if (recording.checkpoints.isEmpty()) job
    else republish(demo.copy(job = job, recording = recording, script = amended), formatsOf(job))
  }

    /**
     * Retitles, recaptions or removes one scene, keeps the script and recording matched, and
     * republishes when checkpoints remain.
     */
    override suspend fun edit(id: String, scene: String, sceneEdit: DemoSceneEdit): DemoJobResponse {
        // A workspace is needed to open the demo.
        val root = workspace() ?: throw DemoException(409, "Open a folder first.")
        // opened rejects a demo whose capture or export is still running.
        val demo = opened(id, root)
        // A demo without a readable script has nothing to edit.
        val script = demo.script ?: throw DemoException(409, "This demo kept no scenes to edit.")
        // The scene must exist in the kept script.
        if (script.scenes.none { it.id == scene }) {
            throw DemoException(404, "Demo $id has no scene $scene.")
        }

        // Edit on the kept script, check the result, and only then write anything: a rejected edit reaches nothing.
        val scenes = if (sceneEdit.remove) {
            // Removing a scene drops it from the script; its checkpoint is dropped from the
            // recording below.
            script.scenes.filterNot { it.id == scene }
        } else {
            // Only the named scene changes; a blank title keeps the old one, while a blank caption
            // clears it.
            script.scenes.map { s ->
                if (s.id != scene) s else s.copy(
                    title = sceneEdit.title?.trim()?.takeIf(String::isNotEmpty) ?: s.title,
                    caption = sceneEdit.caption?.trim() ?: s.caption,
                )
            }
        }
        // Removing the only scene is refused, so a demo always keeps at least one scene.
        if (scenes.isEmpty()) {
            throw DemoException(409, "A demo keeps at least one scene; delete the demo instead.")
        }
        // Only the scene list changes; the demo's title and summary stay as they were.
        val changed = script.copy(scenes = scenes)
        // The edited script must still pass the checks before anything is written.
        val problems = check(changed)
        if (problems.isNotEmpty()) {
            throw DemoException(400, problems.joinToString(" "))
        }

        // Scene lines live on both records; keep them reading the same.
        val titles = scenes.associate { it.id to it.title }
        // Checkpoints of a removed scene are dropped and the rest take their scene's title;
        // getValue cannot fail because of the filter before it.
        val recording = demo.recording.copy(
            checkpoints = demo.recording.checkpoints
                .filter { it.id in titles }
                .map { it.copy(title = titles.getValue(it.id)) },
        )

        // The edited script replaces script.json.
        runInterruptible(Dispatchers.IO) {
            Files.writeString(demo.dir.resolve(SCRIPT), Json.write(changed))
        }
        // The recording manifest is saved with the matching checkpoints.
        RecordingFiles.save(demo.dir, recording)

        // The job reflects the edited script and recording at once.
        val job = demo.job.copy(title = changed.title, recording = recording, script = changed)
        // Puts the edited job into the book.
        state.update { it + (id to job) }

        // Nothing left to show: the job is returned without exporting.
        return if (recording.checkpoints.isEmpty()) {
            job
        } else {
            // Otherwise the demo is exported again in its earlier formats, html included.
            republish(demo.copy(job = job, script = changed, recording = recording), formatsOf(job))
        }
    }

    /**
     * Exports a kept demo again in the given formats in the background, returning the job as it
     * starts exporting.
     */
    override suspend fun export(id: String, formats: List<String>): DemoJobResponse {
        // A workspace is needed to open the demo.
        val root = workspace() ?: throw DemoException(409, "Open a folder first.")
        // Formats are checked before the demo is opened, so a bad request touches nothing.
        val unknown = formats.filterNot(exporters::containsKey)
        // An empty list is rejected as "not nothing", and unknown names are listed in the 400.
        if (formats.isEmpty() || unknown.isNotEmpty()) {
            throw DemoException(
                400,
                "Export as ${exporters.keys.joinToString()}, not ${unknown.joinToString().ifEmpty { "nothing" }}.",
            )
        }
        // opened rejects a malformed id, an unknown demo or one still at work.
        val demo = opened(id, root)
        // A recording with no checkpoints has no pictures to export.
        if (demo.recording.checkpoints.isEmpty()) {
            throw DemoException(409, "This demo has no captured scene to export.")
        }
        // Puts the kept job into the book under its id before republish changes its status.
        state.update { it + (id to demo.job) }
        // distinct keeps a repeated format from being exported twice.
        return republish(demo, formats.distinct())
    }

    /** Publishes a kept demo again in the background. */
    private fun republish(demo: Kept, formats: List<String>): DemoJobResponse {
        // The same compare-and-set claim as record, so republishing never runs beside other work.
        if (!slot.busy.compareAndSet(false, true))
            // Lost the race: another capture or export holds the slot.
            throw DemoException(409, BUSY)
        // Any failure before slot.start registers the worker hands busy back below.
        try {
            // Clears any earlier error so the job no longer shows a past failure while exporting.
            val job = demo.job.copy(status = EXPORTING, phase = "Exporting", error = null)
            // The book shows the job as exporting before the worker starts.
            state.update { it.markExporting(demo, job) }
            // Lazy, so the worker cannot run before slot.start has it under the demo's id.
            val worker =
                scope.launch(start = CoroutineStart.LAZY) {
                    // Every republish opens its own notice, linked to demo.html.
                    val work =
                        notifier.begin(
                            Work(
                                kind = "demo",
                                title = "Demo · ${job.title}",
                                workspace = job.workspace,
                                link = Link.demo(demo.id, "/api/demo/jobs/${demo.id}/files/demo.html"),
                            ),
                        )
                    // The catches below settle the job and the notice, then rethrow.
                    try {
                        // The script is filled the same way run fills it before publishing; a demo
                        // with no readable script exports from its recording alone.
                        publish(demo.id, demo.dir, demo.recording, demo.script?.let(TestData::fill), formats, work)
                    } catch (e: CancellationException) {
                        set(demo.id) {
                            // A cancelled export keeps the recording and scenes; only the export
                            // stops.
                            it.copy(
                                status = CANCELLED,
                                phase = "Cancelled",
                                error = "Cancelled; the scenes are kept.",
                            )
                        }
                        // The notice is closed as cancelled, matching the job.
                        work.cancelled()
                        // Rethrown so the worker ends as cancelled.
                        throw e
                    } catch (e: Exception) {
                        // The slot fails the job when the work ends; the notice is failed here.
                        work.failed("The demo could not finish (${e.javaClass.simpleName}).")
                        // Rethrown so the worker ends with the failure; slotCancelled then fails a
                        // job still shown as exporting as not finished.
                        throw e
                    }
                }
            // The slot takes over the claim from here, and its end handler settles the job.
            slot.start(demo.id, worker)
            // The caller gets the EXPORTING job at once; the export runs on.
            return job
        } catch (failure: Throwable) {
            // As in record: busy is reset only if no worker was registered.
            if (slot.running.isEmpty()) slot.busy.set(false)
            throw failure
        }
    }

    /**
     * Turns a browser-recorded flow into a kept demo with one checkpoint per picture, then exports
     * it as html in the background.
     */
    override suspend fun fromRecording(recorded: ChromeFlows.Recorded): DemoJobResponse {
        // A workspace is needed because the demo is kept under it.
        val root = workspace() ?: throw DemoException(409, "Open a folder first.")
        // The demo is built from the pictures the recorder took.
        val built = ChromeDemo.build(recorded.flow, recorded.shots)
        // A flow without pictures gives no frames and is refused before the slot is claimed.
        if (built.frames.isEmpty())
            throw DemoException(
                409,
                "This recording has no pictures to make a demo of. " +
                    "Record it again with the latest wtfcode recorder.",
            )

        // The slot is claimed while files are copied, so no other capture or export runs
        // meanwhile.
        if (!slot.busy.compareAndSet(false, true)) throw DemoException(409, BUSY)
        // Any failure before the hand-off to republish gives busy back below.
        try {
            // Each recording becomes a new demo with a fresh id.
            val id = UUID.randomUUID().toString()
            // The same millisecond marks the recording's start, end and the job's createdAt.
            val now = System.currentTimeMillis()
        val (dir, recording) =
            runInterruptible(Dispatchers.IO) {
                // The new demo's directory is created under the workspace's home.
                val dir = RecordingFiles.newDirectory(home(root), root, id)
                // Pictures go in the same checkpoints folder that captured demos use.
                val images = Files.createDirectories(dir.resolve(CHECKPOINTS))
                val checkpoints =
                    built.frames.map { frame ->
                        val kept = Files.copy(frame.picture, images.resolve("${frame.scene}.jpg"))
                        // ImageIO.read returns null when no reader handles the file, which becomes
                        // a 422 for the whole recording.
                        val source =
                            ImageIO.read(kept.toFile())
                                ?: throw DemoException(422, "A picture of this recording cannot be read.")
                        // Without a viewport, the height keeps the picture's own aspect.
                        val width = frame.viewport?.width ?: source.width
                        // For example, with no viewport and a 1600x900 picture, width is 1600 and
                        // height is 900*1600/1600 = 900; coerceAtLeast(1) keeps a zero width from
                        // dividing by zero.
                        val height = frame.viewport?.height ?: source.height * width / source.width.coerceAtLeast(1)
                        // first requires every frame's scene in the built script; a frame without
                        // one throws NoSuchElementException.
                        val scene = built.script.scenes.first { it.id == frame.scene }
                        // Pictures carry no timing, so both times are 0. deviceScaleFactor is
                        // picture width over logical width: an 800-wide viewport with a 1600-wide
                        // picture gives 2.0.
                        DemoCheckpoint(
                            id = frame.scene,
                            title = scene.title,
                            requestedAt = 0,
                            capturedAt = 0,
                            frame =
                                DemoFrame(
                                    width = width,
                                    height = height,
                                    deviceScaleFactor = source.width.toDouble() / width.coerceAtLeast(1),
                                    scrollX = 0.0,
                                    scrollY = 0.0,
                                    boxes = frame.focus?.let { mapOf("focus" to it) } ?: emptyMap(),
                                ),
                            image = RecordingFiles.asset(dir, kept),
                        )
                    }
                // The built script is kept so later edits and republishing can read it.
                Files.writeString(dir.resolve(SCRIPT), Json.write(built.script))
                // Pairs the directory with a recording marked SUCCEEDED, since every frame already
                // has its picture.
                dir to
                    DemoRecording(
                        id = id,
                        title = built.script.title,
                        workspace = root.toString(),
                        origin = built.script.origin.orEmpty(),
                        startedAt = now,
                        endedAt = now,
                        status = DemoCaptureStatus.SUCCEEDED,
                        checkpoints = checkpoints,
                        surface = "web",
                    )
            }
            // The manifest is saved before the job is built, so the demo can be read back from
            // disk.
            RecordingFiles.save(dir, recording)

            // The job is created already EXPORTING, because republish starts the html export next.
            val job =
                DemoJobResponse(
                    id = id,
                    title = built.script.title,
                    surface = "web",
                    workspace = root.toString(),
                    status = EXPORTING,
                    phase = "Exporting",
                    createdAt = now,
                    recording = recording,
                    script = built.script,
                )
            // Puts the new job into the book.
            state.update { it.markFromRecording(id, job) }
            // republish claims busy with its own compare-and-set, so the slot claimed above is
            // released first; otherwise republish would answer BUSY.
            slot.release()
            // The html export runs in the background and the EXPORTING job is returned.
            return republish(Kept(id, dir, job, built.script, recording), listOf("html"))
        } catch (failure: Throwable) {
            // busy is given back only if no worker was registered.
            if (slot.running.isEmpty()) slot.busy.set(false)
            throw failure
        }
    }

    /**
     * Returns a scene's checkpoint picture, read from the demo's manifest on disk.
     */
    override suspend fun frame(id: String, scene: String): Path {
        // A workspace is needed to find the demo's directory.
        val root = workspace() ?: throw DemoException(409, "Open a folder first.")
        // Only lowercase UUID-shaped ids are accepted as directory names.
        if (!id.matches(ID)) throw DemoException(404, "There is no demo $id.")
        return runInterruptible(Dispatchers.IO) {
            // The home is normalized before the id is resolved under it.
            val boundary = home(root).normalize()
            val dir = RecordingFiles.resolveExisting(boundary).resolve(id)
            // A directory without a manifest counts as no demo.
            if (!Files.isRegularFile(dir.resolve(RecordingFiles.MANIFEST))) throw DemoException(404, "There is no demo $id.")
            // The checkpoint's image path comes from the kept manifest.
            val recording = RecordingFiles.read(dir)
            // An unknown scene is a 404, not an error.
            val checkpoint =
                recording.checkpoints.firstOrNull { it.id == scene } ?: throw DemoException(404, "Demo $id has no picture of $scene.")
            // The picture must stay inside the demo's directory.
            val file = dir.resolve(checkpoint.image.path).normalize()
            // normalize folds any "..", so an image path such as "../../x.png" lands outside dir,
            // fails startsWith and gets the same 404 as a missing file.
            if (file.startsWith(dir) && Files.isRegularFile(file)) return@runInterruptible file
            // Any picture that is missing or outside the directory gets the same 404.
            throw DemoException(404, "Demo $id has no picture of $scene.")
        }
    }

    /**
     * A demo opened under the given workspace. A malformed id or a missing recording both read
     * as a missing demo.
     */
    private suspend fun opened(id: String, root: Path): Kept {
        // The same UUID-shape check as demo and frame, applied before the id reaches a path.
        if (!ID.matches(id)) {
            throw DemoException(404, "There is no demo $id.")
        }
        // A demo under capture or export is not opened, so no change can race the running work.
        if (slot.running(id)) {
            throw DemoException(
                409,
                "This demo is being captured or exported. Wait for it, or cancel it.",
            )
        }
        // Reading the demo's files blocks, so it runs on the IO pool.
        return runInterruptible(Dispatchers.IO) {
            // The demo lives under the home derived from the given workspace.
            val demos = home(root)
            // The normalized home is resolved before the id is joined to it.
            val dir = RecordingFiles.resolveExisting(demos.normalize()).resolve(id)
            // A directory without a manifest counts as no demo.
            if (!Files.isRegularFile(dir.resolve(RecordingFiles.MANIFEST))) {
                throw DemoException(404, "There is no demo $id.")
            }
            // The manifest gives the kept recording.
            val recording = RecordingFiles.read(dir)
            // The live job is preferred when it belongs to this workspace; otherwise the job is
            // rebuilt from disk by kept.
            val job = state.value[id]?.takeIf { it.workspace == root.toString() } ?: kept(dir, root)
            // script is null when script.json is missing or unreadable.
            Kept(id, dir, job, scriptOf(dir), recording)
        }
    }

    /** The HTML report is always offered; other formats of the job only where an exporter is registered. */
    private fun formatsOf(job: DemoJobResponse): List<String> =
        (listOf("html") + job.exports.map { it.format }.filter { exporters.containsKey(it) }).distinct()

    /**
     * A missing or unparsable script.json reads as null, never as a failure.
     */
    private fun scriptOf(dir: Path): DemoScript? {
        val path = dir.resolve(SCRIPT).takeIf { Files.isRegularFile(it) } ?: return null
        return runCatching {
            // Any parse failure is swallowed by runCatching and becomes null.
            Json.mapper.readValue(Files.readString(path), DemoScript::class.java)
        }.getOrNull()
    }

    /**
     * Only an existing entry is changed; an id missing from the book leaves it as it is.
     */
    internal fun set(id: String, change: (DemoJobResponse) -> DemoJobResponse) {
        // Every other job passes through unchanged.
        state.update { jobs -> jobs.mapValues { (key, job) -> if (key == id) change(job) else job } }
    }

    /**
     * Lists only jobs in memory for the open workspace; unlike library, it never reads disk.
     */
    override suspend fun list(): List<DemoJobResponse> {
        // Without an open workspace there is nothing to list.
        val path = workspace() ?: return emptyList()
        val root = path.toString()
        // A job matches when its workspace string equals the open folder's.
        return jobs.value.filter { it.workspace == root }
    }

    /**
     * Only jobs in the book can be cancelled; the answer is the job as the book holds it after
     * slot.cancel, or the earlier copy if it is gone.
     */
    override suspend fun cancel(id: String): DemoJobResponse {
        // Demos that exist only on disk get 404 here.
        val job = state.value[id] ?: throw DemoException(404, "There is no demo $id.")
        // The running work's own handlers mark the job cancelled.
        slot.cancel(id)
        // Falls back to the earlier copy when the entry is gone.
        return state.value[id] ?: job
    }

    override suspend fun file(
        id: String,
        name: String,
    ): Path {
        // A job in the live state is used first; otherwise the kept demos in the library are searched.
        val job =
            state.value[id] ?: library().firstOrNull { it.id == id }
                ?: throw DemoException(404, "There is no demo $id.")
        // Only a file listed among the job's exports is served, so other names in the export
        // folder stay unreachable.
        if (job.exports.none { it.name == name }) {
            throw DemoException(404, "Demo $id has no file $name.")
        }
        // The job's own workspace is used, which may differ from the folder open now.
        val root = Path.of(job.workspace)
        // Resolving the path blocks, so it runs on the IO pool.
        return runInterruptible(Dispatchers.IO) {
            // The home is derived from the job's workspace.
            val demos = home(root)
            // The export file is resolved under the demo's id inside the normalized home.
            RecordingFiles.resolveExisting(demos.normalize()).resolve(id).resolve(EXPORT).resolve(name)
        }
    }

    /**
     * Merges live jobs with demos kept on disk for the open workspace, newest first.
     */
    override suspend fun library(): List<DemoJobResponse> {
        // Without an open workspace the library is empty.
        val root = workspace() ?: return emptyList()
        // Live jobs for this workspace, keyed by id.
        val live = state.value.filterValues { it.workspace == root.toString() }
        // Listing and reading directories blocks, so it runs on the IO pool.
        val kept = runInterruptible(Dispatchers.IO) {
            // The home is normalized before its directories are listed.
            val demos = RecordingFiles.resolveExisting(home(root).normalize())
            // A home that does not exist yet means no kept demos.
            if (!Files.isDirectory(demos)) {
                return@runInterruptible emptyList<DemoJobResponse>()
            }
            // Only directories holding a manifest count, and ones already live are skipped so a
            // demo appears once; a demo that fails to read is left out.
            Files.list(demos).use { dirs -> dirs.filter { Files.isRegularFile(it.resolve(RecordingFiles.MANIFEST)) }.toList() }
                .filter { it.fileName.toString() !in live }
                .mapNotNull { dir -> runCatching { kept(dir, root) }.getOrNull() }
        }
        // Live and kept jobs are merged and sorted newest first.
        return (live.values + kept).sortedByDescending { it.createdAt }
    }

    /**
     * The job recorded in [dir], read out of what it kept on disk.
     *
     * An export whose file name isn't in [FORMATS] is left out, not failed.
     */
    private fun kept(dir: Path, root: Path): DemoJobResponse {
        // The directory name is the demo's id.
        val id = dir.fileName.toString()
        // The manifest gives the recording that the job is rebuilt from.
        val recording = RecordingFiles.read(dir)
        // The export folder may be missing, which means no exports.
        val bundles = dir.resolve(EXPORT)
        // Export files are listed in url order, which follows their file names.
        val exports = when {
            Files.isDirectory(bundles) -> Files.list(bundles).use { files ->
                files.filter { Files.isRegularFile(it) }.toList()
                    .mapNotNull { file ->
                        val format = FORMATS[file.fileName.toString()] ?: return@mapNotNull null

                        // Only recognised file names get an entry; its url points at the file
                        // endpoint.
                        DemoExportResponse(
                            format = format,
                            name = file.fileName.toString(),
                            bytes = Files.size(file),
                            url = "/api/demo/jobs/$id/files/${file.fileName}",
                        )
                    }
                    .sortedBy { it.url }
            }
            else -> emptyList()
        }
        // A demo counts as finished only with a succeeded recording and at least one export file;
        // a succeeded recording without exports reads as FAILED and "Not finished".
        val finished = recording.status == DemoCaptureStatus.SUCCEEDED && exports.isNotEmpty()

        // The job is rebuilt entirely from disk, with the workspace taken from the caller's root.
        return DemoJobResponse(
            id = id,
            title = recording.title,
            surface = recording.surface,
            workspace = root.toString(),
            status = when {
                // A finished demo is SUCCEEDED.
                finished -> SUCCEEDED
                // A cancelled recording is reported as CANCELLED; anything else unfinished as
                // FAILED.
                recording.status == DemoCaptureStatus.CANCELLED -> CANCELLED
                else -> FAILED
            },
            phase = if (finished) "Ready" else "Not finished",
            createdAt = recording.startedAt,
            error = recording.problem,
            recording = recording,
            exports = exports,
            script = scriptOf(dir),
            formats = exports.map { it.format }.distinct(),
        )
    }

    /**
     * Each need is probed in its own child coroutine, so a slow probe does not delay the others;
     * awaitAll keeps the answers in request order.
     */
    override suspend fun needs(needs: List<DemoNeed>): List<DemoNeedStatus> = coroutineScope {
        // One async child per need, all started before any is awaited.
        needs.map { need ->
            async {
                // A need is READY only when its probe answers, otherwise "not-running".
                DemoNeedStatus(
                    need.name,
                    if (Readiness.check(need.ready)) READY else "not-running",
                )
            }
        }.awaitAll()
    }

    /**
     * Validates the need, answers READY if its probe already succeeds, and otherwise asks the
     * starter to bring it up.
     */
    override suspend fun startNeed(need: DemoNeed): DemoNeedStatus {
        // An invalid need is a 400 before anything is started.
        scripts.needProblem(need)?.let { throw DemoException(400, it) }

        // A workspace is needed because needs are started in it.
        val root = workspace() ?: throw DemoException(409, "Open a folder first.")

        // Already up: nothing to start.
        if (Readiness.check(need.ready)) return DemoNeedStatus(need.name, READY)

        // The starter gets the same probe, so it can tell when the need has come up.
        val run = starter.start(need, root) { Readiness.check(need.ready) }

        // The run id and problem are passed on so the caller can follow or explain the attempt.
        return DemoNeedStatus(
            need.name,
            if (run.ready) READY else FAILED,
            run.runId,
            run.problem,
        )
    }

    /**
     * Only probes the origin; unlike startApp it never launches anything.
     */
    override suspend fun app(origin: String): DemoAppStatus {
        // A bad origin is a 400 before any probe.
        requireApp(origin)
        return when {
            // An answering origin is READY with itself as the URL; anything else is DOWN.
            Readiness.check(origin) -> DemoAppStatus(origin, READY, url = origin)
            else -> DemoAppStatus(origin, DOWN)
        }
    }

    /**
     * Probes the origin first, and only when nothing answers asks the launcher, with the given
     * runner or by default, to start the app.
     */
    override suspend fun startApp(origin: String, runner: String?): DemoAppStatus {
        // A bad address fails the same whether the app is up or not.
        requireApp(origin)

        // A workspace is needed because the app is launched from it.
        val root = workspace() ?: throw DemoException(409, "Open a folder first.")

        // Already up. Never start a second copy beside a server that answers.
        if (Readiness.check(origin)) return DemoAppStatus(origin, READY, url = origin)

        // The launcher gets a no-op callback; a blank runner counts as none.
        val app = try {
            // A blank runner uses the launcher's own choice.
            if (runner.isNullOrBlank()) {
                // Default launch for this origin in the workspace.
                launcher.start(origin, root) { }
            } else {
                // Launch with the runner the caller named.
                launcher.startWith(runner, origin, root) { }
            }
        } catch (e: AppNotStarted) {
            // AppNotStarted becomes a FAILED status with its message rather than an error; a null
            // app gets the hint below.
            return DemoAppStatus(origin, FAILED, problem = e.message)
        } ?: return DemoAppStatus(
            origin,
            FAILED,
            problem = "Nothing answers at $origin, and nothing here could be started for it. " +
                "Start the app from the Run panel, or change the address.",
        )

        // The launched app's URL is returned, since it may differ from the origin asked for.
        return DemoAppStatus(origin, READY, url = app.url)
    }

    /**
     * Readiness's own problem is checked first; only then the scheme, so "localhost:3000" is
     * rejected for not starting with http.
     */
    private fun requireApp(origin: String) {
        // Readiness's own problem with the address takes precedence.
        val problem = Readiness.problem(origin)
            ?: if (!origin.startsWith("http")) "\"$origin\" must start with http:// or https://." else null
        // Any problem becomes a 400.
        problem?.let { throw DemoException(400, it) }
    }

    /**
     * Deletes a kept demo's whole directory and removes its job from the book.
     */
    override suspend fun delete(id: String) {
        // Only UUID-shaped ids reach the file system.
        if (!ID.matches(id)) throw DemoException(404, "There is no demo $id.")
        // A demo under capture or export is not deleted.
        if (slot.running(id)) throw DemoException(409, "This demo is still being recorded. Cancel it first.")

        // A workspace is needed to find the demo's directory.
        val root = workspace() ?: throw DemoException(409, "Open a folder first.")

        // Walking and deleting files blocks, so it runs on the IO pool.
        runInterruptible(Dispatchers.IO) {
            // The id is resolved inside the normalized home.
            val dir = RecordingFiles.resolveExisting(home(root).normalize()).resolve(id)
            // A missing directory is a 404.
            if (!Files.isDirectory(dir)) throw DemoException(404, "There is no demo $id.")

            // Deepest paths first, so each folder is empty by the time it is deleted.
            Files.walk(dir).use { paths ->
                paths.sorted(Comparator.reverseOrder()).forEach(Files::delete)
            }
        }

        // The book entry goes only after every file is deleted; a failed delete leaves it in
        // place.
        state.update { it - id }
    }

    /**
     * Cancels every running worker; their cancellation handlers settle their jobs.
     */
    override fun close() {
        scope.cancel()
    }

    /**
     * A demo read from disk: its directory, the job shown for it, its script if readable, and its
     * recording.
     */
    private data class Kept(val id: String, val dir: Path, val job: DemoJobResponse, val script: DemoScript?, val recording: DemoRecording)

    // Saves the recording into the directory, then attaches it to the job.
    private suspend fun captureRunKeep(directory: Path, manager: DefaultDemoManager, id: String, recording: DemoRecording) {
        /**
         * The recording is saved to disk first, then attached to the job.
         */
        RecordingFiles.save(directory, recording)
        /**
         * set leaves the book unchanged if the job has been removed.
         */
        manager.set(id) { it.copy(recording = recording) }
    }

    /**
     * Holds all jobs as one list in a state flow; reads and writes go through a map keyed by id.
     */
    private class JobBook internal constructor() {
        /**
         * Ordered newest first by createdAt, because update re-sorts it on every change.
         */
        val flow = MutableStateFlow<List<DemoJobResponse>>(emptyList())

        /**
         * A fresh map is built on every read; if two entries shared an id, the later one would
         * win.
         */
        val value: Map<String, DemoJobResponse>
            get() = flow.value.associateBy(DemoJobResponse::id)

        /**
         * MutableStateFlow.update retries on a concurrent write, so change may run more than once
         * and must not have side effects of its own.
         */
        fun update(change: (Map<String, DemoJobResponse>) -> Map<String, DemoJobResponse>) {
            // Converts the list to a map, applies the change, then sorts newest first.
            flow.update { list ->
                change(list.associateBy(DemoJobResponse::id)).values.sortedByDescending(DemoJobResponse::createdAt)
            }
        }
    }

  /** Shows a job's progress text. */
  private fun reportPhase(id: String, phase: String) = set(id) { it.copy(phase = phase) }

  /**
   * Plays one scene in the session and keeps its picture as checkpoints/<scene>.png. The request
   * time sits on the timeline's frame grid; the capture time is when the picture was taken.
   */
  private suspend fun captureScene(
      target: CaptureSession,
      demoId: String,
      directory: Path,
      scene: DemoScene,
      fps: Int,
      startedSeconds: Double,
      order: Int,
  ): DemoCheckpoint {
    // Monotonic time when the scene started, used for the capture offset.
    val began = System.nanoTime()
    // Snaps the start to the frame grid: 1.234 s at 30 fps is 37 frames, and 37*1000/30 gives 1233
    // ms.
    val requestedAt = (startedSeconds * fps).toLong() * 1000 / fps
    // The picture is named after the scene id, so recapturing a scene overwrites its earlier
    // picture.
    val image = directory.resolve(CHECKPOINTS).resolve("${scene.id}.png")
    // A scene that yields no frame fails as a SceneFailed with step -1, which ends the session.
    val frame = target.scene(scene, image)
        ?: throw SceneFailed(DemoSceneFailure(scene.id, -1, "No picture of the scene was taken."))
    // The budget check and asset creation block on the file system, so they run on the IO pool.
    val asset = runInterruptible(Dispatchers.IO) {
      // Abort once the pictures outgrow the byte budget.
      RecordingFiles.requireWithinBudget(directory, limits.bytes)
      // Makes the picture an asset of the demo's directory.
      RecordingFiles.asset(directory, image)
    }
    // capturedAt is the grid start plus the milliseconds this scene took.
    return DemoCheckpoint(scene.id, scene.title, requestedAt, requestedAt + captureRunElapsed(began), frame, asset)
  }

  /** Saves the recording with the first [captured] checkpoints and shows [phase]. */
  private suspend fun update(
      id: String,
      before: DemoRecording,
      directory: Path,
      script: DemoScript,
      origin: String,
      checkpoints: List<DemoCheckpoint>,
      captured: Int,
      phase: String,
  ) {
    // Mid-capture saves are marked FAILED and "Not finished." so a recording left behind by a
    // crash never reads as complete.
    val recording = captureRunRecording(
        before, script, origin, checkpoints.take(captured), DemoCaptureStatus.FAILED, NOT_FINISHED,
    )
    // Saves and attaches the interim recording.
    captureRunKeep(directory, this, id, recording)
    // The phase then reports the progress text.
    reportPhase(id, phase)
  }

  /**
   * The status strings below are the values jobs carry and answers report.
   */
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
     * Lowercase UUID shape; UUID.randomUUID().toString() gives lowercase hex, so every id made
     * here matches.
     */
    private val ID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

    // Export file names, each with the format it comes from.
    internal val FORMATS: LinkedHashMap<String, String> = linkedMapOf(
        "demo.html" to "html",
        "demo.mp4" to "mp4",
        "demo.srt" to "srt",
        "poster.png" to "poster",
    )
    /**
     * Name of the folder, inside each demo's directory, where exports are written.
     */
    private const val EXPORT = "export"

        /**
         * Copies the starting recording with a new end time, status and checkpoints; toList
         * snapshots the mutable list, so later scenes do not change a recording already saved.
         */
        private fun captureRunRecording(
            before: DemoRecording,
            script: DemoScript,
            origin: String,
            checkpoints: List<DemoCheckpoint>,
            status: DemoCaptureStatus,
            problem: String?,
        ) = before.copy(
            title = script.title,
            origin = origin,
            endedAt = System.currentTimeMillis(),
            status = status,
            checkpoints = checkpoints.toList(),
            problem = problem,
        )

        /**
         * Whole milliseconds since clock, a System.nanoTime reading.
         */
        private fun captureRunElapsed(clock: Long): Long = (System.nanoTime() - clock) / 1000000
    /**
     * Ends a job whose work stopped while it was still recording or exporting: cancelled, or
     * failed as not finished. Runs in the slot's completion handler, so it never throws.
     */
    private fun slotCancelled(manager: DefaultDemoManager, id: String, cancelled: Boolean) {
      // Any failure is swallowed, so the completion handler never throws.
      runCatching {
        // Only this job's entry is touched.
        manager.set(id) { job ->
          when {
            // Jobs already settled by their own handlers are left as they are.
            job.status != RECORDING && job.status != EXPORTING -> job
            // Work cancelled while still running ends CANCELLED as not finished; any other
            // unsettled end becomes FAILED with the same text.
            cancelled -> job.cancelledResponse()
            else -> job.withFailure(NOT_FINISHED)
          }
        }
      }
    }

    /**
     * Adds or replaces the job under id.
     */
    private fun recordJobUpdate(id: String, job: DemoJobResponse, jobs: Map<String, DemoJobResponse>) =
        jobs + (id to job)

    /**
     * Adds or replaces the exporting job under the demo's id.
     */
    private fun Map<String, DemoJobResponse>.markExporting(demo: Kept, job: DemoJobResponse) =
        this + (demo.id to job)

    /**
     * Adds or replaces the job built from a browser recording.
     */
    private fun Map<String, DemoJobResponse>.markFromRecording(id: String, job: DemoJobResponse) =
        this + (id to job)

    /**
     * Attaches the recording without changing status.
     */
    private fun DemoJobResponse.withRecording(recording: DemoRecording) = copy(recording = recording)

    /** A recording that did not succeed fails the job, or cancels it when it was cancelled. */
    private fun DemoJobResponse.withRecordingProblem(problem: String) = copy(
        status = if (recording?.status == DemoCaptureStatus.CANCELLED) CANCELLED else FAILED,
        error = problem,
    )

    /**
     * Marks the job FAILED with the given text.
     */
    private fun DemoJobResponse.withFailure(problem: String) = copy(status = FAILED, error = problem)

    /**
     * Marks the job CANCELLED, with "Not finished." as its error.
     */
    private fun DemoJobResponse.cancelledResponse() = copy(status = CANCELLED, error = NOT_FINISHED)
  }
}
