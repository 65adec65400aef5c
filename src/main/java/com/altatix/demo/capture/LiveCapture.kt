/*
 * Drives a live browser from the studio to read pages, run scripted steps, sign in and take scene
 * pictures. Each public method gets a browser from forCapture for the origin. While steps run, the
 * browser is marked held, and a finally block under NonCancellable releases it. Pages are read by
 * the private look, which polls the accessibility snapshot until it stops changing. The inner Live
 * session checks each target, runs the step through WebSteps and turns any failure into
 * SceneFailed with a fresh look at the page attached.
 */
package com.altatix.demo.capture

import com.altatix.automator.auth.Credentials
import com.altatix.automator.auth.Totp
import com.altatix.automator.browser.SelectorKind
import com.altatix.automator.browser.Target
import com.altatix.automator.live.LiveBrowser
import com.altatix.automator.run.Viewport
import com.altatix.client.request.DemoScene
import com.altatix.client.request.DemoStep
import com.altatix.client.request.DemoTarget
import com.altatix.client.response.DemoBox
import com.altatix.client.response.DemoFrame
import com.altatix.client.response.DemoLookResponse
import com.altatix.client.response.DemoSceneFailure
import com.altatix.demo.DemoException
import com.altatix.demo.live.StudioBrowser
import com.altatix.demo.surface.web.WebSteps
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Captures pages of a live app through the studio's browser.
 */
