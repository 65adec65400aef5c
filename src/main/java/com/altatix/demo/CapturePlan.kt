/*
 * Bundles the title, loopback origin, checkpoints, viewport and recording options for one demo
 * capture, and checks them all in the constructor, so any plan that exists has passed them.
 */
package com.altatix.demo

import com.altatix.automator.browser.Browser
import com.altatix.automator.run.Viewport
import com.altatix.automator.site.Origins
import java.nio.file.Path

/** Everything needed to capture one demo from a loopback origin. */
data class CapturePlan(
    val title: String,
    val origin: String,
    val checkpoints: List<CaptureCheckpoint>,
    val viewport: Viewport = Viewport(1440, 810),
    val deviceScaleFactor: Double = 2.0,
    val recordVideo: Boolean = true,
    val prepare: (Browser.() -> Unit)? = null,
    val session: Path? = null
) {
    init {
        require(title.isNotBlank()) { "Give the demo a title." }
        Origins.requireLoopback(origin)
        require(checkpoints.isNotEmpty() && checkpoints.size <= 50) {
            "Choose between 1 and 50 checkpoints."
        }
        // Duplicates are found by comparing counts: IDs a, b, a give 2 distinct against 3 entries,
        // so construction fails.
        require(checkpoints.map(CaptureCheckpoint::id).distinct().size == checkpoints.size) {
            "Checkpoint IDs must be unique."
        }
        // The range is inclusive, so exactly 1.0 and 3.0 are accepted.
        require(deviceScaleFactor in 1.0..3.0) { "deviceScaleFactor must be between 1 and 3." }
    }
}
