package com.altatix.demo.video

import com.altatix.client.request.ChromeFlowRequest
import com.altatix.client.request.ChromeName
import com.altatix.demo.DemoException
import com.altatix.demo.chrome.ChromeFlows
import com.altatix.speech.Speech
import com.altatix.speech.SpeechService
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

class VideoDemos(
    private val recordings: ChromeFlows,
    private val speech: SpeechService?,
    private val scope: CoroutineScope,
    private val work: ConcurrentHashMap<String, WorkState> = ConcurrentHashMap(),
    private val speaking: ConcurrentHashMap<String, AtomicBoolean> = ConcurrentHashMap(),
    private val unspoken: ConcurrentHashMap<String, String> = ConcurrentHashMap(),
) : AutoCloseable {
    private fun momentOf(flow: ChromeFlowRequest, scenes: List<SceneFile>, index: Int): Long {
        val video = flow.video ?: return 0
        val own = scenes[index].steps.mapNotNull { flow.steps.getOrNull(it) }
        val at =
            if (own.isEmpty()) {
                // A scene without steps of its own is read 100 ms before the next scene's earliest
                // step, or at the video's end if no later scene has steps.
                scenes.drop(index + 1).firstNotNullOfOrNull { scene ->
                    scene.steps.mapNotNull { flow.steps.getOrNull(it) }.minOfOrNull { it.at }
                }?.let { it - video.startedAt - 100 } ?: video.durationMs
            } else {
                // Read 700 ms after the scene's latest step, relative to the video start; e.g. a
                // step at 5,000 with start 1,000 gives 4,700.
                own.maxOf { it.at } - video.startedAt + 700
            }

        // Keeps offsets from before the start or past the end within the video.
        return at.coerceIn(0, video.durationMs)
    }

    private suspend fun picture(
        recorded: ChromeFlows.Recorded,
        scenes: List<SceneFile>,
        index: Int,
    ): Path? {
        // Best-effort: a failing frame gives no picture. A cancellation is
        // passed on, not swallowed.
        return try {
            recordings.frame(recorded.id, momentOf(recorded.flow, scenes, index))
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }

    // A scene's names are the ones of its own steps, plus of the step right
    // after the latest one it (or, without steps, an earlier scene) has seen.
    // Names with the same role and name are kept once.
    private fun names(
        flow: ChromeFlowRequest,
        scenes: List<SceneFile>,
        index: Int,
    ): List<ChromeName> {
        val own = scenes[index].steps
        val ahead = buildList {
            val latest =
                own.maxOrNull()
                    ?: scenes.take(index).flatMap { it.steps }.maxOrNull()
                    ?: -1

            // With no steps so far, -1 makes the step ahead index 0; e.g. own steps [2, 4] add
            // step 5.
            add(latest + 1)
        }
        return (own + ahead).mapNotNull { flow.steps.getOrNull(it) }.flatMap { it.names }.distinctBy { it.role to it.name }
    }

    private fun speak(id: String, root: Path) {
        speech ?: return
        val again = AtomicBoolean(true)
        speaking.putIfAbsent(id, again)?.let {
            // Already being spoken: ask the running job for one more round.
            it.set(true)
            return
        }
        unspoken.remove(id)
        scope.launch {
            try {
                // A request arriving during a refresh sets the flag again, so one more refresh
                // runs; many requests fold into one round.
                while (again.getAndSet(false)) {
                    refresh(root)
                }
            } finally {
                // Removes the entry only if it is still this job's flag, so a newer job's entry is
                // never dropped.
                speaking.remove(id, again)
            }
        }
    }

    private suspend fun readings(file: DemoFile): Map<String, Speech> {
        val voice = file.voice ?: return emptyMap()
        val speech = speech ?: return emptyMap()

        // Scenes with nothing to read, or without a found speech, are left out.
        return runInterruptible(Dispatchers.IO) {
            file.scenes
                .filter { it.spoken().isNotBlank() }
                .mapNotNull { scene -> speech.found(voice, scene.spoken())?.let { scene.id to it } }
                .toMap()
        }
    }

    private fun refuseWhileBusy(id: String) =
        when (work[id]?.takeIf { it.running }?.state) {
            "writing" -> throw DemoException(409, "This demo's script is being written. Wait for it.")
            "fitting" -> throw DemoException(409, "This demo's take is being fitted to its script. Wait for it.")

            "exporting" -> throw DemoException(409, "This demo's MP4 is being made. Wait for it.")
            else -> Unit
        }

    private suspend fun doing(
        root: Path,
        id: String,
        state: String?,
        phase: String?,
    ) {
        // Does nothing when no work is tracked for the id, but the refresh still runs.
        work.computeIfPresent(id) { _, now -> now.doing(state, phase) }
        refresh(root)
    }

    // Claims the id for `started` unless other work holds it; then the
    // running work decides whether this request is refused.
    private fun begin(
        id: String,
        started: WorkState,
    ) {
        // Running work keeps the id; finished or absent work is replaced by `started`.
        val owned = work.compute(id) { _, old -> old?.takeIf { it.running } ?: started }

        if (owned !== started) {
            // Someone else got in first.
            refuseWhileBusy(id)
        }
    }
}
