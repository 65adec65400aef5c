package com.altatix.demo.video.script

/** One recorded step and its text. */
data class RecordedLine(
    val step: Int,
    val text: String,
    val page: String = "",
)