class LiveCapture(
    private val studio: StudioBrowser,
    private val viewport: Viewport = Viewport(1440, 810),
    private val findMs: Double = 5_000.0,
    private val settleMs: Long = 10_000L,
) : SceneCapturer {
    override fun shownApp(): String? = studio.shownApp()

    override suspend fun <T> session(
        origin: String,
        start: String?,
        work: suspend (CaptureSession) -> T,
    ): T {
        val browser = studio.forCapture(origin, start, viewport)
        val before = runCatching { browser.viewport() }.getOrNull()
        browser.hold(held = true)
        try {
            if (before != viewport) browser.resize(viewport)
            return work(Live(browser, origin.trimEnd('/')))
        } finally {
            // Each cleanup call sits in its own runCatching, so a failed resize still lets the
            // hold be released, even during cancellation.
            withContext(NonCancellable) {
                runCatching { if (before != null && before != viewport) browser.resize(before) }
                runCatching { browser.hold(held = false) }
            }
        }
    }

    /**
     * Empty steps skip the hold and read the page at once. Step failures leave as SceneFailed
     * labelled LOOK, after the hold is released.
     */
    override suspend fun look(origin: String, path: String?, steps: List<DemoStep>): DemoLookResponse {
        val browser = studio.forCapture(origin, path, viewport)
        if (steps.isEmpty()) return look(browser)
        browser.hold(held = true)
        try {
            Live(browser, origin.trimEnd('/')).steps(LOOK, steps)
        } finally {
            withContext(NonCancellable) { runCatching { browser.hold(held = false) } }
        }
        delay(LOOK_SETTLE_MS) // let the page settle after the steps before it is read
        return look(browser)
    }

    override suspend fun awaitSignIn(origin: String, timeoutMs: Long): DemoLookResponse {
        val browser = studio.forCapture(origin, null, viewport)
        // Polls once a second and needs SIGN_IN_HOLDS clear polls in a row; any unclear poll
        // resets the count. For example, clear, unclear, clear, clear breaks on the fourth poll.
        // The minutes in the timeout message use integer division, so 150_000 ms reads as 2.
        return withTimeoutOrNull(timeoutMs) {
            // Signed in once the page stays off the password field and the sign-in paths for a few polls
            var holds = 0
            while (true) {
                val clear = !askingPassword(browser) && onApp(browser.drive { it.url }.toString(), origin)
                holds = if (clear) holds + 1 else 0
                if (holds >= SIGN_IN_HOLDS) break
                delay(SIGN_IN_POLL_MS)
            }
            look(browser)
        }
            ?: throw DemoException(408,
                "Nobody signed in within ${timeoutMs / 60_000} minutes; the page still asks for a password.")
    }

    /**
     * Returns the page unchanged when no password field is there. Otherwise the email goes into
     * the first visible user field, if any. When no visible submit button matches, Enter is
     * pressed in the password field.
     */
    override suspend fun botSignIn(origin: String, credentials: Credentials): DemoLookResponse {
        val browser = studio.forCapture(origin, null, viewport)
        if (!askingPassword(browser)) return look(browser) // already signed in
        browser.hold(held = true)
        try {
            browser.drive { page -> USER_FIELDS.firstOrNull { page.count(it) > 0 && page.isVisible(it) } }
                ?.let { user -> browser.drive { it.fill(user, credentials.email) } }
            browser.drive { it.fill(PASSWORD_FIELD, credentials.password, stamp = true) }
            val submit = browser.drive { page -> SUBMIT.firstOrNull { page.count(it) > 0 && page.isVisible(it) } }
            if (submit != null) browser.drive { it.click(submit) } else browser.drive { it.press(PASSWORD_FIELD, "Enter") }
            delay(CODE_WAIT_MS) // a second step appears when a code is asked
            // The code step runs only when the credentials carry a TOTP secret and a code field is
            // visible after the wait.
            credentials.totpSecret?.let { secret ->
                browser.drive { page -> CODE_FIELDS.firstOrNull { page.count(it) > 0 && page.isVisible(it) } }
                    ?.let { code ->
                        browser.drive { it.fill(code, Totp.code(secret), stamp = true) }
                        browser.drive { it.press(code, "Enter") }
                    }
            }
            // Wait for the password field to be left and the page to finish loading
            withTimeoutOrNull(BOT_WAIT_MS) {
                while (askingPassword(browser) || browser.page.value.loading) delay(SIGN_IN_POLL_MS)
                true
            } ?: run {
                val page = look(browser)
                throw DemoException(401,
                    "The app still asks for a password at ${page.route} after the bot signed in as " +
                        "${credentials.email}: the account may not exist, or the page wants more.")
            }
        } finally {
            withContext(NonCancellable) { runCatching { browser.hold(held = false) } }
        }
        return look(browser)
    }

    private fun onApp(url: String, origin: String): Boolean = runCatching {
        val here = URI(url)
        val app = URI(origin)
        here.scheme == app.scheme && here.host == app.host && here.port == app.port &&
            !SIGN_IN_PATH.containsMatchIn(here.path ?: "")
    }.getOrDefault(false)

    private suspend fun look(browser: LiveBrowser): DemoLookResponse {
        // Consecutive snapshots SETTLE_POLL_MS apart are compared. The loop stops when two are
        // equal and non-blank, or when settleMs runs out, which by default is about twenty polls.
        // The URL kept is the last one read.
        var (url, tree) = browser.drive { it.url to it.ariaSnapshot() }
        // Poll until the accessibility tree stops changing, or the settle time runs out
        val until = System.nanoTime() + settleMs * 1_000_000
        while (System.nanoTime() < until) {
            delay(SETTLE_POLL_MS)
            val (nextUrl, next) = browser.drive { it.url to it.ariaSnapshot() }
            val settled = next == tree && next.isNotBlank()
            url = nextUrl
            tree = next
            if (settled) break
        }
        // Failed requests and server errors are joined into one list, and duplicates are removed.
        // Server errors carry a suffix.
        val failed = browser.drive { it.takeFailedRequests() + it.takeServerErrors().map { c -> "$c (server error)" } }.distinct()
        val title = runCatching { browser.title() }.getOrDefault("")
        // PageNames.bounded gives the tree to return and the cut value, as a pair.
        val (bounded, cut) = PageNames.bounded(tree)
        val route = (url.rawPath.orEmpty().ifEmpty { "/" }) + url.rawQuery?.let { "?$it" }.orEmpty()
        return DemoLookResponse(
            url = url.toString(), route = route, title = title,
            tree = bounded, cut = cut,
            askingPassword = askingPassword(browser), failedRequests = failed,
        )
    }

    /**
     * Whether the page shows a password field; false when the page cannot be asked.
     */
    private suspend fun askingPassword(browser: LiveBrowser): Boolean =
        runCatching { browser.drive { it.count(PASSWORD) > 0 } }.getOrDefault(false)

    /**
     * A CaptureSession bound to one browser and the trimmed origin. It relies on the outer class
     * for reading pages.
     */
    private inner class Live(
        private val browser: LiveBrowser,
        private val origin: String,
    ) : CaptureSession {
        override suspend fun look(): DemoLookResponse = this@LiveCapture.look(browser)

        override suspend fun steps(label: String, steps: List<DemoStep>) = perform(label, steps)

        // Scene steps run first. The focus target is then checked and scrolled into view under
        // FOCUS_STEP, so its failures stand apart from numbered steps.
        override suspend fun scene(scene: DemoScene, image: Path): DemoFrame {
            perform(scene.id, scene.steps)
            val focus = scene.focus?.let { find(scene.id, FOCUS_STEP, it) }
            if (focus != null) {
                once(scene.id, FOCUS_STEP, focus, scene.focus)
                attempt(scene.id, FOCUS_STEP, scene.focus) { browser.drive { it.scrollIntoView(focus) } }
            }
            runInterruptible(Dispatchers.IO) { Files.createDirectories(image.parent) }
            // The focus target, if any, is passed to the picture as a mark named "focus".
            val marks: Map<String, Target> = focus?.let { mapOf("focus" to it) } ?: emptyMap()
            // The picture is retried a few times before the scene fails.
            repeat(PICTURE_TRIES) { tried ->
                try {
                    val frame = browser.drive { it.captureViewport(image, marks) }
                    return DemoFrame(
                        frame.width, frame.height, frame.deviceScaleFactor, frame.scrollX, frame.scrollY,
                        frame.boxes.mapValues { DemoBox(it.value.x, it.value.y, it.value.width, it.value.height) },
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (tried == PICTURE_TRIES - 1) {
                        throw failed(scene.id, FOCUS_STEP, "The page did not hold still for its picture: ${said(e)}", scene.focus)
                    }
                    delay(SETTLE_MS)
                }
            }
            // Every pass of repeat returns or throws, yet repeat's type does not show it, so this
            // line satisfies the return type.
            error("unreachable")
        }

        private suspend fun perform(label: String, steps: List<DemoStep>) {
            // Each step's index in the list is its step number in failures.
            steps.forEachIndexed { at, step ->
                // A target must be found, and be a single element, before the step runs on it.
                val target = step.target?.let { find(label, at, it) }
                // Steps with the action "hidden" skip the single-match check, so zero matches does
                // not fail them here.
                if (target != null && step.action != "hidden") once(label, at, target, step.target)
                // A navigate value is taken relative to the origin and has the origin prefixed.
                val resolved = if (step.action == "navigate") step.copy(value = origin + step.value) else step
                attempt(label, at, step.target) {
                    browser.drive { WebSteps.perform(it, resolved) }
                }
            }
        }

        // An unresolvable target fails without a page attached, because no look is taken here.
        private fun find(scene: String, step: Int, target: DemoTarget): Target =
            runCatching { WebSteps.target(target) }.getOrElse { e ->
                throw SceneFailed(DemoSceneFailure(scene, step, e.message ?: "The target cannot be found."))
            }

        /**
         * Wait for the element to appear, then make sure it is only one. [waitUntil] only asks
         * whether at least one is on the page; none or more than one is reported as the failure.
         */
        private suspend fun once(scene: String, step: Int, target: Target, asked: DemoTarget?) {
            // A waitUntil timeout or error is swallowed, and the count is read either way. A
            // target that never appears within findMs reaches the zero-count failure.
            val count = browser.drive { page ->
                runCatching { page.waitUntil(target.describe() + " on the page", findMs) { page.count(target) > 0 } }
                page.count(target)
            }
            if (count == 0) throw failed(scene, step, "Nothing on the page is ${target.describe()}.", asked)
            if (count > 1) throw failed(scene, step, "$count elements on the page are ${target.describe()}; name one only it has.", asked)
        }

        /** A failing step becomes a scene failure with the page attached. */
        private suspend fun attempt(scene: String, step: Int, asked: DemoTarget?, work: suspend () -> Unit) {
            // Cancellation is rethrown, so a cancelled coroutine is not reported as a failed step.
            try {
                work()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw failed(scene, step, said(e), asked)
            }
        }

        // A look that throws leaves the page null. Nearest names are computed only when both a
        // page and an asked target exist. The look may itself wait up to settleMs.
        private suspend fun failed(scene: String, step: Int, problem: String, asked: DemoTarget?): SceneFailed {
            val page = runCatching { look() }.getOrNull()
            // The names on the page that are near the one asked for.
            val nearest = if (page != null && asked != null) PageNames.nearest(page.tree, asked) else emptyList()
            return SceneFailed(DemoSceneFailure(scene, step, problem, page, nearest))
        }
    }

    private companion object {
        /**
         * Step number used for focus and picture failures, below every list index.
         */
        const val FOCUS_STEP = -1
        const val PICTURE_TRIES = 3
        const val SETTLE_MS = 250L
        const val SIGN_IN_POLL_MS = 1_000L
        /** Polls in a row the page must be clear of a password field before it counts as signed in. */
        const val SIGN_IN_HOLDS = 2
        const val LOOK_SETTLE_MS = 600L
        const val SETTLE_POLL_MS = 500L

        /** Paths of sign-in and auth pages. */
        val SIGN_IN_PATH =
            Regex("(^|/)(log-?in|sign-?in|sign-?up|auth|sso|oauth\\w*|callback|__)(/|$|[?#])", RegexOption.IGNORE_CASE)

        /**
         * Counts every password input. PASSWORD_FIELD acts on the first match only.
         */
        val PASSWORD = Target(SelectorKind.CSS, "input[type=password]")
        val PASSWORD_FIELD = first("input[type=password]")
        /**
         * The order is the priority: the first selector with a visible match is filled. The " i"
         * flag makes the attribute match ignore case.
         */
        val USER_FIELDS = listOf(
            "input[type=email]",
            "input[autocomplete~=username]",
            "input[autocomplete~=email]",
            "input[name*=email i]",
            "input[name*=user i]",
            "input[name*=login i]",
            "input[id*=email i]",
            "input[id*=user i]",
        ).map { first(it) }
        /** Submit buttons, those of the password's form first. */
        val SUBMIT = listOf(
            "form:has(input[type=password]) button[type=submit]",
            "form:has(input[type=password]) input[type=submit]",
            "form:has(input[type=password]) button:not([type])",
            "button[type=submit]",
        ).map { first(it) }
        /** Fields that may ask for a one-time code. */
        val CODE_FIELDS = listOf(
            "input[autocomplete=one-time-code]",
            "input[name*=otp i]",
            "input[name*=totp i]",
            "input[name*=code i]",
        ).map { first(it) }

        const val LOOK = "look"
        /** Time for a code step to appear after the password is sent. */
        const val CODE_WAIT_MS = 1_500L
        /**
         * Limit for the password field to go and loading to end after the bot submits.
         */
        const val BOT_WAIT_MS = 20_000L

        /** A CSS target on the first of its matches. */
        private fun first(selector: String): Target = Target(SelectorKind.CSS, selector, nth = 0)

        /** The first non-blank line of the message, at most 300 characters, or else the class name. */
        fun said(failure: Throwable): String {
            // A message of "\n  Timeout exceeded\n…" yields "Timeout exceeded". A null or blank
            // message yields the class's simple name.
            val line = (failure.message ?: "").lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }
                ?: return failure.javaClass.simpleName
            return line.take(300)
        }
    }
}
