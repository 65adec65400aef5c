package com.altatix.speech

import java.nio.file.Path

/** One spoken line: its WAV [file] and how long it plays. */
data class Speech(val file: Path, val durationMs: Long)
