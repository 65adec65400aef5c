package com.altatix.demo.export

import com.altatix.demo.DemoException
import com.altatix.demo.present.DemoTimeline
import com.altatix.demo.present.FrameRenderer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Encodes the demo to a video. The frames are rendered one at a time, piped straight into FFmpeg,
 * and written to a temporary file that is only renamed into place once finishing succeeded, so any
 * failure leaves no partial video. It also writes the subtitles and a poster frame beside it, and
 * the whole draft is removed again when anything goes wrong.
 *
 * @param threads how many threads the encoder may use. By default half the cores, kept between
 *   one and four.
 * @param ffmpeg finds the FFmpeg binary, or returns null when it is not installed.
 */
class VideoExporter(
    private val threads: Int = (Runtime.getRuntime().availableProcessors() / 2).coerceIn(1, 4),
    private val ffmpeg: () -> Path? = { Ffmpeg.find() },
) : DemoExporter {
    init {
        require(threads >= 1) { "The encoder needs at least one thread." }
    }

    override val format: String = "mp4"

    override suspend fun export(
        timeline: DemoTimeline,
        recording: Path,
        out: Path,
    ): List<ExportedFile> {
        val binary = ffmpeg() ?: throw DemoException(503, Ffmpeg.MISSING)
        val renderer = FrameRenderer(timeline, recording)
        val draft = out.resolve("demo.part.mp4")
        val log = out.resolve("ffmpeg.log")

        // FFmpeg writes to the draft; it is moved into place only once encoding finished.
        val process = runInterruptible(Dispatchers.IO) {
            // With rawvideo bgr24 input, every frame on stdin must be exactly width × height × 3
            // bytes, so 1280×720 needs 2,764,800 bytes. The -y flag overwrites a draft left over
            // from an earlier run.
            ProcessBuilder(
                binary.toString(),
                "-hide_banner",
                "-loglevel", "error",
                "-y",
                "-f", "rawvideo",
                "-pix_fmt", "bgr24",
                "-s", "${timeline.width}x${timeline.height}",
                "-r", "${timeline.fps}",
                "-i", "-",
                "-c:v", "libx264",
                "-threads", "$threads",
                "-preset", "veryfast",
                "-crf", "20",
                "-pix_fmt", "yuv420p",
                "-movflags", "+faststart",
                "-f", "mp4",
                "$draft",
            ).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(log.toFile())
                .start()
        }

        // Cancelling the coroutine does not stop the FFmpeg process on its own, so a watchdog
        // kills it if the export is cancelled before it finished. The finally below also destroys
        // the process on every path where it did not finish.
        val finished = AtomicBoolean(false)
        try {
            coroutineScope {
                val watchdog = launch {
                    try {
                        awaitCancellation()
                    } finally {
                        if (!finished.get()) process.destroyForcibly()
                    }
                }

                val exit = withContext(Dispatchers.IO) {
                    // Integer division drops any partial frame, so 10,500 ms at 30 fps gives 315
                    // frames.
                    val frames = timeline.durationMs * timeline.fps / 1000
                    // buffered so each frame is not one write into the pipe, and closed by `use` on
                    // every path, so a cancellation or a failure mid-write cannot leave FFmpeg waiting
                    // for input that will never come.
                    process.outputStream.buffered(1 shl 20).use { pipe ->
                        for (n in 0 until frames) {
                            // Blocking writes into the pipe do not notice cancellation, so it is
                            // checked between frames.
                            ensureActive()
                            // Each frame is taken at its own timestamp in milliseconds, rounded
                            // down, so at 30 fps frame 1 is at 33 ms and frame 2 at 66 ms.
                            pipe.write(renderer.frame(n * 1000 / timeline.fps))
                        }
                    }
                    // FFmpeg only finishes once its stdin reaches end of input, so this wait must
                    // come after the pipe is closed.
                    runInterruptible { process.waitFor() }
                }
                // Set before the watchdog is cancelled, so the watchdog's finally sees the process
                // as finished and leaves it alone.
                finished.set(true)
                watchdog.cancel()

                if (exit != 0) FfmpegRun.failed("the video", exit, runCatching { Files.readString(log) }.getOrDefault(""))
            }
            return runInterruptible(Dispatchers.IO) {
                exportFiles(out, draft, timeline, log, renderer)
            }
        } finally {
            // Best-effort cleanup: a delete failure must not mask the real render or
            // FFmpeg exception that is propagating from the try block.
            if (!finished.get()) process.destroyForcibly()
            // After a successful move the draft no longer exists, so this only removes a draft
            // from a failed run.
            runCatching { Files.deleteIfExists(draft) }
        }
    }

    private fun exportFiles(
        out: Path,
        draft: Path,
        timeline: DemoTimeline,
        log: Path,
        renderer: FrameRenderer,
    ): List<ExportedFile> {
        // Finished: move the draft into place, then write the rest beside it.
        val video = out.resolve("demo.mp4")
        // The draft sits in the same directory as the video, so the move can be a single rename,
        // and it replaces any earlier video.
        Files.move(draft, video, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)

        val subtitles = out.resolve("demo.srt")
        Files.writeString(subtitles, Subtitles.srt(timeline))

        // The poster shows the start of the first frame scene, or the very start if there is none.
        val poster = out.resolve("poster.png")
        val firstShot = timeline.scenes.firstOrNull { it.kind == DemoTimeline.FRAME }
        renderer.writePng(firstShot?.startMs ?: 0L, poster)

        // The log is removed only here, on success, so after a failure it stays in the output
        // directory.
        Files.deleteIfExists(log)

        return listOf(
            ExportedFile("mp4", video),
            ExportedFile("srt", subtitles),
            ExportedFile("poster", poster),
        )
    }
}
