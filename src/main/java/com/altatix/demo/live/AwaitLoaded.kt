package com.altatix.demo.live

import com.altatix.automator.live.LiveBrowser
import com.altatix.automator.live.LivePage
import kotlinx.coroutines.flow.first

// Waits for the first page state that is no longer loading.
suspend fun awaitLoaded(browser: LiveBrowser): LivePage {
    // Throws NoSuchElementException if the flow completes before any non-loading state.
    return browser.page
        .first { !it.loading }
}
