/*
 * Carries out Browser actions on a single Playwright page. Every action goes through act, which
 * turns Playwright errors and failed assertions into an IllegalStateException naming the step.
 * Most also go through find, which calls open first so that the app's origin is loaded once before
 * anything is looked up. Listeners set in init record failed requests and 5xx responses for the
 * whole context until the take methods drain them.
 */
package com.altatix.automator.browser

import com.altatix.automator.plain
import com.microsoft.playwright.Locator
import com.microsoft.playwright.Page
import com.microsoft.playwright.PlaywrightException
import com.microsoft.playwright.Route
import com.microsoft.playwright.assertions.LocatorAssertions
import com.microsoft.playwright.assertions.PlaywrightAssertions.assertThat
import com.microsoft.playwright.options.AriaRole
import com.microsoft.playwright.options.ScreenshotScale
import com.microsoft.playwright.options.SelectOption
import com.microsoft.playwright.options.WaitForSelectorState
import java.net.URI
import java.nio.file.Path

/**
 * A [Browser] on one Playwright page. Only the thread that owns the page may call it.
 *
 * Until the first navigation, an action first opens [origin], so mocks given by [answer] are in
 * place before the page's first request.
 */
internal class PageBrowser(
    private val page: Page,
    private val origin: String?,
    private var opened: Boolean,
) : Browser {
    /**
     * Appended to by the listeners set in init and emptied by takeFailedRequests; each entry is
     * the method, the path with its query, then the failure text.
     */
    private val failedRequests = mutableListOf<String>()
    private val serverErrors = mutableListOf<String>()

    init {
        // Registered on the context rather than the page, so requests from every page in that
        // context are recorded.
        page.context().onRequestFailed { request ->
            failedRequests += "${request.method()} ${pathOf(request.url())}: ${request.failure()}"
        }
        page.context().onResponse { response ->
            if (response.status() >= 500) serverErrors += "${response.request().method()} ${pathOf(response.url())} ${response.status()}"
        }
    }

    override val url: URI get() = URI(page.url())

    override fun navigate(path: String) = act("open $path") {
        // Set first, so later calls to open never take the page back to the origin after this.
        opened = true
        page.navigate(URI(origin ?: page.url()).resolve(path).toString())
        // page.navigate returns a Response, and the explicit Unit keeps navigate's declared type.
        Unit
    }

    override fun click(target: Target) = act("click ${target.describe()}") { find(target).click() }

    override fun fill(target: Target, value: String, stamp: Boolean) = act("fill ${target.describe()}") {
        val field = find(target)
        // Stamping fills in one step; otherwise the field is cleared, then typed with 30 ms per
        // key so the page sees each keystroke.
        if (stamp) {
            field.fill(value)
        } else {
            field.fill("")
            field.pressSequentially(value, Locator.PressSequentiallyOptions().setDelay(TYPING_MS))
            // Fields that do not take typing, such as dates, are filled at once.
            if (runCatching { field.inputValue() }.getOrNull().let { it != null && it != value }) field.fill(value)
        }
    }

    override fun press(target: Target, key: String) = act("press $key on ${target.describe()}") { find(target).press(key) }

    override fun keys(shortcut: String) = act("press $shortcut") {
        open()
        page.keyboard().press(shortcut)
    }

    override fun select(target: Target, label: String) = act("select \"$label\" in ${target.describe()}") {
        find(target).selectOption(SelectOption().setLabel(label))
        Unit
    }

    override fun pick(target: Target, option: String) = act("pick \"$option\" in ${target.describe()}") {
        // The click opens the list; only a visible option with exactly that name is clicked, so a
        // hidden copy elsewhere on the page is passed over.
        find(target).click()
        page.getByRole(AriaRole.OPTION, Page.GetByRoleOptions().setName(option).setExact(true))
            .filter(Locator.FilterOptions().setVisible(true)).first().click()
    }

    override fun check(target: Target, checked: Boolean) =
        act("${if (checked) "check" else "uncheck"} ${target.describe()}") { find(target).setChecked(checked) }

    override fun hover(target: Target) = act("hover over ${target.describe()}") { find(target).hover() }

    override fun reveal(target: Target) = scrollIntoView(target)

    override fun scrollIntoView(target: Target) =
        act("scroll to ${target.describe()}") { find(target).scrollIntoViewIfNeeded() }

    override fun visible(target: Target) = act("wait for ${target.describe()}") {
        find(target).waitFor(Locator.WaitForOptions().setState(WaitForSelectorState.VISIBLE))
    }

    override fun hidden(target: Target) = act("wait for ${target.describe()} to go") {
        // Waits on the first match that is still visible; when none is visible, the locator
        // matches nothing and HIDDEN holds at once.
        find(target).filter(Locator.FilterOptions().setVisible(true)).first()
            .waitFor(Locator.WaitForOptions().setState(WaitForSelectorState.HIDDEN))
    }

    override fun hasText(target: Target, text: String) = act("wait for \"$text\" in ${target.describe()}") {
        // Retries until the text appears or 30 s pass; the AssertionError thrown on timeout
        // becomes an IllegalStateException in act.
        assertThat(find(target)).containsText(text, LocatorAssertions.ContainsTextOptions().setTimeout(WAIT_MS))
    }

    override fun waitForRoute(path: String) = act("wait for the address $path") {
        open()
        page.waitForURL({ url -> reached(url, path) })
    }

    override fun answer(method: String, path: String, status: Int, contentType: String, body: String) =
        act("answer $method $path") {
            // Matches on the raw path only, so any query still matches; a request with another
            // method falls through to later route handlers or the network.
            page.context().route({ url -> runCatching { URI(url).rawPath == path }.getOrDefault(false) }) { route: Route ->
                if (route.request().method().equals(method, ignoreCase = true)) {
                    route.fulfill(Route.FulfillOptions().setStatus(status).setContentType(contentType).setBody(body))
                } else {
                    route.fallback()
                }
            }
        }

    override fun count(target: Target): Int = act("count ${target.describe()}") { find(target).count() }

    override fun isVisible(target: Target): Boolean = act("look for ${target.describe()}") { find(target).isVisible }

    override fun waitUntil(description: String, timeoutMs: Double, condition: () -> Boolean) {
        // The deadline is checked only after the condition fails, so a condition that already
        // holds returns at once, even with a zero timeout; each miss waits 100 ms on the page.
        val until = System.nanoTime() + (timeoutMs * 1_000_000).toLong()
        while (!condition()) {
            check(System.nanoTime() < until) { "Timed out after ${timeoutMs.toLong()} ms waiting for $description." }
            act("wait for $description") { page.waitForTimeout(POLL_MS) }
        }
    }

    override fun ariaSnapshot(): String = act("read the page") {
        open()
        page.locator("body").ariaSnapshot()
    }

    override fun takeFailedRequests(): List<String> = failedRequests.toList().also { failedRequests.clear() }

    override fun takeServerErrors(): List<String> = serverErrors.toList().also { serverErrors.clear() }

    override fun captureViewport(image: Path, marks: Map<String, Target>): Frame = act("take a picture of the page") {
        open()
        // Marks with no bounding box, such as hidden elements, are left out of boxes instead of
        // failing the picture.
        val boxes = marks.mapNotNull { (name, target) ->
            find(target).boundingBox()?.let { name to Box(it.x, it.y, it.width, it.height) }
        }.toMap()
        // Read just before the screenshot so the sizes and scroll match it; the numbers come back
        // as boxed JavaScript numbers, which number() turns into doubles.
        val view = page.evaluate("() => [innerWidth, innerHeight, devicePixelRatio, scrollX, scrollY]") as List<*>
        // DEVICE scale makes the picture devicePixelRatio times the CSS size, so a 1280-wide
        // viewport at ratio 2 gives a 2560-pixel-wide image, while the boxes stay in CSS pixels.
        page.screenshot(Page.ScreenshotOptions().setPath(image).setScale(ScreenshotScale.DEVICE))
        Frame(
            number(view[0]).toInt(),
            number(view[1]).toInt(),
            number(view[2]),
            number(view[3]),
            number(view[4]),
            boxes,
        )
    }

    /** Opens the app's origin when nothing has been opened yet. */
    private fun open() {
        // Without an origin there is nothing to open, and the page is used where it stands.
        if (opened || origin == null) return
        opened = true
        page.navigate(origin)
    }

    private fun find(target: Target): Locator {
        open()
        val found = when (target.kind) {
            SelectorKind.CSS -> page.locator(target.value)
            // A role target with an empty value matches every element of that role, since no name
            // is set.
            SelectorKind.ROLE -> page.getByRole(
                AriaRole.valueOf(requireNotNull(target.role) { "A role target needs its role." }.name),
                Page.GetByRoleOptions().setExact(target.exact).apply { if (target.value.isNotEmpty()) setName(target.value) },
            )
            SelectorKind.LABEL -> page.getByLabel(target.value, Page.GetByLabelOptions().setExact(target.exact))
            SelectorKind.TEXT -> page.getByText(target.value, Page.GetByTextOptions().setExact(target.exact))
            SelectorKind.PLACEHOLDER -> page.getByPlaceholder(target.value, Page.GetByPlaceholderOptions().setExact(target.exact))
            SelectorKind.TITLE -> page.getByTitle(target.value, Page.GetByTitleOptions().setExact(target.exact))
        }
        // nth is applied after matching, so nth = 1 picks the second match.
        return target.nth?.let { found.nth(it) } ?: found
    }

    /** Runs a Playwright call, giving its failure a plain message that names [what] was being done. */
    private fun <T> act(what: String, call: () -> T): T =
        try {
            call()
        } catch (e: PlaywrightException) {
            throw IllegalStateException("Could not $what: ${plain(e.message)}", e)
        } catch (e: AssertionError) {
            throw IllegalStateException("Could not $what: ${plain(e.message)}", e)
        }

    private companion object {
        const val TYPING_MS = 30.0
        const val WAIT_MS = 30_000.0
        const val POLL_MS = 100.0

        fun number(value: Any?): Double = (value as Number).toDouble()

        fun pathOf(url: String): String =
            runCatching { URI(url).let { it.rawPath.orEmpty().ifEmpty { "/" } + (it.rawQuery?.let { q -> "?$q" } ?: "") } }
                .getOrDefault(url)

        /** Whether [url] is at [path], with or without its query. */
        fun reached(url: String, path: String): Boolean =
            runCatching { URI(url).rawPath == path || pathOf(url) == path }.getOrDefault(false)
    }
}
