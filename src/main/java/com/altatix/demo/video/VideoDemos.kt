package com.altatix.demo.video

import com.altatix.client.request.VideoDemoCreate
import com.altatix.client.response.VideoDemoResponse
import com.altatix.demo.DemoException
import com.altatix.demo.chrome.ChromeFlows
import com.altatix.demo.video.script.ScriptReconciler
import com.altatix.demo.video.script.ScriptWriter
import com.altatix.notification.Notifier
import com.altatix.speech.SpeechService
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

// This file shows part of the class VideoDemos: its fields, its construction, and the
// members that create a demo, list the demos and read one back. The rest of the class is
// in other files.
// Used here, declared in other parts:
//   private fun root(): Path
//   private fun write(root: Path, id: String, note: String?)
//   private fun fit(root: Path, id: String)
//   internal suspend fun refresh(root: Path): List<VideoDemoResponse>
//   private suspend fun <T> looking(answer: suspend (Busy) -> T): T
//   private suspend fun response(root: Path, file: DemoFile, busy: Busy): VideoDemoResponse
//   private class Busy
//   companion object: internal fun titleOf(source: String): String
class VideoDemos(
    home: (Path) -> Path,
    internal val workspace: () -> Path?,
    private val recordings: ChromeFlows,
    internal val notifier: Notifier = Notifier.NONE,
    private val ffmpeg: suspend () -> Path? = { null },
    private val code: DemoCode = DemoCode.NONE,
    private val writer: ScriptWriter = ScriptWriter.NONE,
    private val reconciler: ScriptReconciler = ScriptReconciler.NONE,
    private val speech: SpeechService? = null,
    internal val check: VoiceCheck = VoiceCheck.NONE,
    private val defaultVoice: String? = null,
) : AutoCloseable {
    // Background work; a failing job does not cancel the others.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val store = DemoStore(home)
    private val state = MutableStateFlow<List<VideoDemoResponse>>(emptyList())

    internal val work = ConcurrentHashMap<String, WorkState>()
    internal val speaking = ConcurrentHashMap<String, AtomicBoolean>()
    internal val reading = ConcurrentHashMap<String, String>()
    internal val unspoken = ConcurrentHashMap<String, String>()
    private val armed = AtomicReference<String?>(null)

    private val looks = Mutex()

    // Revision counter, seeded from the clock in microseconds.
    private val revs = AtomicLong(System.currentTimeMillis() * 1000)
    val demos: StateFlow<List<VideoDemoResponse>> = state.asStateFlow()

    // Creates a demo from a recording or from pasted source.
    suspend fun create(asked: VideoDemoCreate): VideoDemoResponse {
        val root = root()
        val take = asked.recording?.takeIf { it.isNotBlank() }
        val text = asked.source?.trim().orEmpty()
        // A blank recording name counts as none and whitespace-only source trims to empty, so a
        // request with neither is refused with 400 before anything is stored.
        if (take == null && text.isEmpty()) {
            throw DemoException(400, "Paste what the demo should show, or drop a file that says it.")
        }
        // The limit applies to the trimmed text, so surrounding whitespace never counts, and
        // exactly MAX_SOURCE characters is still accepted.
        if (text.length > MAX_SOURCE) {
            throw DemoException(
                413,
                "That is more than a script can be written from ($MAX_SOURCE characters at most). " +
                    "Paste the part that describes this flow.",
            )
        }
        // A recording without video can't become a demo.
        val flow = take?.let { recordings.recorded(it) }
        // This 409 is raised before anything is written to the store, so a refused recording
        // leaves no demo behind.
        if (flow != null && flow.video == null) {
            throw DemoException(409, NO_VIDEO)
        }
        // A title that is empty after trimming is treated as not given. For example, "   " falls
        // back to the recording's title, then to a title made from the source. The title is cut to
        // 120 characters.
        val named = asked.title?.trim()?.take(TITLE)?.takeIf(String::isNotEmpty)
        // One stamp fills both times, so a new demo's changedAt equals its createdAt.
        val stamp = System.currentTimeMillis()
        val file = DemoFile(
            id = UUID.randomUUID().toString(),
            title = named
                ?: flow?.flow?.title?.trim()?.take(TITLE)?.takeIf(String::isNotEmpty)
                ?: titleOf(text),
            createdAt = stamp,
            changedAt = stamp,
            source = text,
            origin = flow?.flow?.origin.orEmpty(),
            take = take,
            // The default voice is kept only if the speech service knows it.
            voice = defaultVoice?.takeIf { speech?.voice(it) != null },
            named = named != null,
        )
        val made = store.create(root, file)
        // A demo with a take goes to fit. A demo from pasted source is first marked in armed, then
        // passed to write with no note.
        when {
            take != null -> fit(root, made.id)
            else -> {
                armed.set(made.id)
                write(root, made.id, null)
            }
        }
        // The listing is refreshed before the new demo is read back and returned.
        refresh(root)
        return get(made.id)
    }

    suspend fun list(): List<VideoDemoResponse> {
        // Without a workspace the published list is also cleared, so collectors of demos do not
        // keep an earlier workspace's entries.
        val location = workspace() ?: run {
            // No workspace means no demos.
            state.value = emptyList()
            return emptyList()
        }
        return refresh(location)
    }

    suspend fun get(id: String): VideoDemoResponse {
        val root = root()
        return looking { busy ->
            response(root, store.read(root, id), busy)
        }
    }

    companion object {
        const val API = "/api/video-demos"

        private const val TITLE = 120
        private const val LINE = 600
        private const val MAX_SOURCE = 400000
        private const val SETTLED_MS = 700L
        private const val BEFORE_MS = 100L

        private const val NO_VIDEO =
            "This recording has no video, so no demo can be made of it. Record it again in Chrome."
        private const val NOT_RECORDED = "This demo has no take yet: record it in Chrome first."
    }
}
