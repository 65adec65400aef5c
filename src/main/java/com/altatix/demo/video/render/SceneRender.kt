/*
 * Encodes one SceneCut into an MPEG-TS clip with ffmpeg and derives a cache key for that clip. key
 * hashes every input that changes the encoded picture, so callers can reuse an earlier file.
 * render writes two PNG overlay layers and their ffconcat lists into a temporary directory beside
 * the output. It then builds a filter graph that trims and concatenates source segments, puts the
 * mark layer under the optional zoompan and the text layer over it, encodes, and moves the result
 * into place. zoom, easing and withinRange build ffmpeg expressions over the output frame number
 * on.
 */
package com.altatix.demo.video.render

import com.altatix.demo.export.FfmpegRun
import com.altatix.demo.video.timeline.Timeline
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Comparator
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Encodes one scene cut of a source video, with its overlays and camera moves, into an MPEG-TS file.
 */
object SceneRender {

    /**
     * Cache key for one encoded scene: the encoder, the source file's path, size and modification time,
     * the output size and everything in the cut.
     */
    fun key(
        video: Path,
        width: Int,
        height: Int,
        cut: SceneCut,
    ): String {
        val keyText = buildString {
            append(ENCODER).append('|')
            // Size and modification time are included, so a source rewritten at the same path
            // gives a new key.
            append(video.toAbsolutePath()).append('|').append(Files.size(video)).append('|')
                .append(Files.getLastModifiedTime(video).toMillis())
            append('|').append(width).append('x').append(height)
            for (s in cut.segments) append("|s").append(s.fromFrame).append(',').append(s.frames).append(',').append(s.hold)
            for (o in cut.shown) append("|o").append(o.from).append(',').append(o.until).append(',')
                .append(o.text).append(',').append(o.ring).append(',').append(o.box)
            append("|e").append(cut.effect)
            for (m in cut.camera) append("|c").append(m)
        }
        val hash = MessageDigest.getInstance("SHA-256").digest(keyText.toByteArray(Charsets.UTF_8))
        // The 64 hex digits of the digest are cut to the first 32, which is 128 bits.
        return hash.joinToString("") { "%02x".format(it) }.take(32)
    }

