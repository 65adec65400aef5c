package com.altatix.demo.live

import com.altatix.automator.live.LiveBrowser
import java.nio.file.Path
import kotlinx.coroutines.delay

// Saves the browser session after a short delay; a failed save is ignored.
suspend fun saveSessionLater(
    browser: LiveBrowser,
    session: Path,
) {
    // Cancelling within these 800 ms skips the save entirely.
    delay(800)
    runCatching { browser.saveSession(session) }
}
