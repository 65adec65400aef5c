package com.altatix.demo.video

import com.altatix.notification.Link
import com.altatix.notification.Running
import com.altatix.notification.Work
import com.altatix.speech.SpeechException
import com.altatix.speech.SpeechService
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reads whatever the narrator still has to read: every line without audio,
 * and every line whose audio has not been checked against the words it was
 * made from. [again] only records that another pass is wanted, so a request
 * made mid-run is not lost.
 */
internal suspend fun VideoDemos.speakLines(again: AtomicBoolean, root: Path, id: String, speech: SpeechService) {
  var told: Running? = null
  try {
    // Clearing the flag before each pass means a request that arrives while lines are being read
    // sets it again and causes one more pass. A loop ends only when no request came in during a
    // pass.
    while (again.getAndSet(false)) {
      val file = runCatching { store.read(root, id) }.getOrNull() ?: break
      val voice = file.voice ?: break
      val said = file.scenes.filter { it.spoken().isNotBlank() }
      val missing = said.filter { speech.cached(voice, it.spoken()) == null }
      val unchecked = if (check.available) said.filter { it.heardOf != it.spoken() } else emptyList()
      // Nothing to do here, but the flag is still tested again rather than leaving the loop.
      if (missing.isEmpty() && unchecked.isEmpty()) continue
      // The notice is only started when audio must be made. Checking existing audio alone raises
      // no notice.
      if (told == null && missing.isNotEmpty()) {
        told = notifier.begin(Work("demo-voice", "Voice · ${file.title}", root.toString(), Link.videoDemo(id)))
      }

      missing.forEachIndexed { i, scene ->
        reading[id] = "Reading line ${i + 1} of ${missing.size} aloud in the narrator's voice"
        refresh(root)
        speech.say(voice, scene.spoken())
      }
      unchecked.forEachIndexed { i, scene ->
        reading[id] = "Checking line ${i + 1} of ${unchecked.size}: listening to it and comparing with what was written"
        refresh(root)
        val words = scene.spoken()
        val sound = speech.cached(voice, words) ?: return@forEachIndexed
        // A line that cannot be checked is reported and skipped; the other
        // lines are still checked.
        val heard = try {
          check.heard(words, sound.file)
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          unspoken[id] = "The voice could not be checked against the script (${e.message ?: e.javaClass.simpleName})."
          return@forEachIndexed
        }
        store.update(root, id) { now ->
          now.copy(
            scenes = now.scenes.map {
              // The result is kept only if the line's words are unchanged since the check began.
              // An edited line keeps a stale heardOf and is checked on a later pass.
              if (it.id == scene.id && it.spoken() == words) it.copy(heard = heard, heardOf = words) else it
            },
          )
        }
      }
    }
    told?.done("Every line is read aloud.")
  } catch (cancelled: CancellationException) {
    told?.cancelled()
    throw cancelled
  } catch (failure: Exception) {
    val problem = (failure as? SpeechException)?.message ?: "The lines could not be read aloud (${failure.javaClass.simpleName})."
    unspoken[id] = problem
    (told ?: notifier.begin(Work("demo-voice", "Voice", root.toString(), Link.videoDemo(id)))).failed(problem)
  } finally {
    // Clear the progress state and refresh the listing if this workspace is still open.
    speaking.remove(id)
    reading.remove(id)
    // A failed refresh here must not replace the exception already being thrown.
    if (workspace() == root) runCatching { refresh(root) }
  }
}