    /**
     * Encodes one scene into a temporary MPEG-TS file and moves it atomically onto [out].
     * The work directory is removed afterwards, also when the encode fails.
     */
    suspend fun render(ffmpeg: Path, video: Path, width: Int, height: Int, cut: SceneCut, out: Path, threads: Int) {
        require(cut.frames > 0) { "A scene with nothing to show is not encoded." }

        // The work directory sits in out's parent, so the final move stays on one file system,
        // which ATOMIC_MOVE requires.
        val work = runInterruptible(Dispatchers.IO) { Files.createTempDirectory(out.toAbsolutePath().parent, ".scene-") }
        try {
            // Source window the segments read from, starting SEEK_FRAMES before the earliest segment.
            val fromFrame = cut.segments.minOf { it.fromFrame }
            // Example: a segment at frame 100 gives a seek start of 55, and one at frame 30 clamps
            // to 0.
            val firstFrame = (fromFrame - SEEK_FRAMES).coerceAtLeast(0)
            // This bound is exclusive, and a hold needs only its first frame: segments (100, 60
            // frames) and a hold at 300 give 301.
            val lastFrame = cut.segments.maxOf { it.fromFrame + if (it.hold) 1 else it.frames }
            val images = OverlayImages(width, height, cut.effect)

            val (marks, lines) = runInterruptible(Dispatchers.IO) {
                // The mark layer drops the text and the text layer keeps only the text, so rings
                // and boxes are zoomed with the picture while text is not.
                overlays(cut, work, "m") { images.write(it.copy(text = null), work.resolve(it.name)) } to
                    overlays(cut, work, "t") { images.write(Shown(it.from, it.until, text = it.text), work.resolve(it.name)) }
            }

            // Each segment trims its frames out of the seeked window; a hold freezes its first frame.
            val picture = cut.segments.mapIndexed { index, it ->
                val from = it.fromFrame - firstFrame
                // A 30-frame hold trims one frame and clones it 29 more times, giving 30 frames.
                if (it.hold) "[s$index]trim=start_frame=$from:end_frame=${from + 1}," +
                    "setpts=PTS-STARTPTS,tpad=stop_mode=clone:stop=${it.frames - 1}[p$index]"
                else "[s$index]trim=start_frame=$from:end_frame=${from + it.frames}," +
                    "setpts=PTS-STARTPTS[p$index]"
            }
            val graph = buildString {
                // split makes one copy of the scaled source per segment, each labelled [sN].
                append("[0:v]fps=${Timeline.FPS}:start_time=0,scale=$width:$height:flags=lanczos+accurate_rnd,setsar=1,split=${cut.segments.size}")
                for (index in cut.segments.indices) append("[s$index]")
                append(';').append(picture.joinToString(";"))
                append(';')
                for (index in cut.segments.indices) append("[p$index]")
                append("concat=n=${cut.segments.size}:v=1:a=0[v];")
                // eof_action=pass lets the video continue unchanged once the overlay list ends.
                append("[1:v]setpts=PTS-STARTPTS,format=rgba[m];[v][m]overlay=0:0:eof_action=pass:format=auto")
                if (cut.camera.isNotEmpty()) append(",").append(zoom(cut.camera, width, height))
                append("[vm];")
                // The text layer is overlaid after zoompan, so it stays at full frame size; the
                // final conversion to yuv420p suits libx264.
                append("[2:v]setpts=PTS-STARTPTS,format=rgba[c];[vm][c]overlay=0:0:eof_action=pass:format=auto,format=yuv420p[out]")
            }

            val draft = work.resolve("scene.ts")
            // -ss before -i starts the input at firstFrame, so trim offsets are relative to it; -t
            // adds 30 frames of margin, and -frames:v stops output at exactly cut.frames.
            FfmpegRun.run(
                ffmpeg,
                listOf(
                    "-ss", seconds(firstFrame),
                    "-t", seconds(lastFrame - firstFrame + 30),
                    "-i", video.toString(),
                    "-f", "concat", "-safe", "0", "-i", marks.toString(),
                    "-f", "concat", "-safe", "0", "-i", lines.toString(),
                    "-filter_complex", graph,
                    "-map", "[out]", "-an",
                    "-frames:v", cut.frames.toString(),
                    "-c:v", "libx264", "-threads", threads.toString(), "-preset", PRESET, "-crf", CRF,
                    "-g", "60", "-f", "mpegts",
                ),
                draft,
            )
            // Readers of out never see a partly written file, and REPLACE_EXISTING overwrites an
            // earlier encode.
            runInterruptible(Dispatchers.IO) { Files.move(draft, out, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING) }
        } finally {
            // Deepest paths first, so each directory is empty when it is deleted.
            runInterruptible(Dispatchers.IO) {
                // runCatching lets one failed delete not stop the rest or replace the exception
                // from the encode.
                Files.walk(work).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach { runCatching { Files.delete(it) } } }
            }
        }
    }

    private class Named(
        val name: String,
        val from: Int,
        val until: Int,
        val text: String?,
        val ring: Placed?,
        val box: Placed?,
    ) {
        /**
         * Returns a Shown rather than a Named, keeping ring and box but replacing text.
         */
        fun copy(text: String?) = Shown(from, until, text, ring, box)
    }

    private fun overlays(
        cut: SceneCut,
        dir: Path,
        layer: String,
        draw: (Named) -> Path,
    ): Path {
        // With no overlays, one entry spanning the whole scene is still drawn, so both concat
        // inputs always exist.
        val shown = cut.shown.ifEmpty { listOf(Shown(0, cut.frames)) }
        val files = shown.mapIndexed { index, it ->
            draw(Named("$layer$index.png", it.from, it.until, it.text, it.ring, it.box)) to (it.until - it.from)
        }
        val text =
            buildString {
                appendLine("ffconcat version 1.0")
                // Names are relative, so ffmpeg resolves them against the list's directory;
                // durations come from until minus from only, so entries play back to back in list
                // order.
                for ((file, frames) in files) appendLine("file '${file.fileName}'\nduration ${seconds(frames)}")
                // The last file is listed once more, without a duration.
                appendLine("file '${files.last().first.fileName}'")
            }
        val path = dir.resolve("$layer.txt")
        Files.writeString(path, text)
        return path
    }

    /** Builds a zoompan filter that eases into each camera move and centres on its point. */
    fun zoom(
        moves: List<SceneCut.Move>,
        width: Int,
        height: Int,
    ): String {
        // Each move adds (zoom − 1) times its easing: a zoom of 1.5 at easing 0.5 gives 1.25.
        val zoom = "1" + moves.joinToString("") { "+(${formatFixed5(it.zoom - 1)})*${easing(it)}" }
        val inside = moves.joinToString("+") { withinRange(it) }
        val centreX = moves.joinToString("+") { "${withinRange(it)}*${formatFixed5(it.x)}" } +
            "+(1-($inside))*0.5"
        val centreY = moves.joinToString("+") { "${withinRange(it)}*${formatFixed5(it.y)}" } +
            "+(1-($inside))*0.5"
        // clip keeps the crop window inside the frame: centre 0.5, zoom 2 and width 1920 give x =
        // 480; escaped commas keep the graph parser from splitting arguments.
        return "zoompan=" +
            "z='$zoom':" +
            "x='clip(($centreX)*iw-iw/zoom/2\\,0\\,iw-iw/zoom)':" +
            "y='clip(($centreY)*ih-ih/zoom/2\\,0\\,ih-ih/zoom)':" +
            "d=1:s=${width}x$height:fps=${Timeline.FPS},setsar=1"
    }

    private fun easing(move: SceneCut.Move): String {
        // A span of at least 1 keeps the divisions away from zero.
        val span = move.ease.coerceAtLeast(1)
        val raw =
            "clip(min((on-${move.from})/$span\\,(${move.until - 1}-on)/$span)\\,0\\,1)"
        // For from 0, until 100 and ease 20, frame 10 gives raw 0.5 and smoothstep 0.5·0.5·(3−1) =
        // 0.5.
        return "between(on\\,${move.from}\\,${move.until - 1})*$raw*$raw*(3-2*$raw)"
    }

    /**
     * between is inclusive, so until itself is outside the move.
     */
    private fun withinRange(move: SceneCut.Move): String = "between(on\\,${move.from}\\,${move.until - 1})"

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the default locale.
     */
    private fun seconds(frames: Int): String = "%.6f".format(Locale.ROOT, frames.toDouble() / Timeline.FPS)

    private fun formatFixed5(value: Double): String = "%.5f".format(Locale.ROOT, value)

    private const val SEEK_FRAMES = 45
    /**
     * This string is hashed into key, so changing PRESET or CRF without changing it leaves old
     * cached scenes matching.
     */
    private const val ENCODER = "x264-slow-crf16-v2"
    private const val PRESET = "slow"
    private const val CRF = "16"
}
