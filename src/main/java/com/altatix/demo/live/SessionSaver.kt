/*
 * Watches the browser's page flow and calls saveSessionLater each time the page URL changes to a
 * new, non-blank value.
 */
package com.altatix.demo.live

import com.altatix.automator.live.LiveBrowser

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

/**
 * Save each different page you visit after the first one into [session].
 */
suspend fun autoSave(scope: CoroutineScope, browser: LiveBrowser, session: Path) {
    // drop(1) skips the URL already open when collection starts; collectLatest cancels an
    // unfinished save once another URL arrives.
    browser.page
        .map { it.url() }
        .distinctUntilChanged()
        .drop(1)
        .filter { it.isNotBlank() }
        .collectLatest { url -> saveSessionLater(browser, session) }
}
