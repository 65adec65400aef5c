package com.altatix.demo

import com.altatix.client.Json
import com.altatix.client.request.DemoWording
import com.altatix.client.response.DemoJobResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class DefaultDemoManager(
  /** The open folder, or null when nothing is open. */
  private val workspace: () -> Path?,
  state: JobBook = JobBook()
) : DemoManager {
  companion object {
    /** A demo id is a lowercase UUID. */
    private val ID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
  }

  private val state = state

  override suspend fun demo(id: String): DemoJobResponse {
    val open = workspace() ?: throw DemoException(409, "Open a folder first.")
    if (!ID.matches(id)) throw DemoException(404, "There is no demo $id.")
    // A cached job counts only if it belongs to the open folder; otherwise the demo is looked up
    // in the library.
    state.value[id]?.takeIf { it.workspace == open.toString() }?.let { return it }
    return library().firstOrNull { it.id == id } ?: throw DemoException(404, "There is no demo $id.")
  }

  /**
   * Rewords a demo's title, summary and scene titles and captions, saves the script and the
   * recording, and republishes the demo when it has recorded checkpoints.
   */
  override suspend fun reword(id: String, wording: DemoWording): DemoJobResponse {
    val open = workspace() ?: throw DemoException(409, "Open a folder first.")
    val demo = opened(id, open)
    val script = demo.script ?: throw DemoException(409, "This demo kept no scenes to reword.")
    val notes = wording.scenes.associateBy { it.id }

    // Every unknown scene id is reported at once, before anything is written.
    val unknown = wording.scenes.map { it.id }.filter { asked -> script.scenes.none { it.id == asked } }
    if (unknown.isNotEmpty()) throw DemoException(
      400, "Demo $id has no scene ${unknown.joinToString()}; its scenes are " +
        script.scenes.joinToString { it.id } + "."
    )

    // A blank title, after trimming, keeps the old one, but a blank summary or caption is kept as
    // empty and clears the old text.
    val amended = script.copy(
      title = wording.title?.trim()?.takeIf { it.isNotEmpty() } ?: script.title,
      summary = wording.summary?.trim() ?: script.summary,
      scenes = script.scenes.map { scene ->
        val note = notes[scene.id] ?: return@map scene
        scene.copy(
          title = note.title?.trim()?.takeIf { it.isNotEmpty() } ?: scene.title,
          caption = note.caption?.trim() ?: scene.caption
        )
      }
    )
    val broken = check(amended)
    if (broken.isNotEmpty()) throw DemoException(400, broken.joinToString(" "))

    val amendedBy = amended.scenes.associate { it.id to it.title }
    val recording = demo.recording.copy(
      title = amended.title,
      checkpoints = demo.recording.checkpoints.map { it.copy(title = amendedBy[it.id] ?: it.title) },
      conversation = demo.recording.conversation ?: wording.conversation
    )

    runInterruptible(Dispatchers.IO) {
      Files.writeString(demo.dir.resolve("script.json"), Json.write(amended))
    }
    RecordingFiles.save(demo.dir, recording)

    // The book is updated only after both files are saved, so a failed write leaves it unchanged.
    val job = demo.job.copy(title = amended.title, script = amended, recording = recording)
    state.update { it + (id to job) }

    // Only a demo with recorded checkpoints is republished.
    return if (recording.checkpoints.isEmpty()) job
    else republish(demo.copy(job = job, recording = recording, script = amended), formatsOf(job))
  }

}
