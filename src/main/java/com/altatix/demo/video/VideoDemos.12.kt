package com.altatix.demo.video

import com.altatix.client.response.ChromeVideoResponse
import com.altatix.client.response.StepCall
import com.altatix.client.response.VideoDemoChange
import com.altatix.client.response.VideoDemoResponse
import com.altatix.demo.chrome.ChromeFlows
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class VideoDemos(
    agent: Agent,
    chrome: ChromeFlows,
    root: Path,
    settings: AppSettings,
    engine: TtsEngine,
    background: CoroutineScope,
) : AutoCloseable {

    private val store = DemoStore(root)
    private val work = ConcurrentHashMap<String, WorkState>()
    private val speaking = ConcurrentHashMap<String, AtomicBoolean>()
    private val reading = ConcurrentHashMap<String, String>()
    private val unspoken = ConcurrentHashMap<String, String>()
    /**
     * At most one demo id is held, so at most one demo reports itself armed.
     */
    private val armed = AtomicReference<String?>(null)
    private val demos: StateFlow<List<VideoDemoResponse>> = MutableStateFlow(emptyList())

    /**
     * Working shows a live run's state first; while the lines are read it shows "checking" if the
     * reading text starts with "Checking", otherwise "speaking"; else "ready".
     */
    private fun buildResponse(
        recorded: ChromeFlows.Recorded?,
        file: DemoFile,
        shaped: DemoShape.Shaped,
        owner: VideoDemos,
        running: WorkState?,
        busy: Busy,
        root: Path,
        base: String,
        read: Boolean,
    ): VideoDemoResponse {
        val video = recorded?.video
        // The recording and the play, download and thumbnail links appear only when there is a
        // recorded flow, and the links only when it has a video file.
        return VideoDemoResponse(
            id = file.id,
            title = file.title,
            origin = file.origin,
            createdAt = file.createdAt,
            updatedAt = file.updatedAt,
            source = file.source,
            recording = file.recording.takeIf { recorded != null },
            chromeVideo = if (recorded != null && video != null) {
                // The clip's metadata is separate from the file path, so a missing clip reports
                // zero duration, width and height.
                val clip = recorded.flow.video
                // The size on disk wins; if it can't be read, the clip's stored byte count is
                // used, and 0 when there is no clip.
                ChromeVideoResponse(
                    url = "$base/${VideoPage.videoName(video)}",
                    durationMs = clip?.durationMs ?: 0,
                    width = clip?.width ?: 0,
                    height = clip?.height ?: 0,
                    bytes = runCatching { Files.size(video) }.getOrNull() ?: clip?.bytes ?: 0,
                )
            } else null,
            scenes = shaped.scenes,
            changes = file.changes,
            note = file.note,
            timeline = shaped.timeline,
            totalMs = shaped.lengthMs,
            voice = file.voice,
            effect = file.effect,
            armed = owner.armed.get() == file.id,
            working = running?.takeIf { it.running }?.state
                ?: (if (busy.reading[file.id]?.startsWith("Checking") == true) "checking" else "speaking")
                    .takeIf { read }
                ?: "ready",
            // While a run is going its phase shows; otherwise, while the lines are read, what is being read.
            warning = running?.takeIf { it.running }?.phase
                ?: (busy.reading[file.id] ?: "Reading the lines aloud").takeIf { read },
            // A run's own problem wins; otherwise any line the engine couldn't speak.
            problem = running?.problem ?: busy.unspoken[file.id],
            made = owner.store.made(
                root,
                file.id,
                "/api/video-demos",
            ),
            playUrl = "$base/index.html".takeIf { video != null },
            downloadUrl = "/api/video-demos/${file.id}/download".takeIf { video != null },
            thumbnailUrl = "/api/video-demos/${file.id}/thumbnail.jpg".takeIf { video != null },
            rev = busy.rev,
        )
    }

    // One step call as 'METHOD /path → status'.
    private fun line(call: StepCall): CharSequence = "${call.method} ${call.path} \u2192 ${call.status}"

    // The per-demo busy state handed to the response builder.
    private class Busy(
        val rev: Long,
        val work: Map<String, WorkState>,
        val speaking: Set<String>,
        val reading: Map<String, String>,
        val unspoken: Map<String, String>,
    )

    // Scene files fitted to a demo, with the changes made and an optional note.
    private data class Fitted(val scenes: List<SceneFile>, val changes: List<VideoDemoChange>, val note: String?)

    /**
     * titleOf skips lines that clean to empty, falls back to "Demo" when none remain, and keeps at
     * most 120 characters.
     */
    companion object {
        /** The download filename for a demo: its title as a folder name, plus `.zip`. */
        fun downloadName(title: String): String = "${VideoPage.folderName(title)}.zip"

        /** The first non-empty line of the source — its title (leading '#' stripped, capped). */
        internal fun titleOf(source: String): String =
            source.lineSequence().map(::cleanLine).firstOrNull { it.isNotEmpty() }?.take(120) ?: "Demo"

        /**
         * For example, "  ## Intro " becomes "Intro".
         */
        private fun cleanLine(line: String) = line.trim().trimStart('#').trim()
    }
}
