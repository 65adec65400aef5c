package com.altatix.demo.export

import com.altatix.demo.present.DemoTimeline

/** Captions as an .srt subtitle file: every captioned frame becomes a cue on the timeline. */
object Subtitles {
    /** The timeline as .srt text, with a trailing newline, or empty when nothing is narrated. */
    fun srt(timeline: DemoTimeline): String = timeline.scenes
        .filter { it.kind == DemoTimeline.FRAME && it.caption.isNotBlank() }
        .mapIndexed { i, s ->
            "${i + 1}\n${time(s.startMs)} --> ${time(s.startMs + s.durationMs)}\n${s.caption.trim()}\n"
        }
        .joinToString("\n")

    /** `HH:MM:SS,mmm`, the subtitle clock. */
    private fun time(ms: Long): String = "%02d:%02d:%02d,%03d".format(
        ms / 3_600_000,
        (ms / 60_000) % 60,
        (ms / 1_000) % 60,
        ms % 1_000,
    )
}
