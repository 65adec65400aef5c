/*
 * Starts a Chromium from a local executable through Playwright, closes it again, and strips
 * Playwright's framing from error messages so they can be shown as they are. start creates
 * Playwright without a browser download, launches with fixed flags, and closes Playwright again if
 * the launch fails.
 */
package com.altatix.automator

import com.microsoft.playwright.Browser
import com.microsoft.playwright.BrowserType
import com.microsoft.playwright.Playwright
import java.nio.file.Paths

/** One Chromium, started through Playwright from the browser installed on the machine. */
internal class Chrome private constructor(val playwright: Playwright, val browser: Browser) : AutoCloseable {
    override fun close() {
        // The browser may already be gone, and its failure must not stop Playwright from closing.
        runCatching { browser.close() }
        playwright.close()
    }

    companion object {
        /** The Chromium to start: the `automator.chromium` property, then `AUTOMATOR_CHROMIUM`, then Debian's. */
        val executable: String
            get() = System.getProperty("automator.chromium") ?: System.getenv("AUTOMATOR_CHROMIUM") ?: "/usr/bin/chromium"

        /** Starts Chromium; headless as asked, and always when there is no display to show a window on. */
        fun start(headless: Boolean): Chrome {
            val playwright = try {
                Playwright.create(Playwright.CreateOptions().setEnv(mapOf("PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD" to "1")))
            } catch (e: Exception) {
                throw AutomatorSetupException("Playwright could not start: ${plain(e.message)}", e)
            }
            val args = mutableListOf("--disable-background-networking", "--disable-component-update", "--no-first-run", "--disable-gpu")
            // Chromium refuses to start as root with its sandbox on.
            if (System.getProperty("user.name") == "root") args += "--no-sandbox"
            // With neither DISPLAY nor WAYLAND_DISPLAY set, no window can be shown, so the launch
            // is headless whatever was asked.
            val noDisplay = System.getenv("DISPLAY").isNullOrBlank() && System.getenv("WAYLAND_DISPLAY").isNullOrBlank()
            try {
                val browser = playwright.chromium().launch(
                    BrowserType.LaunchOptions()
                        .setExecutablePath(Paths.get(executable))
                        .setHeadless(headless || noDisplay)
                        .setArgs(args)
                )
                return Chrome(playwright, browser)
            } catch (e: Exception) {
                runCatching { playwright.close() }
                throw AutomatorSetupException("Chrome could not start from $executable: ${plain(e.message)}", e)
            }
        }
    }
}

/** A Playwright message without its "Error { message='…' name=… stack=… }" framing and call log. */
internal fun plain(message: String?): String {
    val text = message.orEmpty()
    // A framed message yields the text between message=' and the line starting name='; any other
    // text is cut before its call log.
    val inner = FRAMED.find(text)?.groupValues?.get(1) ?: text.substringBefore("\nCall log:")
    var said = inner.trim()
    // Repeated prefixes go too: "Error: Error: timed out" becomes "timed out".
    while (said.startsWith("Error: ")) said = said.removePrefix("Error: ")
    return said
}

private val FRAMED = Regex("""^\s*Error \{\s*message='(.*?)\n\s*name='""", RegexOption.DOT_MATCHES_ALL)
