package com.altatix.demo.video.render

import com.altatix.client.response.TimelineSegment
import java.nio.file.Path

// One cut: its source segments plus the overlays shown on top of them.
// effect names the cut's effect; camera moves the frame within the cut.
data class SceneCut(
    val id: String,
    val segments: List<TimelineSegment>,
    val shown: List<Shown>,
    val audio: Path? = null,
    val atMs: Long = 0,
    val effect: String = "highlight",
    val camera: List<Move> = emptyList(),
) {
    // A camera move between frames from and until, to x/y at the given zoom and easing.
    data class Move(val from: Int, val until: Int, val x: Double, val y: Double, val zoom: Double, val ease: Int)

    // total frames across all of this cut's segments.
    val frames: Int get() = segments.sumOf { it.frames }
}
