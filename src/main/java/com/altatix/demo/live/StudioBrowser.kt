package com.altatix.demo.live

import com.altatix.automator.AutomatorSetupException
import com.altatix.automator.auth.Credentials
import com.altatix.automator.auth.Sessions
import com.altatix.automator.live.CapturedToken
import com.altatix.automator.live.LiveBrowser
import com.altatix.automator.run.Viewport
import com.altatix.demo.DemoException
import com.altatix.demo.needs.Readiness
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The Studio's single on-demand browser with one window.
 *
 * Opening a different site folds the current session into that site's own session file
 * first, closes the window, then loads the new app with its own session file.
 * [Opened.viewed] records whether the person has been shown the window: a window built
 * by a capture stays unseen, so a later open for the same site reuses it.
 */
class StudioBrowser(
    private val home: (Path) -> Path,
    private val workspace: () -> Path?,
    private val make: () -> LiveBrowser = { LiveBrowser() },
) : AutoCloseable {
    class Opened(
        val browser: LiveBrowser,
        internal val session: Path,
        internal val saving: Job,
        /** The site this window was launched for — set at launch, before any redirect can
         *  move [browser].page off the address that was actually opened. */
        internal val origin: String,
    ) {
        /**
         * True for windows made by open; forCapture sets it false on the windows it builds.
         */
        @Volatile
        internal var viewed: Boolean = true
    }

    // Owns the background session-saving jobs; cancelled when the Studio closes.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val lock = Mutex()
    // Replaced only while holding lock.
    private var current: Opened? = null

    /** Where the session for [origin]'s site lives under [root]'s home. */
    fun session(
        root: Path,
        origin: String,
    ): Path = Sessions.file(home(root), originOf(origin))

    /** The account saved for [origin]'s site, or null when none has been saved. */
    fun account(
        root: Path,
        origin: String,
    ): Credentials? = Credentials.load(accountHome(root, origin), emptyMap())

    /** Keep [credentials] for [origin]'s site at 0600, in its own folder so each site
     *  lives apart from the others and from the rest of the workspace. Placed
     *  atomically, and the temporary file is always removed. */
    fun saveAccount(
        root: Path,
        origin: String,
        credentials: Credentials,
    ) {
        val target = Files.createDirectories(accountHome(root, origin)).resolve("credentials.properties")
        val body =
            buildString {
                append("email=").append(credentials.email).append('\n')
                append("password=").append(credentials.password).append('\n')
                // The TOTP line is left out entirely when there is no secret.
                credentials.totpSecret?.let { append("totp_secret=").append(it).append('\n') }
            }
        val temporary = Files.createTempFile(target.parent, "account-", ".properties")
        try {
            // The file is narrowed to owner-only before any secret is written to it. Filesystems
            // without POSIX attributes throw here; that is swallowed so the save still goes ahead.
            runCatching {
                Files.setPosixFilePermissions(
                    temporary,
                    PosixFilePermissions.fromString("rw-------"),
                )
            }
            Files.writeString(temporary, body)
            // The temporary file sits in the target's own folder, so the move can be atomic. A
            // reader sees either the old file or the new one, never a partial write.
            Files.move(
                temporary,
                target,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } finally {
            // After a successful move this finds nothing. It only removes the temporary file when
            // writing or moving threw.
            Files.deleteIfExists(temporary)
        }
    }

    /** The app the window is on right now, read live so a redirect shows its new
     *  address; null while the window is closed. Addresses that fail the readiness
     *  check fall back to the launch origin. */
    fun shownApp(): String? {
        val opened = current?.takeIf { it.browser.isOpen } ?: return null
        val here = opened.browser.page.value.url
        val app = runCatching { originOf(here) }.getOrNull()
        return if (app != null && Readiness.problem(app) == null) app else opened.origin
    }

    /** The token the open window captured for [origin]; null while the window is closed. */
    fun token(origin: String): CapturedToken? = current?.takeIf { it.browser.isOpen }?.browser?.token(origin)

    /** Every token the open window has captured; empty while closed. */
    fun tokens(): List<CapturedToken> = current?.takeIf { it.browser.isOpen }?.browser?.tokens() ?: emptyList()

    /** Save this moment's sign ins without closing the Studio's window. Resolves to
     *  the save's outcome, so the caller can report a failure, or null when the
     *  window is not open. */
    suspend fun keepSignIn(
        root: Path,
        origin: String,
    ): Result<Unit>? =
        lock.withLock {
            val opened = current?.takeIf { it.browser.isOpen } ?: return@withLock null
            runCatching { opened.browser.saveSession(session(root, origin)) }
        }

    /** Wipe [origin]'s saved sign ins from disk, and close the window if it is
     *  holding them. True when a session file was deleted. */
    suspend fun forgetSignIn(
        root: Path,
        origin: String,
    ): Boolean =
        lock.withLock {
            val file = session(root, origin)
            // Matched by session file, so any window running on this site's saved sign-ins is
            // closed before the file goes.
            val opened = current?.takeIf { it.session == file }
            if (opened != null) {
                opened.saving.cancel()
                runCatching { opened.browser.stop() }
                opened.browser.close()
                current = null
            }
            // The delete runs while the lock is still held, so no open can relaunch with this file
            // midway.
            runInterruptible(Dispatchers.IO) { Files.deleteIfExists(file) }
        }

    // An account folder sits beside its site's session file, wearing the same name without ".json".
    private fun accountHome(
        root: Path,
        origin: String,
    ): Path = session(root, origin).let { it.resolveSibling(it.fileName.toString().removeSuffix(".json")) }

    /** The window for [url]: an unseen window a capture left for this site is refocused;
     *  otherwise the current one is shut and a new one launched. */
    suspend fun open(
        url: String,
        viewport: Viewport,
        scale: Double,
    ): Opened =
        lock.withLock {
            // Input is validated before the workspace is checked, so a bad URL reports 400 even
            // when no folder is open.
            Readiness.problem(url)?.let { throw DemoException(400, it) }
            if (!url.startsWith("http")) throw DemoException(400, "\"$url\" must start with http:// or https://.")
            val root = workspace() ?: throw DemoException(409, "Open a folder first.")
            val live = current
            // Only an unseen window is reused, and only if it is holding or was launched for this
            // same origin. Any window the person has already been shown is replaced.
            if (live != null && !live.viewed && live.browser.isOpen &&
                (live.browser.holding || live.origin == originOf(url))
            ) {
                // A capture made this window for the site being opened: refocus it.
                live.viewed = true
                live.browser.fit(viewport)
                return@withLock live
            }
            // A different site: outgoing session saved, then closed, and the workspace
            // reopens at the new URL with that site's own session file loaded.
            live?.let { shut(it) }
            // Cleared before launching, so a failed launch never leaves the shut window as
            // current.
            current = null
            launched(root, url, viewport, scale)
        }

    /** The window for a capture of [path] — one of [origin]'s routes, or the start
     *  page when null: the open window navigates unless it is already on [origin]'s
     *  start page; with no open window, a fresh one is built with [origin]'s own
     *  session loaded. The window stays open afterwards, ready for another view. */
    suspend fun forCapture(
        origin: String,
        path: String?,
        viewport: Viewport,
        scale: Double = 2.0,
    ): LiveBrowser =
        lock.withLock {
            Readiness.problem(origin)?.let { throw DemoException(400, it) }
            if (!origin.startsWith("http")) throw DemoException(400, "\"$origin\" must start with http:// or https://.")
            val root = workspace() ?: throw DemoException(409, "Open a folder first.")
            val site = originOf(origin)
            val target = site + (if (path != null && path.startsWith("/")) path else "")
            val open = current?.takeIf { it.browser.isOpen }
            val browser =
                if (open != null) {
                    val here = runCatching { originOf(open.browser.page.value.url) }.getOrNull()
                    // Stays put only when no path was asked for and the window is already on this
                    // site.
                    if (path != null || here != site) open.browser.navigate(target)
                    open.browser
                } else {
                    // The current window may already be closed; it still goes through shut so its
                    // session is saved and it is closed.
                    current?.let { shut(it) }
                    current = null
                    // Created but not marked seen: a capture never gave them the window,
                    // so a later open for this site may still reuse it.
                    launched(root, target, viewport, scale).also { it.viewed = false }.browser
                }
            // Wait a bounded time for the page to load; a failed load is checked below.
            withTimeoutOrNull(LOAD_MS) { awaitLoaded(browser) }
            // A page that failed to load is refused, so a capture never records it.
            browser.page.value.problem
                ?.let { throw DemoException(502, "The app at $target did not load: $it") }
            browser
        }

    private suspend fun launched(
        root: Path,
        url: String,
        viewport: Viewport,
        scale: Double,
    ): Opened {
        val browser = make()
        val session = session(root, url)
        try {
            // Scale is clamped to 1.0–2.0; 3.0 becomes 2.0 and 0.5 becomes 1.0.
            browser.open(url, viewport, scale.coerceIn(1.0, 2.0), session)
        } catch (problem: AutomatorSetupException) {
            browser.close()
            // Chrome not starting is reported as unavailable, with its own reason when it has one.
            throw DemoException(503, problem.message ?: "Chrome could not start.")
        }
        // Background saving starts only once the browser opened; a failed open returns before any
        // job exists.
        val saving = scope.launch { autoSave(this, browser, session) }
        val opened = Opened(browser, session, saving, originOf(url))
        current = opened
        return opened
    }

    /** Give up the window, but only if [opened] still is it, so another window
     *  that has since taken its place stays open. */
    suspend fun release(opened: Opened) {
        lock.withLock {
            // Identity, not equality: a newer window that replaced this one is left alone.
            if (current === opened) {
                shut(opened)
                current = null
            }
        }
    }

    // Save the session before the browser stops.
    private suspend fun shut(opened: Opened) {
        // The periodic save is stopped first, then one last save is taken from the still-running
        // browser. Stopping and closing come only after that save.
        opened.saving.cancel()
        runCatching { opened.browser.saveSession(opened.session) }
        runCatching { opened.browser.stop() }
        opened.browser.close()
    }

    override fun close() {
        // Under the lock, so closing does not race an open.
        runBlocking {
            lock.withLock {
                current?.let { shut(it) }
                current = null
            }
        }
        // Cancelled after the final shut, so the last session save is not cut short by scope
        // cancellation.
        scope.cancel()
    }

    private companion object {
        const val LOAD_MS = 30000L

        @Deprecated("")
        const val SETTLE_MS = 800L

        fun originOf(url: String): String =
            URI(url).let { "${it.scheme}://${it.host}" + (if (it.port > 0) ":${it.port}" else "") }
    }
}
