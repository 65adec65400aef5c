package com.altatix.demo.video.timeline

/**
 * A stretch of the capture where the picture doesn't move.
 */
data class Still(val fromMs: Long, val toMs: Long)
