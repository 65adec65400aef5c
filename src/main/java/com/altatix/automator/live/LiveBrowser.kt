/*
 * Keeps one visible Chromium window alive across suspend calls by passing every Playwright call
 * through a single daemon thread. Callers hand closures to handOver, which queues them and returns
 * a future. serve runs them in order and, whenever the queue is empty and a window is open, waits
 * on the page for 100 ms so Playwright can deliver events. Those events, set up by watch, update
 * the page StateFlow and the captured Authorization headers, which other threads read directly.
 * open must succeed first; the other page calls fail until it does.
 */
package com.altatix.automator.live

import com.altatix.automator.AutomatorSetupException
import com.altatix.automator.Chrome
import com.altatix.automator.browser.Browser
import com.altatix.automator.browser.PageBrowser
import com.altatix.automator.plain
import com.altatix.automator.run.Viewport
import com.microsoft.playwright.BrowserContext
import com.microsoft.playwright.Page
import com.microsoft.playwright.PlaywrightException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.future.await

/**
 * One Chromium window that stays open between calls.
 *
 * Playwright for Java is single-threaded and delivers page events only while one of its calls
 * runs, so one thread owns the window: every call is handed to it, and while it has nothing to
 * do it keeps listening to the page, so [page] follows the window as it moves on its own.
 */
class LiveBrowser : AutoCloseable {
    private val state = MutableStateFlow(LivePage("", loading = false))

    /** The window's page as it changes. */
    val page: StateFlow<LivePage> = state.asStateFlow()

    @Volatile
    var isOpen: Boolean = false
        /**
         * Set false by stop, and also when the page closes on its own, which opened() then reports
         * as not open.
         */
        private set

    /** True while a capture holds the window. */
    @Volatile
    var holding: Boolean = false
        private set

    private val captured = ConcurrentHashMap<String, CapturedToken>()
    private val tasks = LinkedBlockingQueue<Runnable>()

    @Volatile
    private var ended = false

    // Touched only by the owner thread.
    private var chrome: Chrome? = null
    private var window: Page? = null
    private var browser: PageBrowser? = null

    /**
     * Started at construction, so the thread exists before any call is queued; as a daemon, it
     * does not keep the JVM alive.
     */
    private val owner = Thread(::serve, "live-browser").apply {
        isDaemon = true
        start()
    }

    /** Starts Chrome with [session]'s sign-ins and opens [url] at [viewport] and [scale]. */
    suspend fun open(url: String, viewport: Viewport, scale: Double, session: Path?) {
        onOwner {
            // Asked for a visible window here, though Chrome.start still goes headless when there
            // is no display.
            val started = Chrome.start(headless = false)
            try {
                val options = com.microsoft.playwright.Browser.NewContextOptions()
                    .setViewportSize(viewport.width, viewport.height)
                    .setDeviceScaleFactor(scale)
                // A missing session file is skipped, so the first run starts signed out instead of
                // failing.
                if (session != null && Files.exists(session)) options.setStorageStatePath(session)
                val page = started.browser.newContext(options).newPage()
                watch(page)
                chrome = started
                window = page
                // origin is null and opened is true, so this PageBrowser never navigates on its
                // own before an action.
                browser = PageBrowser(page, origin = null, opened = true)
                isOpen = true
            } catch (e: Exception) {
                started.close()
                throw AutomatorSetupException("Chrome could not open a window: ${plain(e.message)}", e)
            }
        }
        navigate(url)
    }

    /** Opens [url]; a page that does not load keeps its reason in [page]. */
    suspend fun navigate(url: String) {
        // Set before queuing, so watchers see loading at once, even while the owner is busy with
        // an earlier call.
        state.value = LivePage(url, loading = true)
        onOwner {
            val page = opened()
            try {
                page.navigate(url)
                state.value = LivePage(page.url(), loading = false)
            } catch (e: PlaywrightException) {
                // Only the first line of the error is kept, and the call itself does not throw.
                state.value = LivePage(url, loading = false, problem = plain(e.message).lineSequence().first())
            }
        }
    }

    /** Sizes the page to [viewport] and brings the window to the front. */
    suspend fun fit(viewport: Viewport) = onOwner {
        opened().setViewportSize(viewport.width, viewport.height)
        opened().bringToFront()
    }

    suspend fun viewport(): Viewport = onOwner {
        val page = opened()
        // viewportSize is null when the context has no fixed viewport, so the window's inner size
        // is read instead.
        page.viewportSize()?.let { Viewport(it.width, it.height) }
            ?: (page.evaluate("() => [innerWidth, innerHeight]") as List<*>)
                .let { Viewport((it[0] as Number).toInt(), (it[1] as Number).toInt()) }
    }

