package com.altatix.demo

import com.altatix.automator.browser.Browser
import com.altatix.automator.browser.Target

/** One named step of a capture, with its named targets and the browser action that reaches it. */
data class CaptureCheckpoint(
    val id: String,
    val title: String,
    val targets: Map<String, Target> = emptyMap(),
    val perform: Browser.() -> Unit
) {
    init {
        // One lowercase letter, then up to 63 lowercase letters, digits or hyphens: "login-2"
        // passes, "2fa" fails.
        require(id.matches(Regex("[a-z][a-z0-9-]{0,63}"))) {
            "Checkpoint ID must be a short lowercase name."
        }
        require(title.isNotBlank()) { "Give the checkpoint a title." }
        // An empty target map passes; only blank names are rejected.
        require(targets.keys.all { it.isNotBlank() }) { "Capture targets need names." }
    }
}
