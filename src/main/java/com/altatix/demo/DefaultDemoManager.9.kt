package com.altatix.demo

import com.altatix.client.Json
import com.altatix.client.request.DemoScript
import com.altatix.client.response.DemoCaptureStatus
import com.altatix.client.response.DemoCheckpoint
import com.altatix.client.response.DemoFrame
import com.altatix.client.response.DemoJobResponse
import com.altatix.client.response.DemoRecording
import com.altatix.demo.chrome.ChromeDemo
import com.altatix.demo.chrome.ChromeFlows
import com.altatix.notification.Link
import com.altatix.notification.Notifier
import com.altatix.notification.Running
import com.altatix.notification.Work
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/** Turns recorded flows into demo jobs. */
class DefaultDemoManager(
    private val home: (Path) -> Path,
    private val workspace: () -> Path?,
    private val notifier: Notifier = Notifier { Work.Noop },
    private val renderer: DemoRenderer = ChromatonVideo(),
    private val video: DemoVideo = ChromatonDemoVideo(),
) : DemoManager {
    // SupervisorJob keeps one failed or cancelled publish from cancelling the others. The empty
    // handler drops anything a worker throws, so publish has to record its own failures in the job
    // book and the notifier.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, _ -> })
    private val state = JobBook()
    private val slot = JobSlot()

    /** The export for one demo. */
    private class Kept(
        val id: String,
        val dir: Path,
        val job: DemoJobResponse,
        val script: DemoScript,
        val recording: DemoRecording,
    )

    /** Carries out the publish, in the background, reporting through the notifier. */
    private suspend fun publish(
        id: String,
        dir: Path,
        recording: DemoRecording,
        script: DemoScript,
        formats: List<String>,
        work: Running,
    ) {
        try {
            val hint = "demo.html"
            val output = fileIn(dir)
            // Both formats use both renderers, mp4 alone uses only the video recorder, and every
            // other list, including an empty one, renders html.
            val receipt = when {
                "html" in formats && "mp4" in formats -> DemoStudio(output, this.renderer, video).render(recording, script, dir)
                "mp4" in formats -> DemoStudio(output, recorder = video).render(recording, script, dir)
                else -> DemoStudio(output, this.renderer).render(recording, script, dir)
            }
            val assets =
                recording.checkpoints
                    .mapNotNull { it.video }
                    .map {
                        // The asset path is null when no workspace is open at the time the asset
                        // is resolved.
                        val file = workspace()?.let { root ->
                            RecordingFiles.resolveExisting(home(root).normalize())
                        }?.resolve(id)?.resolve(it.path)
                        RecordingFiles.asset(fileIn(dir), file)
                    }
            val finished = jobFrom(
                id,
                recording,
                receipt,
                receipt.format,
                assets,
                checkpoints = recording.checkpoints.size,
                failing = recording.checkpoints.any { it.failure != null || it.verification?.ok == false },
                narrated = script.scenes.any { it.narration != null && !it.unsaid },
                duration = script.scenes.sumOf { it.duration },
                hint = hint,
            )
            set(id) { finished }
            work.succeeded(jobSummary(finished))
        } catch (e: DemoException) {
            set(id) { it.failed(e.message) }
            work.failed(e.message)
        } catch (e: Exception) {
            // Falls back to a fixed message when the exception has none.
            val message = e.message ?: "The demo could not be published."
            set(id) { it.failed(message) }
            work.failed(message)
        }
    }

    override suspend fun exportRecording(id: String, formats: List<String>): DemoJobResponse {
        val root = workspace() ?: throw DemoException(409, "Open a folder first.")
        val refusal = "A demo is already being captured or exported. Wait for it, or cancel it."
        if (id in slot.running) throw DemoException(409, refusal)
        // The id is checked before it is ever resolved against the file system.
        if (!id.matches(ID)) throw DemoException(404, "There is no demo $id.")
        // An empty list passes this check, and publish then renders html only.
        if (formats.any { it != "html" && it != "mp4" }) throw DemoException(422, "Unsupported demo formats.")
        val work =
            runInterruptible(Dispatchers.IO) {
                val dir = home(root).normalize().resolve(RecordingFiles.ROOT).resolve(id)
                // A demo exists only if its directory holds recording.json.
                if (!Files.isRegularFile(dir.resolve("recording.json"))) throw DemoException(404, "There is no demo $id.")
                val recording = RecordingFiles.read(dir)
                val script =
                    RecordingFiles.file(Json.read(RecordingFiles.read(dir.resolve("script.json"))))
                        ?: throw DemoException(422, "This recording has no demo script.")
                // The rendered result is not kept; only an exception from render stops the export
                // here.
                DemoScript(script.title, script.origin, script.theme, script.record.copy(formats = formats), script.scenes)
                    .render()
                Kept(id, dir, job = DemoJobResponse(id, script.title, recording.environment, recording.workspace, "queued", "Queued", recording.startedAt, null, recording, null, script), script, recording)
            }
        if (!slot.busy.compareAndSet(false, true)) throw DemoException(409, refusal)
        return republish(work, formats)
    }

    /** Publishes a kept demo again in the background. */
    private fun republish(demo: Kept, formats: List<String>): DemoJobResponse {
        if (!slot.busy.compareAndSet(false, true))
            throw DemoException(409, "A demo is already being captured or exported. Wait for it, or cancel it.")
        try {
            val job = demo.job.copy(status = "exporting", phase = "Exporting", error = null)
            state.update { it.markExporting(demo, job) }
            val worker =
                scope.launch(start = CoroutineStart.LAZY) {
                    val work =
                        notifier.begin(
                            Work(
                                kind = "demo",
                                title = "Demo · ${job.title}",
                                workspace = job.workspace,
                                link = Link.demo(demo.id, "/api/demo/jobs/${demo.id}/files/demo.html"),
                            ),
                        )
                    try {
                        publish(demo.id, demo.dir, demo.recording, demo.script, formats, work)
                    } catch (e: CancellationException) {
                        set(demo.id) {
                            it.copy(
                                status = "cancelled",
                                phase = "Cancelled",
                                error = "Cancelled; the scenes are kept.",
                            )
                        }
                        work.cancelled()
                        // Rethrown so the coroutine still ends as cancelled after the job and the
                        // notice are marked.
                        throw e
                    }
                }
            slot.start(demo.id, worker)
            return job
        } catch (failure: Throwable) {
            // The busy flag is cleared only when no worker is registered, so a late failure never
            // frees a slot that a running export holds.
            if (slot.running.isEmpty()) slot.busy.set(false)
            throw failure
        }
    }

    override suspend fun fromRecording(recorded: ChromeFlows.Recorded): DemoJobResponse {
        val root = workspace() ?: throw DemoException(409, "Open a folder first.")
        // The demo is built from the pictures the recorder took.
        val built = ChromeDemo.build(recorded.flow, recorded.shots)
        // This is checked before the slot is taken, so an empty recording never blocks other
        // demos.
        if (built.frames.isEmpty())
            throw DemoException(
                409,
                "This recording has no pictures to make a demo of. " +
                    "Record it again with the latest wtfcode recorder.",
            )

        val refusal = "A demo is already being captured or exported. Wait for it, or cancel it."
        if (!slot.busy.compareAndSet(false, true)) throw DemoException(409, refusal)
        try {
            val id = UUID.randomUUID().toString()
            val now = System.currentTimeMillis()
        val (dir, recording) =
            runInterruptible(Dispatchers.IO) {
                val dir = RecordingFiles.newDirectory(home(root), root, id)
                val images = Files.createDirectories(dir.resolve("checkpoints"))
                val checkpoints =
                    built.frames.map { frame ->
                        val kept = Files.copy(frame.picture, images.resolve("${frame.scene}.jpg"))
                        val source =
                            ImageIO.read(kept.toFile())
                                ?: throw DemoException(422, "A picture of this recording cannot be read.")
                        // Without a viewport, the height keeps the picture's own aspect.
                        val width = frame.viewport?.width ?: source.width
                        // Without a viewport, the width is the picture's own and this works out to
                        // the picture's height. coerceAtLeast(1) keeps a zero-width picture from
                        // dividing by zero.
                        val height = frame.viewport?.height ?: source.height * width / source.width.coerceAtLeast(1)
                        // first throws when no scene has the frame's id.
                        val scene = built.script.scenes.first { it.id == frame.scene }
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
                                    scroll = 0.0,
                                    activity = 0.0,
                                    box = frame.focus?.let { mapOf("focus" to it) } ?: emptyMap(),
                                ),
                            image = RecordingFiles.asset(dir, kept),
                        )
                    }
                Files.writeString(dir.resolve("script.json"), Json.write(built.script))
                dir to
                    DemoRecording(
                        id = id,
                        title = built.script.title,
                        workspace = root.toString(),
                        target = built.script.origin.orEmpty(),
                        startedAt = now,
                        endedAt = now,
                        status = DemoCaptureStatus.SUCCEEDED,
                        checkpoints = checkpoints,
                        environment = "web",
                    )
            }
            RecordingFiles.save(dir, recording)

            val job =
                DemoJobResponse(
                    id = id,
                    title = built.script.title,
                    environment = "web",
                    workspace = root.toString(),
                    status = "exporting",
                    phase = "Exporting",
                    startedAt = now,
                    recording = recording,
                    script = built.script,
                )
            state.update { it.markFromRecording(id, job) }
            // The slot is released here because republish must claim it again with its own
            // compareAndSet.
            slot.release()
            return republish(Kept(id, dir, job, built.script, recording), listOf("html"))
        } catch (failure: Throwable) {
            if (slot.running.isEmpty()) slot.busy.set(false)
            throw failure
        }
    }

    override suspend fun frame(id: String, scene: String): Path {
        val root = workspace() ?: throw DemoException(409, "Open a folder first.")
        if (!id.matches(ID)) throw DemoException(404, "There is no demo $id.")
        return runInterruptible(Dispatchers.IO) {
            val boundary = home(root).normalize()
            val dir = RecordingFiles.resolveExisting(boundary).resolve(id)
            if (!Files.isRegularFile(dir.resolve("recording.json"))) throw DemoException(404, "There is no demo $id.")
            val recording = RecordingFiles.read(dir)
            val checkpoint =
                recording.checkpoints.firstOrNull { it.id == scene } ?: throw DemoException(404, "Demo $id has no picture of $scene.")
            // The picture must stay inside the demo's directory.
            val file = dir.resolve(checkpoint.image.path).normalize()
            // After normalize, a stored path such as "../x" ends up outside dir, and startsWith
            // rejects it.
            if (file.startsWith(dir) && Files.isRegularFile(file)) return@runInterruptible file
            throw DemoException(404, "Demo $id has no picture of $scene.")
        }
    }

    companion object {
        /**
         * Only whole lowercase UUIDs match, the form UUID.randomUUID().toString() gives, so an id
         * never holds a slash or dot when it is used as a path segment.
         */
        private val ID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    }
}
