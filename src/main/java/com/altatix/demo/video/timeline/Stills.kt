package com.altatix.demo.video.timeline

import com.altatix.demo.export.FfmpegRun

import java.nio.file.Path

/**
 * Finds the stretches of a capture that never change.
 *
 * ffmpeg's `freezedetect` filter reports, once a still has lasted [MIN_MS], a line
 * when the still begins and one when it ends.
 */
object Stills {

    /** A still only counts once it has held the screen this long. */
    const val MIN_MS = 1_300L

    /** How much of the picture may change and still count as frozen. */
    private const val NOISE = "0.00001"

    private val EVENT = Regex("""lavfi\.freezedetect\.freeze_(start|end):\s*([0-9.]+)""")

    suspend fun detect(ffmpeg: Path, video: Path, durationMs: Long): List<Still> {
        val observed = FfmpegRun.said(
            ffmpeg,
            listOf(
                "-i", video.toString(),
                "-map", "0:v:0", "-an",
                "-vf", "freezedetect=n=$NOISE:d=${MIN_MS / 1000.0}",
                "-f", "null", "-",
            ),
            video.toAbsolutePath().parent,
        )
        return parse(observed, durationMs)
    }

    /**
     * Pairs the filter's start and end lines into stills.
     *
     * A still still open when the output ends is closed at [durationMs].
     */
    fun parse(observed: String, durationMs: Long): List<Still> {
        val stills = mutableListOf<Still>()
        var freezeFrom: Long? = null

        for (event in EVENT.findAll(observed)) {
            // A timecode the pattern matches but that is not a number, such as "1.2.3", is skipped
            // instead of failing the whole parse.
            val timecode = event.groupValues[2].toDoubleOrNull() ?: continue
            // Seconds become whole milliseconds, rounded: 2.3456 s becomes 2346 ms.
            val atMs = Math.round(timecode * 1_000.0)
            when (event.groupValues[1]) {
                "start" -> freezeFrom = atMs
                else -> freezeFrom?.let {
                    // An end with no open start is ignored; a still of zero or negative length is
                    // dropped but still closes the open start.
                    if (atMs > it) stills += Still(it, atMs)
                    freezeFrom = null
                }
            }
        }

        freezeFrom?.let { if (durationMs > it) stills += Still(it, durationMs) }

        return stills
    }
}
