package com.altatix.demo.video.script

import com.altatix.client.request.ChromeName
import java.nio.file.Path

/** One scene placed side by side: what was asked for, and what was recorded. */
data class ReconcilingScene(
    val id: String,
    val voice: String,
    val asked: List<AskedLine>,
    val extras: List<RecordedLine>,
    val differs: Boolean,
    val picture: Path? = null,
    val names: List<ChromeName> = emptyList(),
)
