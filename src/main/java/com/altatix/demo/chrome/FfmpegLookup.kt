package com.altatix.demo.chrome

import com.altatix.demo.export.Ffmpeg
import java.nio.file.Path

/**
 * Resolve the `ffmpeg` binary through [Ffmpeg.find].
 */
suspend fun findFfmpeg(): Path? = Ffmpeg.find()
