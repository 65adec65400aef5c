package com.altatix.demo.video.timeline

/**
 * A scene placed on the finished video's own timeline.
 *
 * @param voiceMs a voiced scene's spoken length.
 */
data class TimedScene(
    val id: String,
    val moments: List<Long>,
    val voiceMs: Long,
)
