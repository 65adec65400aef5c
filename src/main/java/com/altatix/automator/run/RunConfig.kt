/*
 * Settings for one run; the runner reads them for its output folder, each context's viewport and
 * scale, the saved session, video and screenshots.
 */
package com.altatix.automator.run

import java.nio.file.Path

/** A browser viewport, in CSS pixels. */
data class Viewport(val width: Int, val height: Int)

/**
 * Passed to each browser context as its device scale factor.
 */
data class CaptureOptions(val deviceScaleFactor: Double)

/**
 * How a run is made: its files go under [output]; each case gets a page at [viewport], signed in
 * with the storage state in [session] when that file exists, filmed when [recordVideo] is set and
 * pictured after each step when [screenshots] is set.
 */
data class RunConfig(
    val output: Path,
    val headless: Boolean,
    val viewport: Viewport,
    val recordVideo: Boolean,
    val screenshots: Boolean,
    val captureOptions: CaptureOptions,
    val session: Path?,
)
