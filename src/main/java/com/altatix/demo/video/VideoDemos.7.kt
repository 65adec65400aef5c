package com.altatix.demo.video

import com.altatix.client.request.NarratedScript
import com.altatix.client.response.VideoDemoResponse
import com.altatix.demo.DemoException
import com.altatix.demo.chrome.ChromeFlows
import com.altatix.demo.video.script.ScriptWriter
import com.altatix.demo.video.script.ScriptWriting
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runInterruptible

class VideoDemos internal constructor(
    private val store: DemoStore,
    private val recordings: ChromeFlows,
    private val writer: ScriptWriter,
) : AutoCloseable {
    /** Every demo's generation work. */
    private val work = ConcurrentHashMap<String, WorkState>()

    private val demos: StateFlow<List<VideoDemoResponse>> = MutableStateFlow(emptyList())
    /**
     * SupervisorJob keeps one demo's failing work from cancelling the other demos' work; IO suits
     * the blocking store calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Finds [name]'s file of demo [id] on disk, after reading the demo itself; a missing file is a 404. */
    suspend fun file(
        id: String,
        name: String,
    ): Path {
        val root = root()
        // The result is unused; this read only has to succeed before the file is looked up.
        store.read(root, id)
        // runInterruptible moves the blocking lookup off the caller and lets cancellation
        // interrupt it.
        return runInterruptible(Dispatchers.IO) { store.file(root, id, name) }
            ?: throw DemoException(404, "This demo has no $name yet.")
    }

    override fun close() {
        // Cancelling the scope's job stops every running write and fit, and anything launched on
        // this scope afterwards never runs.
        scope.coroutineContext[Job]?.cancel()
    }

    /**
     * Writes the script for the demo in the background. Without a model to write it, the work is
     * marked as failed instead.
     */
    private fun write(
        root: Path,
        id: String,
        notes: String?,
    ) {
        if (!writer.available) {
            // Nothing is launched here: the entry is inactive with an error, so it reads as failed
            // at once.
            work[id] =
                WorkState(
                    phase = "writing",
                    active = false,
                    error =
                        "AI is off, so the script cannot be written. " +
                            "Choose a model provider in the app's AI settings and write it again, or record without a script.",
                )
            return
        }
        begin(
            id,
            WorkState(
                phase = "writing",
                active = true,
                message = "Writing the script: the scenes to do and what the narrator says",
            ),
        )
        launch(
            id,
            root,
            Work("demo-script", "Demo script", root.toString(), Link.videoDemo(id)),
            "writing",
        ) { told ->
            val file = store.read(root, id)
            // The scenes already there are handed over only when there are some and a note to rework them.
            val priorDraft =
                file.scenes
                    .takeIf { it.isNotEmpty() && notes != null }
                    ?.map(SceneFile::scene)
                    ?.let { NarratedScript(file.title, it) }
            val draft =
                writer.write(
                    ScriptWriting(
                        description = file.source,
                        website = file.title.takeIf { file.titled },
                        plan = priorDraft,
                        notes = notes,
                    ),
                )
            store.update(root, id, true) { current ->
                // A title already set is kept; otherwise the written one, cut to 120 characters.
                val title = if (current.titled) current.title else draft.title.take(120)
                // Only fitting sets changes and removed, so a freshly written script starts with
                // neither.
                current.copy(
                    title = title,
                    updatedAt = System.currentTimeMillis(),
                    scenes =
                        draft.scenes.map {
                            SceneFile(id = it.id, screen = it.screen, voice = it.voice, say = it.say)
                        },
                    changes = emptyList(),
                    removed = null,
                )
            }
            // For example, 1 scene gives "1 scene written." and 3 give "3 scenes written."
            told.done("${draft.scenes.size} scene${if (draft.scenes.size == 1) "" else "s"} written.")
            speak(id, root)
        }
    }

    /**
     * Fits the script to the recorded take in the background and reports how many lines were
     * written again.
     */
    private fun fit(
        root: Path,
        id: String,
    ) {
        begin(
            id,
            WorkState(
                phase = "fitting",
                active = true,
                message = "Fitting the take to the script",
            ),
        )
        launch(
            id,
            root,
            Work("demo-fit", "Demo take", root.toString(), Link.videoDemo(id)),
            "fitting",
        ) { told ->
            val file = store.read(root, id)
            // Fitting needs a recording; without one the work ends with a 409 before the demo is
            // changed.
            val recording =
                file.recording
                    ?: throw DemoException(409, "This demo has no take yet: record it in Chrome first.")
            val take = recordings.recorded(recording)

            // Best effort: failing stills are skipped, but cancellation still ends the work.
            doing(root, id, "fitting", "Finding where nothing moves in the take, to cut it")
            runCatching { recordings.stills(take.id) }
                .onFailure { if (it is CancellationException) throw it }

            val fitted = fitted(root, file, take)

            store.update(root, id, true) { current ->
                current.copy(
                    recorded = take.flow.origin,
                    scenes = fitted.scenes,
                    changes = fitted.changes,
                    removed = fitted.note,
                    updatedAt = System.currentTimeMillis(),
                )
            }
            told.done(
                when {
                    // A count of rewritten lines wins over the note, and the note over the default
                    // message. For example, 2 changes give "2 lines written again to match the
                    // take."
                    fitted.changes.isNotEmpty() -> {
                        "${fitted.changes.size} line${if (fitted.changes.size == 1) "" else "s"} written again to match the take."
                    }

                    fitted.note != null -> {
                        fitted.note
                    }

                    else -> {
                        "The take follows the script."
                    }
                },
            )
            speak(id, root)
        }
    }
}
