package com.altatix.demo.video

import com.altatix.client.request.ChromeStep
import com.altatix.client.request.DemoStep
import com.altatix.client.response.StepCall
import com.altatix.client.response.VideoDemoResponse
import com.altatix.demo.DemoException
import com.altatix.demo.chrome.ChromeFlows
import com.altatix.demo.video.script.RecordedLine
import com.altatix.speech.Speech
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VideoDemos(
  private val workspace: () -> Path?,
  private val recordings: ChromeFlows,
) : AutoCloseable {

  private val work = ConcurrentHashMap<String, WorkState>()
  private val speaking = ConcurrentHashMap<String, AtomicBoolean>()
  private val reading = ConcurrentHashMap<String, String>()
  private val unspoken = ConcurrentHashMap<String, String>()

  // Serialises the lookups that take a snapshot of the busy state.
  private val looks = Mutex()
  // Numbers each busy snapshot.
  private val revs = AtomicLong()
  private val demos: StateFlow<List<VideoDemoResponse>>

  /**
   * Every lookup copies the busy maps under one lock and numbers the copy, so a response is built
   * from a single consistent view even while work changes.
   */
  private suspend fun <T> looking(answer: suspend (Busy) -> T): T = looks.withLock {
    val busy = Busy(revs.incrementAndGet(), HashMap(work), HashSet(speaking.keys),
      HashMap(reading), HashMap(unspoken))
    answer(busy)
  }

  private suspend fun response(root: Path, file: DemoFile, busy: Busy): VideoDemoResponse {
    // A recording that cannot be loaded, or has no video, is treated as absent;
    // failures to load it or its stills are swallowed.
    val recorded = file.recording?.let { runCatching { recordings.recorded(it) }.getOrNull() }
      ?.takeIf { it.video != null }
    val stills = recorded?.let { runCatching { recordings.stills(it.id, true) }.getOrNull() }
      ?: emptyList()
    val sounds = readings(file)
    val base = "/api/video-demos/${file.id}/page"
    val durs = sounds.mapValues { it.value.durationMs }
    val shaped = DemoShape.of(file, recorded?.flow, stills, durs) { audioUrl(base, sounds, it) }
    val running = busy.work[file.id]
    val read = busy.speaking.contains(file.id)
    // The response is built on the IO pool, where it may block.
    return runInterruptible(Dispatchers.IO) {
      VideoDemoResponse(
        file = file,
        take = recorded?.take,
        exports = shaped.exports,
        callout = shaped.callout,
        pageUrl = base,
        running = running?.running == true,
        phase = running?.phase,
        speaking = read,
        reading = busy.reading[file.id],
        unspoken = busy.unspoken[file.id],
      )
    }
  }

  private fun root(): Path = workspace() ?: throw DemoException(409, "Open a folder in wtfcode first.")

  private fun takeFile(recorded: ChromeFlows.Recorded, recording: String, now: DemoFile) =
    now.copy(
      origin = recorded.flow.origin, updatedAt = System.currentTimeMillis(), recording = recording,
    )

  private fun editResult(changed: DemoFile, now: DemoFile) = changed

  private fun doingUpdate(asking: String, phase: String?, now: WorkState): WorkState =
    if (!now.running || now.state != asking) now else now.copy(phase = phase)

  // Work that is still running is kept; otherwise the new work takes its place.
  private fun beginUpdate(now: WorkState, asking: String, it: WorkState?): WorkState =
    if (it?.running == true) it else now

  private fun audioUrl(base: String, sounds: Map<String, Speech>, scene: String): String {
    // The first 12 characters of the audio file name change with the file, so a new recording gets
    // a new URL, e.g. ".../page/audio/intro.wav?v=" plus those characters.
    val revision = sounds[scene]?.file?.fileName?.toString()?.take(12) ?: ""
    return "$base/audio/$scene.wav?v=$revision"
  }

  private fun fittedStep(step: ChromeStep): DemoStep =
    DemoStep(step.action, step.target, step.value.takeUnless { step.secret })

  private fun fittedLine(fitted: List<List<StepCall>>, flow: List<ChromeStep>, line: Int): RecordedLine {
    // The line must be a valid index into the flow; the fitted calls may be shorter.
    val step = flow[line]
    // Appends the calls recorded for this step, if any.
    val doing = fitted.getOrElse(line) { emptyList() }.joinToString("; ") { it.line }
    // A draft "click Save" with calls a and b reads "click Save (called a; b)".
    return RecordedLine(line, StepText.draft(step).orEmpty() + if (doing.isEmpty()) "" else " (called $doing)",
      step.pageTitle)
  }
}
