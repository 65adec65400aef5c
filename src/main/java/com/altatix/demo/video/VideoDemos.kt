package com.altatix.demo.video

import com.altatix.client.request.ChromeFlowRequest
import com.altatix.client.request.ChromeName
import com.altatix.client.request.ChromeStep
import com.altatix.client.request.DemoStep
import com.altatix.client.request.NarratedScript
import com.altatix.client.request.VideoDemoCreate
import com.altatix.client.request.VideoDemoEdit
import com.altatix.client.request.VideoDemoSceneEdit
import com.altatix.client.response.ChromeScriptResponse
import com.altatix.client.response.ChromeScriptScene
import com.altatix.client.response.ChromeVideoResponse
import com.altatix.client.response.DemoCandidate
import com.altatix.client.response.SceneStatus
import com.altatix.client.response.StepCall
import com.altatix.client.response.VideoDemoChange
import com.altatix.client.response.VideoDemoResponse
import com.altatix.client.response.VideoDemoScene
import com.altatix.client.response.VideoDemoScreenLine
import com.altatix.demo.DemoException
import com.altatix.demo.chrome.ChromeFlows
import com.altatix.demo.export.Ffmpeg
import com.altatix.demo.video.render.DemoMp4
import com.altatix.demo.video.render.Overlays
import com.altatix.demo.video.render.Placed
import com.altatix.demo.video.render.SceneCut
import com.altatix.demo.video.script.AskedLine
import com.altatix.demo.video.script.Reconciling
import com.altatix.demo.video.script.ReconcilingScene
import com.altatix.demo.video.script.RecordedLine
import com.altatix.demo.video.script.ScriptAlign
import com.altatix.demo.video.script.ScriptReconciler
import com.altatix.demo.video.script.ScriptWriter
import com.altatix.demo.video.script.ScriptWriting
import com.altatix.demo.video.timeline.Timeline
import com.altatix.notification.Link
import com.altatix.notification.Notifier
import com.altatix.notification.Running
import com.altatix.notification.Work
import com.altatix.speech.Speech
import com.altatix.speech.SpeechService
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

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
        // One stamp fills both times, so a new demo's updatedAt equals its createdAt.
        val stamp = System.currentTimeMillis()
        val file = DemoFile(
            id = UUID.randomUUID().toString(),
            title = named
                ?: flow?.flow?.title?.trim()?.take(TITLE)?.takeIf(String::isNotEmpty)
                ?: titleOf(text),
            createdAt = stamp,
            updatedAt = stamp,
            source = text,
            origin = flow?.flow?.origin.orEmpty(),
            recording = take,
            // The default voice is kept only if the speech service knows it.
            voice = defaultVoice?.takeIf { speech?.voice(it) != null },
            titled = named != null,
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

    /**
     * Write a fresh script for a saved demo, guided by an optional note. A recorded demo,
     * or one with nothing to write a script from, is declined before any work starts.
     */
    suspend fun rewrite(id: String, note: String): VideoDemoResponse {
        val root = root()
        val file = store.read(root, id)
        if (file.recording != null) throw DemoException(
            409,
            "This demo is recorded: change its lines one by one, or start a new demo to write another script.",
        )
        if (file.source.isBlank() && file.scenes.isEmpty()) {
            throw DemoException(409, "There is nothing to write a script from.")
        }
        // A blank note is passed as no note.
        write(root, id, note.trim().ifEmpty { null })
        return get(id)
    }

    /**
     * Change a demo by hand: reword a scene or change its voice, remove a scene, change the
     * demo's voice, effect or title. Only what is sent changes.
     *
     * It is refused while the demo is busy, and when an edit names a scene the demo does
     * not have, a line longer than 600 characters, a voice the speech service does not know
     * or an unknown effect, or when it would leave the demo without a scene.
     */
    suspend fun edit(id: String, edit: VideoDemoEdit): VideoDemoResponse {
        val root = root()
        refuseWhileBusy(id)
        val file = store.read(root, id)
        // If an edit names the same scene twice, the last one wins.
        val sceneEdits = edit.scenes.associateBy { it.scene }
        val unknown = sceneEdits.keys - file.scenes.map { it.id }.toSet()
        if (unknown.isNotEmpty()) {
            throw DemoException(400, "This demo has no scene ${unknown.joinToString()}.")
        }
        sceneEdits.values.forEach {
            // Lengths are counted before trimming, so surrounding spaces count toward the 600.
            if ((it.voice?.length ?: 0) > LINE ||
                (it.say?.length ?: 0) > LINE
            ) {
                throw DemoException(400, "A line is at most 600 characters: say it in two scenes.")
            }
        }
        // A blank voice becomes null and skips the check; the copy then clears the demo's voice,
        // while leaving it out keeps the old one.
        val voice = edit.voice?.trim()?.ifEmpty { null }?.also {
            if (speech?.voice(it) == null) throw DemoException(400, "There is no voice $it.")
        }
        val effect = edit.effect?.also {
            if (it !in VideoDemoResponse.EFFECTS) throw DemoException(
                400,
                "An effect is one of ${VideoDemoResponse.EFFECTS.joinToString()}, not $it.",
            )
        }
        val scenes = file.scenes.mapNotNull { scene ->
            val change = sceneEdits[scene.id] ?: return@mapNotNull scene
            if (change.remove) return@mapNotNull null
            // An absent line keeps the old one, but a blank line clears it: takeIf only keeps the
            // old line when no line was sent.
            val said = scene.copy(
                voice = change.voice?.trim() ?: scene.voice,
                say = change.say?.trim()?.ifEmpty { null } ?: scene.say.takeIf { change.say == null },
            )
            // A changed spoken line drops what was made from the old one.
            if (said.spoken() == scene.spoken()) said else said.copy(heard = null, heardOf = null)
        }
        // Only a demo that had scenes is refused; a demo that never had any can still be edited.
        if (scenes.isEmpty() && file.scenes.isNotEmpty()) {
            throw DemoException(409, "A demo keeps at least one scene; delete the demo instead.")
        }
        // The title is trimmed, then cut to 120 characters; a blank title keeps the old one.
        val named = edit.title?.trim()?.take(TITLE)?.takeIf { it.isNotEmpty() }
        val changed = file.copy(
            title = named ?: file.title,
            titled = file.titled || named != null,
            scenes = scenes,
            voice = if (edit.voice == null) file.voice else voice,
            effect = effect ?: file.effect,
            updatedAt = System.currentTimeMillis(),
        )
        // The updated time always changes, so it is left out; only real changes count as
        // rewriting.
        val rewrote = changed.scenes != file.scenes || changed.voice != file.voice ||
            changed.title != file.title || changed.effect != file.effect
        store.update(root, id, stale = rewrote) { _ -> changed }
        work.remove(id)
        refresh(root)
        speak(id, root)
        return get(id)
    }

    /**
     * Give the scene playing at [atMs] (or, failing that, the last one started before it)
     * this voice line.
     */
    suspend fun sayAt(id: String, atMs: Long, voice: String): VideoDemoResponse {
        val demo = get(id)
        // The interval is half-open, so a time equal to a scene's untilMs belongs to the next
        // scene. If the time falls in a gap, the last scene started before it is used. A time
        // before the first scene, or a demo with no scenes, gets a 404.
        val scene = demo.scenes.firstOrNull { atMs in it.atMs until it.untilMs }
            ?: demo.scenes.lastOrNull { it.atMs <= atMs }
            ?: throw DemoException(404, "Nothing plays at that time in this demo.")
        return edit(
            id,
            VideoDemoEdit(
                scenes = listOf(VideoDemoSceneEdit(scene = scene.id, voice = voice, "")),
            ),
        )
    }

    /**
     * Make an existing recording with video this demo's take, disarm the demo if it was
     * waiting for one, and fit it.
     */
    suspend fun take(id: String, recording: String): VideoDemoResponse {
        val root = root()
        refuseWhileBusy(id)
        val made = recordings.recorded(recording)
        // Checked before the store update, so a recording without video leaves the demo untouched.
        if (made.video == null) throw DemoException(409, NO_VIDEO)
        store.update(root, id, true) { demo ->
            takeFile(made, recording, demo)
        }
        // Disarms only if this demo is the armed one; a different armed demo keeps waiting.
        armed.updateAndGet { current -> current.takeIf { it != id } }
        fit(root, id)
        return get(id)
    }

    /** Fit the existing take again. */
    suspend fun refit(id: String): VideoDemoResponse {
        val root = root()
        refuseWhileBusy(id)
        if (store.read(root, id).recording == null) throw DemoException(409, NOT_RECORDED)
        fit(root, id)
        return get(id)
    }

    /**
     * Aim the next recording at this demo. Only one demo waits at a time; arming another
     * replaces it.
     */
    suspend fun arm(id: String): VideoDemoResponse {
        val root = root()
        store.read(root, id) // fails early if the demo is missing
        // Set only after the read succeeds, so a missing demo is never armed.
        armed.set(id)
        refresh(root)
        return get(id)
    }

    /** The armed demo as a ChromeScript for the next recording, or null if none waits. */
    suspend fun waiting(): ChromeScriptResponse? {
        val root = workspace() ?: return null
        val id = armed.get() ?: return null
        // A failed read, such as for an armed demo that was since removed, yields no script
        // instead of an error.
        val demo = runCatching { store.read(root, id) }.getOrNull() ?: return null
        if (demo.scenes.isEmpty()) return null
        return ChromeScriptResponse(
            id = demo.id,
            title = demo.title,
            scenes = demo.scenes.map { scene ->
                ChromeScriptScene(
                    id = scene.id,
                    voice = scene.voice,
                    screen = scene.screen.map { step ->
                        VideoDemoScreenLine(step.action, step.target, step.value, StepText.line(step))
                    },
                )
            },
        )
    }

    // Deletes the demo's stored files, drops its work state, disarms
    // it, then refreshes the demo list
    suspend fun delete(id: String) {
        val root = root()
        // The busy check runs before anything is deleted, so a refusal leaves the files, work
        // state and armed id untouched.
        refuseWhileBusy(id)
        store.delete(root, id)
        work.remove(id)
        // Disarm in the same breath
        armed.updateAndGet { current -> if (current == id) null else current }
        refresh(root)
    }

    // The recorded take's player page: the demo's summary joined to
    // the video's name
    suspend fun page(id: String): String {
        val root = root()
        val file = store.read(root, id)
        val recording = file.recording
            ?: throw DemoException(409, NOT_RECORDED)
        // Resolve the video before building the page
        val take = recordings.video(recording)
        val rendered = get(id)
        return VideoPage.html(rendered, VideoPage.videoName(take))
    }

    // The take's recorded video file
    suspend fun video(id: String): Path {
        val root = root()
        val file = store.read(root, id)
        val recording = file.recording
            ?: throw DemoException(404, NOT_RECORDED)
        return recordings.video(recording)
    }

    // The thumbnail: a frame of the take 0.7s after its first step
    // with text (or 0.7s after the start when no step has text)
    suspend fun thumbnail(id: String): Path {
        val root = root()
        val file = store.read(root, id)
        val recording = file.recording
            ?: throw DemoException(404, NOT_RECORDED)
        val recorded = recordings.recorded(recording)
        val video = recorded.flow.video
            ?: throw DemoException(404, NOT_RECORDED)
        // A step counts as having text when its draft is non-null.
        val firstText = recorded.flow.steps.firstOrNull { StepText.draft(it) != null }
        // Offset is in milliseconds from the video's start. For example, a first text step at 5200
        // with the video started at 5000 gives 200 + 700 = 900.
        val offset = (firstText?.let { it.at - video.startedAt } ?: 0L) + SETTLED_MS
        return recordings.frame(recorded.id, offset)
    }

    // One scene's spoken words as audio, served from the speech cache
    // only: a miss THROWS, nothing is built here
    suspend fun audio(id: String, scene: String): Path {
        val root = root()
        val file = store.read(root, id)
        // If scene ids repeat, the first match is used.
        val spoken = file.scenes.firstOrNull { it.id == scene }?.spoken()
            ?: throw DemoException(404, "This demo has no scene $scene.")
        val locked = file.voice
            ?: throw DemoException(404, "This demo has no voice.")
        // With no speech service this gives the same 404 as a cache miss.
        return speech?.cached(locked, spoken)?.file
            ?: throw DemoException(404, "Scene $scene has not been read aloud yet.")
    }

    /** Produce the demo's offline-playable page zip in the demo's export folder. */
    suspend fun download(id: String): Path {
        val root = root()
        // The demo must already have a recording, or the request fails with 409 before any video
        // or narration lookup runs.
        val file = store.read(root, id)
        val recording =
            file.recording
                ?: throw DemoException(409, NOT_RECORDED)
        val video = recordings.video(recording)
        val demo: VideoDemoResponse = get(id)
        // Only each reading's audio file goes into the zip, under the keys readings returns.
        val narrated = readings(file).mapValues { (_, speech) -> speech.file }
        // Writing the page zip is blocking disk work, so it runs off the coroutine pool.
        return runInterruptible(Dispatchers.IO) {
            VideoPage.zip(demo, video, store.exports(root, id).resolve(DemoStore.PAGE_ZIP), narrated)
        }
    }

    /** Exports this demo as an MP4 beside its subtitles, and returns it. */
    suspend fun exportMp4(id: String): VideoDemoResponse {
        val root = root()
        // FFmpeg is checked before the store is read, so a missing binary fails with 503 even for
        // a demo that has no take yet.
        val binary = ffmpeg() ?: throw DemoException(503, Ffmpeg.MISSING)
        val file = store.read(root, id)
        val recording = file.recording
            ?: throw DemoException(409, NOT_RECORDED)
        // The take's video is resolved before any work state is set, so a failure here leaves the
        // demo's state untouched.
        val video = recordings.video(recording)
        // The exporting state is set and published before the work is launched, so the status is
        // visible at once.
        begin(id, WorkState("exporting", true, "Making the MP4"))
        refresh(root)
        launch(
            id,
            root,
            Work(
                "demo",
                "Video · ${file.title}",
                root.toString(),
                Link.videoDemo(id),
                true,
            ),
            "exporting",
        ) { work ->
            val fresh = store.read(root, id)
            val demo = get(id)
            // The timeline is required separately from the recording checked above; without it the
            // work fails with the same 409.
            val timeline = demo.timeline ?: throw DemoException(409, NOT_RECORDED)
            val voices = readings(fresh)
            // A voiced scene's caption lasts as long as its audio, otherwise as long as the
            // scene's own frames.
            val cuts = demo.scenes.map { scene ->
                val own = timeline.segments.filter { it.scene == scene.id }
                val frames = own.sumOf { it.frames }
                // The audio length in frames is used even when it is longer or shorter than the
                // scene's own frames.
                val held = scene.spokenMs?.let(Timeline::frame) ?: frames
                SceneCut(
                    id = scene.id,
                    segments = own,
                    shown = Overlays.of(
                        buildList {
                            // The caption starts on the scene's first frame; a blank voice gives
                            // no caption.
                            if (scene.voice.isNotBlank()) {
                                add(Overlays.Cue(from = 0, until = held, text = scene.voice))
                            }
                            // Ring and box times become scene-relative frames, and times before
                            // the scene start clamp to frame 0.
                            for (mark in scene.marks) {
                                add(
                                    Overlays.Cue(
                                        from = sceneFrame(scene, mark.atMs),
                                        until = sceneFrame(scene, mark.untilMs),
                                        ring = Placed(mark.box, mark.viewport),
                                    )
                                )
                            }
                            scene.mark?.let {
                                add(
                                    Overlays.Cue(
                                        from = sceneFrame(scene, it.atMs),
                                        until = sceneFrame(scene, it.untilMs),
                                        box = Placed(it.box, it.viewport),
                                    )
                                )
                            }
                        },
                        frames,
                    ),
                    audio = voices[scene.id]?.file,
                    atMs = scene.atMs,
                    effect = fresh.effect,
                    camera = scene.cameras.map {
                        // Camera moves use the same scene-relative frames, and their easing is
                        // converted from milliseconds too.
                        SceneCut.Move(
                            from = sceneFrame(scene, it.atMs),
                            until = sceneFrame(scene, it.untilMs),
                            x = it.x,
                            y = it.y,
                            zoom = it.zoom,
                            ease = Timeline.frame(it.easeMs),
                        )
                    },
                )
            }
            // Subtitle spans use absolute milliseconds, unlike the frame-based cues: a scene from
            // 2000 to 5000 ms ends at 5000 without audio, or at 3200 with 1200 ms of audio.
            val voiced = demo.scenes
                .filter { it.voice.isNotBlank() }
                .map {
                    DemoMp4.Said(
                        it.voice,
                        it.atMs,
                        it.atMs + (it.spokenMs ?: (it.untilMs - it.atMs)),
                    )
                }
            // Each scene is encoded into the export directory's "scenes" folder.
            val directory = runInterruptible(Dispatchers.IO) { store.exports(root, id) }
            // Width and height fall back to 0 when the demo has no video details.
            DemoMp4.export(
                ffmpeg = binary,
                video = video,
                width = demo.video?.width ?: 0,
                height = demo.video?.height ?: 0,
                cuts = cuts,
                said = voiced,
                directory = directory,
                work = directory.resolve(DemoStore.SCENES),
                notify = { step, steps ->
                    doing(root, id, "exporting", "Making the MP4: scene $step of $steps")
                },
            ).also { result ->
                work.done(
                    if (result.encoded == 0) "The MP4 and its subtitles are ready."
                    else "The MP4 and its subtitles are ready: ${result.encoded} scene" +
                        "${if (result.encoded == 1) "" else "s"} encoded."
                )
            }
        }
        return get(id)
    }

    // A scene-relative millisecond on the scene's frame axis, clamped at zero.
    private fun sceneFrame(scene: VideoDemoScene, ms: Long): Int =
        Timeline.frame((ms - scene.atMs).coerceAtLeast(0))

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
                    state = "writing",
                    running = false,
                    problem =
                        "AI is off, so the script cannot be written. " +
                            "Choose a model provider in the app's AI settings and write it again, or record without a script.",
                )
            return
        }
        begin(
            id,
            WorkState(
                state = "writing",
                running = true,
                phase = "Writing the script: the scenes to do and what the narrator says",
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
                        source = file.source,
                        title = file.title.takeIf { file.titled },
                        current = priorDraft,
                        note = notes,
                    ),
                ) ?: throw DemoException(502, "The model's answer was not a script. Try again.")
            store.update(root, id, true) { current ->
                // A title already set is kept; otherwise the written one, cut to 120 characters.
                val title = if (current.titled) current.title else draft.title.take(TITLE)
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
                    note = null,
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
                state = "fitting",
                running = true,
                phase = "Fitting the take to the script",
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
                    ?: throw DemoException(409, NOT_RECORDED)
            val take = recordings.recorded(recording)

            // Best effort: failing stills are skipped, but cancellation still ends the work.
            doing(root, id, "fitting", "Finding where nothing moves in the take, to cut it")
            runCatching { recordings.stills(take.id) }
                .onFailure { if (it is CancellationException) throw it }

            val fitted = fitted(root, file, take)

            store.update(root, id, true) { current ->
                current.copy(
                    origin = take.flow.origin,
                    scenes = fitted.scenes,
                    changes = fitted.changes,
                    note = fitted.note,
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

    /**
     * Line the demo script up with what the take recorded, and say where the two differ.
     *
     * A take that follows the script keeps its scenes; only the scenes that differ from the take
     * are written again, and only when AI is on. A take that does not follow the script is
     * rebuilt from its steps instead; with AI off, each step becomes one scene with a plain line.
     */
    private suspend fun fitted(
        root: Path,
        file: DemoFile,
        recorded: ChromeFlows.Recorded,
    ): Fitted {
        val flow = recorded.flow
        val steps = flow.steps
        if (file.scenes.isNotEmpty()) {
            doing(root, file.id, "fitting", "Lining up the ${steps.size} steps you did with the script")
        }
        val alignment = ScriptAlign.of(file.scenes.map { it.scene() }, steps)
        val times = steps.map { it.at }
        val endpoints = endpoints()
        // Built before the branch because both the rebuild and the extra lines of a followed take
        // describe steps together with their calls.
        val calls = StepCalls.of(times, flow.requests, endpoints)

        // A take that moved on is rebuilt from what it did, not squeezed into scenes that no
        // longer fit it.
        if (file.scenes.isEmpty() || !alignment.followed) {
            // Indices keep their place in the whole take, so steps with no draft leave gaps rather
            // than shifting the later ones.
            val done = steps.indices.filter { StepText.draft(steps[it]) != null }
            if (done.isEmpty()) {
                throw DemoException(
                    409,
                    "Nothing a viewer would notice was recorded: click through the flow and record it again.",
                )
            }
            // The scenes are drafted from the take instead of the script: that fact survives
            // every outcome below, so the studio can say it rather than read as if the script
            // had survived the recording.
            val note =
                if (file.scenes.isNotEmpty()) {
                    "The take does not follow the script, so the scenes were written from what was recorded."
                } else {
                    null
                }
            // Without AI there is no judgement here, only the clicks themselves: one step, one
            // scene, and a plain line.
            if (!reconciler.available) {
                // Ids count from one: step index 0 becomes "step-1", and index 4 becomes "step-5".
                val written =
                    done.map { index ->
                        SceneFile(
                            id = "step-${index + 1}",
                            screen = listOf(fittedStep(steps[index])),
                            voice = StepText.draft(steps[index]) ?: "",
                            status = SceneStatus.WRITTEN,
                            lines = listOf(index),
                            steps = listOf(index),
                        )
                    }
                // With no script the note is null and only the AI message is left. Otherwise the
                // two are joined with a single space.
                return Fitted(
                    written,
                    emptyList(),
                    listOfNotNull(
                        note,
                        "AI is off, so each step got a plain line. Turn it on and fit the take again for a narration.",
                    ).joinToString(" "),
                )
            }
            doing(root, file.id, "fitting", "Writing the scenes and what the narrator says from the ${done.size} steps you did")
            val rebuilt =
                Reconciling(
                    title = file.title,
                    origin = flow.origin,
                    scenes = emptyList(),
                    loose = done.map { fittedLine(calls, steps, it) },
                    guidance = file.source,
                )
            val written =
                reconciler.reconcile(rebuilt).map { drafted ->
                    SceneFile(
                        id = drafted.id,
                        screen = drafted.steps.map { stepIndex -> fittedStep(steps[stepIndex]) },
                        voice = drafted.voice,
                        say = drafted.say,
                        status = SceneStatus.WRITTEN,
                        lines = drafted.steps,
                        steps = drafted.steps,
                    )
                }
            // No changes are listed, because the rebuilt scenes have no voice the author wrote to
            // compare against.
            return Fitted(written, emptyList(), note)
        }

        // A take that follows is fitted scene by scene; only a line that actually differs from
        // the take costs anything, and then only when AI is available to write it.
        val linedUp =
            file.scenes.zip(alignment.scenes).map { (scene, drawn) ->
                scene.copy(
                    status = drawn.status,
                    lines = drawn.lines.map { it ?: -1 },
                    steps = drawn.steps,
                    highlight = null,
                )
            }
        val differing = linedUp.filter { it.status in SceneStatus.DIFFERS }
        // Nothing differs, so no AI call is made and the script's voices stand as written.
        if (differing.isEmpty()) {
            return Fitted(linedUp, emptyList(), null)
        }
        // One differing scene reads "1 line"; three read "3 lines".
        val evidence = "${differing.size} line${if (differing.size == 1) "" else "s"}"
        if (!reconciler.available) {
            return Fitted(
                linedUp,
                emptyList(),
                "AI is off, so $evidence that differ from the take were not written again. Turn it on and fit the take again.",
            )
        }
        // The index here matches linedUp, so picture and names look at the same scene that is
        // being asked about.
        val asked =
            linedUp
                .zip(alignment.scenes)
                .mapIndexed { sceneIndex, (scene, drawn) ->
                    val needsIt = scene.status in SceneStatus.DIFFERS
                    // A screen step is pinned only when it lined up with a recorded step. An
                    // unaligned line (null, turned into -1 above) or an index past the end of
                    // lines reads as -1, so it is not pinned.
                    ReconcilingScene(
                        id = scene.id,
                        voice = scene.voice,
                        asked =
                            scene.screen.mapIndexed { screenIndex, step ->
                                AskedLine(
                                    text = StepText.line(step),
                                    done = scene.lines.getOrElse(screenIndex) { -1 } >= 0,
                                )
                            },
                        extras = drawn.extras.map { fittedLine(calls, steps, it) },
                        differs = needsIt,
                        picture = if (needsIt) picture(recorded, linedUp, sceneIndex) else null,
                        names = if (needsIt) names(flow, linedUp, sceneIndex) else emptyList(),
                    )
                }
        val reconciling =
            Reconciling(
                title = file.title,
                origin = flow.origin,
                scenes = asked,
                guidance = file.source,
            )
        doing(root, file.id, "fitting", "Writing again the $evidence that no longer match what you did")
        val drafted =
            try {
                reconciler.reconcile(reconciling)
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so a cancelled fit stops instead of being reported
                // below as lines that could not be written again.
                throw failure
            } catch (failure: Exception) {
                // On failure the scenes keep their alignment and their original voices. A failure
                // without a message is named by its class instead.
                return Fitted(
                    linedUp,
                    emptyList(),
                    "$evidence that differ from the take could not be written again (${failure.message ?: failure.javaClass.simpleName}). Fit the take again to retry.",
                )
            }
        val byId = drafted.associateBy { it.id }
        // Reported against the voice the author wrote, before any of it is replaced: reporting
        // against a voice already rewritten would be comparing a line to itself.
        val changes =
            differing.mapNotNull { scene ->
                val redone = byId[scene.id] ?: return@mapNotNull null
                // A rewrite that came back with the same voice is not reported as a change.
                if (redone.voice == scene.voice) return@mapNotNull null
                VideoDemoChange(scene.id, scene.voice, redone.voice, redone.why)
            }
        // A scene missing from the reply keeps its voice and alignment untouched.
        val reconciled =
            linedUp.map { scene ->
                val redone = byId[scene.id] ?: return@map scene
                // The last two fields are cleared along with the rewritten voice.
                scene.copy(
                    scene.id,
                    scene.screen,
                    voice = redone.voice,
                    say = redone.say,
                    status = scene.status,
                    lines = scene.lines,
                    steps = scene.steps,
                    highlight = redone.highlight,
                    null,
                    null,
                )
            }
        return Fitted(reconciled, changes, null)
    }

    private fun momentOf(flow: ChromeFlowRequest, scenes: List<SceneFile>, index: Int): Long {
        val video = flow.video ?: return 0
        val own = scenes[index].steps.mapNotNull { flow.steps.getOrNull(it) }
        val at =
            if (own.isEmpty()) {
                // A scene without steps of its own is read 100 ms before the next scene's earliest
                // step, or at the video's end if no later scene has steps.
                scenes.drop(index + 1).firstNotNullOfOrNull { scene ->
                    scene.steps.mapNotNull { flow.steps.getOrNull(it) }.minOfOrNull { it.at }
                }?.let { it - video.startedAt - BEFORE_MS } ?: video.durationMs
            } else {
                // Read 700 ms after the scene's latest step, relative to the video start; e.g. a
                // step at 5,000 with start 1,000 gives 4,700.
                own.maxOf { it.at } - video.startedAt + SETTLED_MS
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
                // A request arriving while the lines are read sets the flag again, so one more
                // pass runs; many requests fold into one round.
                speakLines(again, root, id, speech)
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

    private fun launch(
        id: String,
        root: Path,
        told: Work,
        kind: String,
        body: suspend (Running) -> Unit,
    ) {
        scope.launch {
            val running = notifier.begin(told)
            try {
                body(running)
                work.remove(id)
            } catch (cancelled: CancellationException) {
                work.remove(id)
                running.cancelled()
                // Rethrowing lets the scope see the cancellation instead of treating the job as
                // completed.
                throw cancelled
            } catch (failure: Exception) {
                // A null or blank message falls back to text chosen by kind; any kind other than
                // writing or fitting gets the MP4 text.
                val problem =
                    failure.message?.takeIf { !it.isBlank() }
                        ?: when (kind) {
                            "writing" -> "The script could not be written."
                            "fitting" -> "The take could not be fitted to the script."
                            else -> "The MP4 could not be made."
                        }
                // Unlike success or cancellation, a failure leaves its entry in place, marked not
                // editable, so the message outlives the job.
                work[id] = WorkState(kind, false, problem = problem)
                running.failed(problem)
            } finally {
                // Only refresh the list while the same workspace is still selected.
                if (workspace() == root) runCatching { refresh(root) }
            }
        }
    }

    private suspend fun endpoints(): List<DemoCandidate> =
        try {
            code.endpoints()
        } catch (cancelled: CancellationException) {
            // Cancellation still propagates; any other failure yields no endpoints.
            throw cancelled
        } catch (e: Exception) {
            emptyList()
        }

    internal suspend fun refresh(root: Path): List<VideoDemoResponse> =
        looking { busy ->
            val all =
                store.all(root)
                    .mapNotNull {
                        // One unreadable entry is dropped instead of failing the whole list.
                        runCatching { response(root, it, busy) }.getOrNull()
                    }
                    .sortedByDescending { it.createdAt }
            // The workspace may change during the scan, so a stale result is returned but not
            // published.
            if (workspace() == root) state.value = all
            all
        }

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
    val base = "$API/${file.id}/page"
    val durs = sounds.mapValues { it.value.durationMs }
    val shaped = DemoShape.of(file, recorded?.flow, stills, durs) { audioUrl(base, sounds, it) }
    val running = busy.work[file.id]
    val read = busy.speaking.contains(file.id)
    // The response is built on the IO pool, where it may block.
    return runInterruptible(Dispatchers.IO) {
      buildResponse(recorded, file, shaped, this, running, busy, root, base, read)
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

  private fun fittedLine(calls: List<List<StepCall>>, steps: List<ChromeStep>, line: Int): RecordedLine {
    // The line must be a valid index into the steps; the calls may be shorter.
    val step = steps[line]
    // Appends the calls recorded for this step, if any.
    val called = calls.getOrElse(line) { emptyList() }.joinToString("; ") { line(it) }
    // A draft "click Save" with calls a and b reads "click Save (called a; b)".
    return RecordedLine(line, StepText.draft(step).orEmpty() + if (called.isEmpty()) "" else " (called $called)",
      step.pageTitle)
  }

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
            video = if (recorded != null && video != null) {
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
                API,
            ),
            playUrl = "$base/index.html".takeIf { video != null },
            downloadUrl = "$API/${file.id}/download".takeIf { video != null },
            thumbnailUrl = "$API/${file.id}/thumbnail.jpg".takeIf { video != null },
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
        const val API = "/api/video-demos"

        private const val TITLE = 120
        private const val LINE = 600
        private const val MAX_SOURCE = 400000
        private const val SETTLED_MS = 700L
        private const val BEFORE_MS = 100L

        private const val NO_VIDEO =
            "This recording has no video, so no demo can be made of it. Record it again in Chrome."
        private const val NOT_RECORDED = "This demo has no take yet: record it in Chrome first."

        /** The download filename for a demo: its title as a folder name, plus `.zip`. */
        fun downloadName(title: String): String = "${VideoPage.folderName(title)}.zip"

        /** The first non-empty line of the source — its title (leading '#' stripped, capped). */
        internal fun titleOf(source: String): String =
            source.lineSequence().map(::cleanLine).firstOrNull { it.isNotEmpty() }?.take(TITLE) ?: "Demo"

        /**
         * For example, "  ## Intro " becomes "Intro".
         */
        private fun cleanLine(line: String) = line.trim().trimStart('#').trim()
    }
}
