/*
 * Builds a demo's MP4 with ffmpeg in two passes. SceneRender encodes each shown cut to a .ts part
 * in work, and a part already there under the same key is used again. A concat list then joins the
 * parts by stream copy while the voices are delayed to their times and mixed in. The result is
 * moved into place, and the said lines are written beside it as subtitles.
 */
package com.altatix.demo.video.render

import com.altatix.demo.export.FfmpegRun
import com.altatix.demo.export.Subtitles
import com.altatix.demo.present.DemoTimeline
import com.altatix.demo.present.TimelineScene
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Makes a demo's MP4: each scene cut is encoded on its own (a cut already encoded under the same
 * key is used again), then the cuts are joined and the voices laid on at their times, with the
 * spoken lines beside it as subtitles.
 */
object DemoMp4 {

    /** A line said from [fromMs] until [untilMs] of the finished video. */
    data class Said(val text: String, val fromMs: Long, val untilMs: Long)

    /** How many cuts had to be encoded, the others being found already made. */
    data class Exported(val encoded: Int)

    /**
     * Writes `demo.mp4` and `demo.srt` into [directory]; the encoded cuts are kept in [work].
     * [notify] is told before each cut which one of how many it is.
     */
    suspend fun export(
        ffmpeg: Path,
        video: Path,
        width: Int,
        height: Int,
        cuts: List<SceneCut>,
        said: List<Said>,
        directory: Path,
        work: Path,
        notify: suspend (Int, Int) -> Unit,
    ): Exported {
        // The encoder wants an even picture size.
        val w = width - width % 2
        /**
         * For example 1281 by 721 becomes 1280 by 720; even sizes stay as they are.
         */
        val h = height - height % 2
        /**
         * Cuts with no frames add no part, but the voices below come from every cut, frameless
         * ones included; with nothing shown the check throws IllegalStateException.
         */
        val shown = cuts.filter { it.frames > 0 }
        check(shown.isNotEmpty()) { "This demo has nothing to show yet." }
        runInterruptible(Dispatchers.IO) { Files.createDirectories(work) }
        var encoded = 0
        val parts = shown.mapIndexed { index, cut ->
            notify(index + 1, shown.size)
            val part = runInterruptible(Dispatchers.IO) { work.resolve(SceneRender.key(video, w, h, cut) + ".ts") }
            // A part is encoded only when its file is missing, and encoded counts just those;
            // notify is called for every shown cut, reused or not.
            if (!Files.isRegularFile(part)) {
                SceneRender.render(ffmpeg, video, w, h, cut, part, THREADS)
                encoded++
            }
            part
        }
        val list = work.resolve("scenes.txt")
        runInterruptible(Dispatchers.IO) {
            // The list reads "ffconcat version 1.0" and then one file line per part; the names are
            // bare, so ffmpeg finds the parts beside the list in work.
            Files.writeString(list, "ffconcat version 1.0\n" + parts.joinToString("") { "file '${it.fileName}'\n" })
        }

        val voices = cuts.filter { it.audio != null }
        val args = buildList {
            addAll(listOf("-f", "concat", "-i", list.toString()))
            for (cut in voices) addAll(listOf("-i", cut.audio.toString()))
            if (voices.isNotEmpty()) {
                // Input 0 is the joined video and voice i is input i+1; voices at 0 and 4200 ms
                // give
                // [1:a]adelay=0:all=1[a0];[2:a]adelay=4200:all=1[a1];[a0][a1]amix=inputs=2:normalize=0[a],
                // and normalize=0 keeps each voice at its own level.
                val graph = voices.indices.joinToString(";") { "[${it + 1}:a]adelay=${voices[it].atMs}:all=1[a$it]" } +
                    ";" + voices.indices.joinToString("") { "[a$it]" } +
                    "amix=inputs=${voices.size}:normalize=0[a]"
                addAll(listOf("-filter_complex", graph, "-map", "0:v", "-map", "[a]", "-c:a", "aac", "-b:a", "160k"))
            } else {
                addAll(listOf("-map", "0:v"))
            }
            // The joined video is copied, not encoded again; faststart puts the index at the front
            // of the file.
            addAll(listOf("-c:v", "copy", "-movflags", "+faststart", "-f", "mp4"))
        }
        /**
         * The draft becomes demo.mp4 only after FfmpegRun.run returns, so an earlier demo.mp4 is
         * replaced only by a finished run; the finally removes the draft after a failure.
         */
        val draft = directory.resolve("demo.part.mp4")
        try {
            FfmpegRun.run(ffmpeg, args, draft)
            runInterruptible(Dispatchers.IO) {
                Files.move(draft, directory.resolve("demo.mp4"), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                Files.writeString(directory.resolve("demo.srt"), Subtitles.srt(captions(said, w, h)))
            }
        } finally {
            runCatching { Files.deleteIfExists(draft) }
        }
        return Exported(encoded)
    }

    /** The said lines as a timeline of captioned frames, which is what [Subtitles] writes out. */
    private fun captions(said: List<Said>, width: Int, height: Int) = DemoTimeline(
        title = "",
        summary = "",
        surface = "web",
        width = width,
        height = height,
        scenes = said.mapIndexed { index, it ->
            TimelineScene(
                "said-$index", DemoTimeline.FRAME, "", it.text, null, width, height, null, 1.0,
                it.fromMs, it.untilMs - it.fromMs,
            )
        },
    )

    /**
     * Half the processors, kept between 1 and 4: 12 cores give 4, and 2 cores give 1.
     */
    private val THREADS = (Runtime.getRuntime().availableProcessors() / 2).coerceIn(1, 4)
}
