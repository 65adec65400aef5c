package com.altatix.demo.video.script

/** How a recording lined up with the script, scene by scene. */
data class Reconciling(
    val title: String,
    val origin: String,
    val scenes: List<ReconcilingScene>,
    /** Recorded lines that no scene claimed. */
    val loose: List<RecordedLine> = emptyList(),
    val guidance: String = "",
)
