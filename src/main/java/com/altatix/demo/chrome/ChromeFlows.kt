package com.altatix.demo.chrome

import com.altatix.client.Json
import com.altatix.client.request.ChromeFlowRequest
import com.altatix.client.request.DemoScript
import com.altatix.client.response.ChromeFlowResponse
import com.altatix.client.response.ChromeRecordedStep
import com.altatix.client.response.ChromeVideoResponse
import com.altatix.demo.DemoException
import com.altatix.demo.export.Ffmpeg
import com.altatix.demo.export.FfmpegRun
import com.altatix.demo.video.timeline.Still
import com.altatix.demo.video.timeline.Stills
import com.altatix.notification.Link
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Base64
import java.util.Comparator
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Demo flows recorded in Chrome: one folder per recording under the workspace's chrome folder,
 * each keeping the raw [ChromeFlowRequest], its screenshots and, when the tab was recorded, its video.
 */
class ChromeFlows(
    private val home: (Path) -> Path,
    private val workspace: () -> Path?,
    private val check: (DemoScript) -> List<String>,
    private val notifier: Notifier = Notifier.NONE,
    /** Finds the FFmpeg binary; null when there is none. */
    private val ffmpeg: suspend () -> Path? = { null },
) {
    private val state = MutableStateFlow<List<ChromeFlowResponse>>(emptyList())
    val flows: StateFlow<List<ChromeFlowResponse>> = state.asStateFlow()
    /** One mutex per flow: a second request waits for the first frame instead of decoding it twice. */
    private val reading = ConcurrentHashMap<String, Mutex>()

    /** Stage an uploaded video until its recording is saved; uploads older than a day are cleared first. */
    suspend fun upload(receive: suspend (Path) -> Long): Map<String, String> {
        val root = root()
        val id = UUID.randomUUID().toString()
        val uploads = runInterruptible(Dispatchers.IO) {
            // Stale uploads are pruned on every new upload; a file that fails to delete is left
            // for next time.
            Files.createDirectories(folder(root).resolve(UPLOADS)).also { dir ->
                val old = System.currentTimeMillis() - UPLOAD_KEPT_MS
                // The listing is collected before deleting, so the directory is not changed while
                // being streamed.
                Files.list(dir).use { it.toList() }
                    .filter { Files.getLastModifiedTime(it).toMillis() < old }
                    .forEach { runCatching { Files.deleteIfExists(it) } }
            }
        }
        // The returned id is what save expects back as video.id.
        receive(uploads.resolve(id + UPLOAD))
        return mapOf("id" to id)
    }

    /** Save one recording; its screenshots move to files beside it. */
    suspend fun save(flow: ChromeFlowRequest): ChromeFlowResponse {
        // require's message lambda throws first, so the caller gets this DemoException, not an
        // IllegalArgumentException.
        require(flow.steps.isNotEmpty()) { throw DemoException(400, "Nothing was recorded: click through the app, then stop.") }
        require(flow.steps.size <= MAX_STEPS) {
            throw DemoException(400, "A recording keeps at most $MAX_STEPS steps; stop sooner and record the rest as another.")
        }
        val id = flow.video?.id
        // The id names a staged upload file; only UUID-shaped text passes, so it cannot reach
        // outside the uploads folder.
        require(id == null || ID.matches(id)) { throw DemoException(400, "There is no such video.") }
        val root = root()
        // Convert before anything touches disk.
        val converted = ChromeScript.convert(flow)
        val uid = UUID.randomUUID().toString()
        val dir = runInterruptible(Dispatchers.IO) { Files.createDirectories(folder(root).resolve(uid)) }
        val video = flow.video?.let { keepVideo(folder(root).resolve(UPLOADS).resolve(it.id + UPLOAD), dir, it.container) }
        val response = runInterruptible(Dispatchers.IO) {
            val shots = flow.steps.mapIndexed { index, step -> step.shot?.let { shot(dir, index, it) } }
            val notes = converted.notes + listOfNotNull(
                "The tab's video did not arrive: record it again.".takeIf { flow.video != null && video == null },
                "Chrome could only record this tab at low quality; the video may be soft.".takeIf {
                    flow.video?.encoder == LOW_QUALITY && video != null
                },
            )
            val kept = Kept(
                id = uid,
                createdAt = System.currentTimeMillis(),
                // Screenshots move to disk and the stored flow drops its inline copies: one copy.
                flow = flow.copy(steps = flow.steps.map { it.copy(shot = null) }, video = video?.let { flow.video }),
                shots = shots.map { it != null },
                notes = notes,
            )
            write(dir.resolve(FLOW), kept)
            kept.response(dir)
        }
        state.value = list()
        notifier.begin(
            Work("demo", "Recording “${response.title}”", root.toString(), Link.recording(response.id), true),
        ).done("${response.steps} step${if (response.steps == 1) "" else "s"} from Chrome, ready to make into a demo.")
        return response
    }

    /** The saved recordings, newest first, republished to [flows]. */
    suspend fun list(): List<ChromeFlowResponse> {
        // Unlike root(), no workspace means an empty list, not an error.
        val root = workspace() ?: return emptyList()
        val all = runInterruptible(Dispatchers.IO) {
            val folders = folder(root)
            if (!Files.isDirectory(folders)) {
                emptyList()
            } else {
                Files.list(folders).use { it.toList() }
                    .mapNotNull { runCatching { Json.mapper.readValue(it.resolve(FLOW).toFile(), Kept::class.java).response(it) }.getOrNull() }
                    .sortedByDescending { it.createdAt }
            }
        }
        state.value = all
        return all
    }

    /** One recording with everything needed to turn it into a demo. */
    suspend fun get(id: String): ChromeFlowResponse {
        if (!ID.matches(id)) throw DemoException(404, "There is no Chrome recording $id.")
        val root = root()
        return runInterruptible(Dispatchers.IO) {
            val file = folder(root).resolve(id).resolve(FLOW)
            if (!Files.isRegularFile(file)) throw DemoException(404, "There is no Chrome recording $id.")
            Json.mapper.readValue(file.toFile(), Kept::class.java).response(file.parent)
        }
    }

    /** One recording, raw: the flow verbatim and the screenshots still on their files. */
    suspend fun recorded(id: String): Recorded {
        if (!ID.matches(id)) throw DemoException(404, "There is no recording $id.")
        val root = root()
        return runInterruptible(Dispatchers.IO) {
            val dir = folder(root).resolve(id)
            val file = dir.resolve(FLOW)
            if (!Files.isRegularFile(file)) throw DemoException(404, "There is no recording $id.")
            val kept = Json.mapper.readValue(file.toFile(), Kept::class.java)
            Recorded(
                id = id,
                flow = kept.flow,
                shots = kept.shots.mapIndexed { index, taken ->
                    dir.resolve(SHOTS).resolve("$index.jpg").takeIf { taken && Files.isRegularFile(it) }
                },
                video = dir.videoIn().takeIf { kept.flow.video != null },
                createdAt = kept.createdAt,
            )
        }
    }

    /** One recording's screenshot file. */
    suspend fun shot(id: String, index: Int): Path {
        // The index range matches MAX_STEPS, so only indexes a recording can hold are looked up.
        if (!ID.matches(id) || index !in 0..<MAX_STEPS) throw DemoException(404, "There is no such screenshot.")
        val root = root()
        return runInterruptible(Dispatchers.IO) {
            folder(root).resolve(id).resolve(SHOTS).resolve("$index.jpg").takeIf { Files.isRegularFile(it) }
                ?: throw DemoException(404, "There is no such screenshot.")
        }
    }

    /** The recording's scene-change thumbnails. Empty when there is no video. */
    suspend fun stills(id: String, kept: Boolean = false): List<Still> {
        val recorded = recorded(id)
        val video = recorded.video ?: return emptyList()
        val stills = video.resolveSibling(STILLS)
        // With kept, only read what an earlier detection saved: never decode from that path.
        if (kept) return runInterruptible(Dispatchers.IO) {
            // An unreadable cache reads as no stills here, since this path never decodes.
            if (Files.isRegularFile(stills)) runCatching { Json.mapper.readValue(stills.toFile(), Array<Still>::class.java).toList() }.getOrDefault(emptyList()) else emptyList()
        }
        // Detection runs once per recording; a second caller waits for it instead of decoding again.
        return reading.computeIfAbsent(id) { Mutex() }.withLock {
            val cached = runInterruptible(Dispatchers.IO) {
                // An unreadable cache is treated as absent, so detection runs again and overwrites
                // it.
                if (Files.isRegularFile(stills)) runCatching { Json.mapper.readValue(stills.toFile(), Array<Still>::class.java).toList() }.getOrNull() else null
            }
            cached ?: run {
                // No FFmpeg means no stills.
                val binary = ffmpeg() ?: return@run emptyList<Still>()
                // Without video metadata the duration passed is 0.
                Stills.detect(binary, video, recorded.flow.video?.durationMs ?: 0L)
                    .also { runInterruptible(Dispatchers.IO) { Json.mapper.writeValue(stills.toFile(), it) } }
            }
        }
    }

    /**
     * The frame on screen at [atMs], decoded on demand and cached beside the video. Decoding starts a
     * little before the point and trims up to it, so the one frame kept is the one at [atMs].
     */
    suspend fun frame(id: String, atMs: Long): Path {
        val recorded = recorded(id)
        val video = recorded.video ?: throw DemoException(404, "This recording has no video.")
        val binary = ffmpeg() ?: throw DemoException(503, Ffmpeg.MISSING)
        // Clamp the point into the recording, at least one FRAME_MS before its end: with
        // durationMs 10_000, 12_000 becomes 9_950 and -300 becomes 0; a missing or sub-50 ms
        // duration leaves 0 as the only point.
        val at = atMs.coerceIn(0L, ((recorded.flow.video?.durationMs ?: 0L) - FRAME_MS).coerceAtLeast(0L))
        val dir = runInterruptible(Dispatchers.IO) { Files.createDirectories(video.resolveSibling(FRAMES)) }
        // The cache is keyed by the clamped point, so every request past the end shares one file.
        val out = dir.resolve("$at.jpg")
        // The same lock the stills take: two requests for one frame decode once.
        return reading.computeIfAbsent(id) { Mutex() }.withLock {
            // Checked under the lock, so a waiter finds the file the first holder just moved into
            // place.
            if (runInterruptible(Dispatchers.IO) { Files.isRegularFile(out) }) return@withLock out
            // Example: at 5_000 seeks to 3_500 and trims 1.5 s; at 800 seeks to 0 and trims 0.8 s,
            // since the seek never goes below zero.
            val from = (at - SEEK_MS).coerceAtLeast(0L)
            // Seek to shortly before the point, then trim the frames up to it on a 30fps timeline.
            val args = listOf("-ss", "%.3f".format(Locale.ROOT, from / 1_000.0), "-i", video.toString(),
                "-vf", "fps=30:start_time=0,trim=start=${"%.3f".format(Locale.ROOT, (at - from) / 1_000.0)},scale='min($FRAME_WIDTH,iw)':-2",
                "-frames:v", "1", "-q:v", "2", "-f", "image2")
            val draft = dir.resolve("$at.part.jpg")
            FfmpegRun.run(binary, args, draft)
            // A half-written file must not win the cache race against another reader.
            runInterruptible(Dispatchers.IO) { Files.move(draft, out, StandardCopyOption.REPLACE_EXISTING) }
        }
    }

    /** One recording's video file, on disk. */
    suspend fun video(id: String): Path {
        if (!ID.matches(id)) throw DemoException(404, "There is no such video.")
        val root = root()
        return runInterruptible(Dispatchers.IO) {
            folder(root).resolve(id).videoIn() ?: throw DemoException(404, "This recording has no video.")
        }
    }

    /** Forget one recording, screenshots, video and all. */
    suspend fun delete(id: String) {
        if (!ID.matches(id)) throw DemoException(404, "There is no Chrome recording $id.")
        val root = root()
        runInterruptible(Dispatchers.IO) {
            val dir = folder(root).resolve(id)
            // Reverse order puts each path before its parent, so files are deleted before their
            // folders.
            if (Files.isDirectory(dir)) Files.walk(dir).use { walk -> walk.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
        }
        // A call already holding the old mutex keeps its own reference; the next call gets a fresh
        // one.
        reading.remove(id)
        state.value = list()
    }

    private fun root(): Path = workspace() ?: throw DemoException(409, "Open a folder in wtfcode first, then record again.")

    private fun folder(root: Path): Path = home(root).resolve(CHROME)

    /** Write one inline screenshot as JPEG; null when it is not a bounded JPEG data URL. */
    private fun shot(dir: Path, index: Int, picture: String): Path? {
        // Cap the input the pattern is matched against.
        val data = PICTURE.matchEntire(picture.take(PICTURE_MAX + 64))?.groupValues?.get(2)
            ?.takeIf { picture.length <= PICTURE_MAX }?.runCatching { Base64.getDecoder().decode(this) }?.getOrNull()
            ?: return null
        // Named by step index, the same name recorded() and the shot route look for.
        val file = Files.createDirectories(dir.resolve(SHOTS)).resolve("$index.jpg")
        Files.write(file, data)
        return file
    }

    /** Write to a temp file and rename: an interrupted save never leaves a half-written flow. */
    private fun write(file: Path, kept: Kept) {
        // The temp file sits in the target folder, so the move is a rename within one file system.
        val draft = Files.createTempFile(file.parent, "flow-", ".json")
        try {
            Json.mapper.writeValue(draft.toFile(), kept)
            Files.move(draft, file, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the draft is gone and this does nothing; on failure it
            // removes the temp file.
            Files.deleteIfExists(draft)
        }
    }

    /**
     * Move the staged upload into the recording and remux it to MP4 when an FFmpeg binary is around
     * (`-c copy`: re-wrapping the stream, never re-encoding it). When that fails, keep the container
     * Chrome actually produced.
     */
    private suspend fun keepVideo(upload: Path, dir: Path, container: String?): Path? {
        val source = dir.resolve("video.raw")
        val moved = runInterruptible(Dispatchers.IO) {
            // False when the upload never arrived or could not be moved; the caller then records
            // no video.
            Files.isRegularFile(upload) && runCatching { Files.move(upload, source, StandardCopyOption.REPLACE_EXISTING) }.isSuccess
        }
        if (!moved) return null
        val binary = ffmpeg()
        val draft = dir.resolve("video.part.mp4")
        // Remux to a part file first: the final name is decided only after it succeeds.
        val remuxed = binary != null && runCatching {
            // Only the first video stream is kept; +faststart puts the index at the front so
            // playback can begin before the whole file loads.
            FfmpegRun.run(binary, listOf("-i", source.toString(), "-map", "0:v:0", "-c", "copy", "-movflags", "+faststart", "-f", "mp4"), draft)
        }.isSuccess
        return runInterruptible(Dispatchers.IO) {
            if (remuxed) {
                // The raw file is removed only after the remux succeeded.
                Files.deleteIfExists(source)
                Files.move(draft, dir.resolve(VIDEO_MP4), StandardCopyOption.REPLACE_EXISTING)
            } else {
                Files.deleteIfExists(draft)
                // Keep the container Chrome produced so the file always matches its name.
                Files.move(source, dir.resolve(if (container == "webm") VIDEO_WEBM else VIDEO_MP4), StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }

    // MP4 wins when both files exist.
    private fun Path.videoIn(): Path? = listOf(VIDEO_MP4, VIDEO_WEBM).map { resolve(it) }.firstOrNull { Files.isRegularFile(it) }

    private fun Kept.response(folder: Path): ChromeFlowResponse {
        // The script and its checks are rebuilt from the stored flow on every read.
        val converted = ChromeScript.convert(flow)
        val script = converted.script
        return ChromeFlowResponse(
            id = id,
            title = script.title,
            origin = script.origin ?: "",
            createdAt = createdAt,
            steps = flow.steps.size,
            script = script,
            checks = check(script),
            notes = notes,
            shots = shots.mapIndexed { index, kept -> "/api/chrome/flows/$id/shots/$index".takeIf { kept } },
            events = flow.steps.map {
                ChromeRecordedStep(
                    it.action, it.target, if (!it.secret) it.value else null, it.url, it.pageTitle, it.at, it.secret,
                )
            },
            video = flow.video?.let { video ->
                folder.videoIn()?.let {
                    ChromeVideoResponse("/api/chrome/flows/$id/video", video.durationMs, video.width, video.height, Files.size(it), video.startedAt)
                }
            },
        )
    }

    /** Everything kept per recording: the flow without its inline screenshots, and which steps kept one. */
    data class Kept(
        val id: String,
        val createdAt: Long,
        val flow: ChromeFlowRequest,
        val shots: List<Boolean>,
        val notes: List<String>,
    )

    /** What a recording route needs: the flow verbatim and, when captured, the files on disk. */
    data class Recorded(
        val id: String,
        val flow: ChromeFlowRequest,
        val shots: List<Path?>,
        val video: Path? = null,
        val createdAt: Long = 0L,
    )

    companion object {
        /** The most steps a single recording keeps. */
        const val MAX_STEPS = 200

        private const val CHROME = "chrome"
        private const val SHOTS = "shots"
        private const val FLOW = "flow.json"
        private const val UPLOADS = "uploads"
        private const val UPLOAD = ".video"
        private const val VIDEO_MP4 = "video.mp4"
        private const val VIDEO_WEBM = "video.webm"
        private const val STILLS = "stills.json"
        private const val FRAMES = "frames"
        private const val FRAME_MS = 50L
        private const val SEEK_MS = 1_500L
        private const val FRAME_WIDTH = 1600
        // The encoder reported when the tab could only be recorded at low quality.
        private const val LOW_QUALITY = "mediarecorder"
        // An upload waits here for its save; anything older is abandoned.
        private const val UPLOAD_KEPT_MS = 24 * 60 * 60 * 1_000L

        /**
         * The lowercase form that UUID.toString() produces; ids are checked before they become
         * path segments.
         */
        private val ID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
        /**
         * Only JPEG data URLs match; group 2 is the base64 payload.
         */
        private val PICTURE = Regex("data:image/(jpeg);base64,(.+)", RegexOption.DOT_MATCHES_ALL)
        /**
         * 3_000_000 base64 characters decode to at most about 2.25 MB.
         */
        private const val PICTURE_MAX = 3_000_000
    }
}