    suspend fun resize(viewport: Viewport) = onOwner { opened().setViewportSize(viewport.width, viewport.height) }

    fun hold(held: Boolean) {
        holding = held
    }

    /** Runs [block] on the window, on the thread that owns it. */
    suspend fun <T> drive(block: (Browser) -> T): T = onOwner {
        opened()
        block(requireNotNull(browser))
    }

    suspend fun title(): String = onOwner { opened().title() }

    /** Writes the window's cookies and storage to [file]. */
    suspend fun saveSession(file: Path) {
        onOwner {
            val context = opened().context()
            file.parent?.let { Files.createDirectories(it) }
            context.storageState(BrowserContext.StorageStateOptions().setPath(file))
        }
    }

    /** The Authorization header the window last sent to [origin], if any. */
    fun token(origin: String): CapturedToken? = originOf(origin)?.let { captured[it] }

    fun tokens(): List<CapturedToken> = captured.values.toList()

    /** Closes Chrome; the browser can be opened again. */
    fun stop() {
        if (!owner.isAlive) return
        onOwnerNow {
            isOpen = false
            browser = null
            window = null
            chrome?.let { runCatching { it.close() } }
            chrome = null
        }
    }

    override fun close() {
        stop()
        // ended is set on the owner itself, so the loop stops after this task has finished rather
        // than in the middle of one.
        if (owner.isAlive) onOwnerNow { ended = true }
    }

    /**
     * isOpen going false, from stop or from a closed page, makes this throw even while window is
     * still set.
     */
    private fun opened(): Page = window?.takeIf { isOpen } ?: throw IllegalStateException("The browser is not open.")

    /** Keeps [state] and the tokens in step with what the window does. */
    private fun watch(page: Page) {
        page.onRequest { request ->
            if (request.isNavigationRequest && request.frame() == page.mainFrame()) {
                state.value = LivePage(request.url(), loading = true)
            }
            request.headers()["authorization"]?.let { value ->
                originOf(request.url())?.let { captured[it] = CapturedToken(it, value) }
            }
        }
        page.onRequestFailed { request ->
            if (request.isNavigationRequest && request.frame() == page.mainFrame() && request.failure() != ABORTED) {
                state.value = LivePage(request.url(), loading = false, problem = request.failure())
            }
        }
        page.onFrameNavigated { frame ->
            if (frame == page.mainFrame()) state.update { it.copy(url = frame.url()) }
        }
        // The load event clears loading and keeps the URL the page ended on, such as the one after
        // a redirect.
        page.onLoad { loaded -> state.update { it.copy(url = loaded.url(), loading = false) } }
        page.onClose { isOpen = false }
    }

    /** The owner thread: runs the calls handed to it, and listens to the window in between. */
    private fun serve() {
        while (!ended) {
            // With no task queued, an open window is listened to instead of blocking; with none
            // open, take blocks until a call arrives.
            val task = tasks.poll() ?: if (window == null || !isOpen) tasks.take() else null
            if (task != null) {
                task.run()
            } else {
                try {
                    // waitForTimeout lets Playwright dispatch the page's events; if it fails, for
                    // example because the window was closed, the thread sleeps for the same time
                    // instead.
                    window?.waitForTimeout(LISTEN_MS)
                } catch (e: PlaywrightException) {
                    Thread.sleep(LISTEN_MS.toLong())
                }
            }
        }
    }

    private suspend fun <T> onOwner(call: () -> T): T = handOver(call).await()

    /**
     * Used by stop and close, which are not suspending; each waits at most 60 s.
     */
    private fun <T> onOwnerNow(call: () -> T): T = handOver(call).get(STOP_S, TimeUnit.SECONDS)

    private fun <T> handOver(call: () -> T): CompletableFuture<T> {
        // A task on the owner that waited for another task would wait forever, since only the
        // owner runs the queue.
        check(Thread.currentThread() !== owner) { "The browser's own thread cannot wait for itself." }
        val done = CompletableFuture<T>()
        tasks.put(
            Runnable {
                // A caller that gave up waiting does not get its call run late.
                if (done.isDone) return@Runnable
                try {
                    done.complete(call())
                } catch (e: Throwable) {
                    done.completeExceptionally(e)
                }
            },
        )
        return done
    }

    private companion object {
        const val LISTEN_MS = 100.0
        const val STOP_S = 60L
        const val ABORTED = "net::ERR_ABORTED"

        fun originOf(url: String): String? = runCatching {
            URI(url).let { "${it.scheme}://${it.host}" + (if (it.port > 0) ":${it.port}" else "") }
        }.getOrNull()
    }
}
