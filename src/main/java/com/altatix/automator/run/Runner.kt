/*
 * Plays cases one after another in a single Chromium browser and collects their outcomes. record
 * starts the browser, passes each case to play and hands the finished RunResult to every report.
 * play gives a case its own context and page, runs its steps on one shared scope and stops at the
 * first failing step. Failures become case results; cancellation is passed on.
 */
package com.altatix.automator.run

import com.altatix.automator.AutomatorSetupException
import com.altatix.automator.Chrome
import com.altatix.automator.browser.PageBrowser
import com.altatix.automator.catalog.Case
import com.altatix.automator.plain
import com.altatix.automator.run.event.RunStatus
import com.altatix.automator.run.sink.Report
import com.altatix.automator.scenario.Workflow
import com.altatix.automator.site.RunningSite
import com.microsoft.playwright.Browser
import com.microsoft.playwright.BrowserContext
import com.microsoft.playwright.Page
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** The outcome of a run: [status] is PASSED only when every case passed; its files are in [directory]. */
data class RunResult(val status: RunStatus, val cases: List<CaseResult>, val directory: Path)

data class CaseResult(val name: String, val status: RunStatus, val failure: StepFailure? = null)

/** Why a case failed: at the step titled [stepTitle], or before any step when it is null. */
data class StepFailure(val stepTitle: String?, val problem: String?)

/**
 * Plays cases in Chromium against [site]: each case in a new browser context, its steps in order,
 * the first failing step ending it. Its files (and the context's video) go to `output/run`.
 */
class Runner(private val config: RunConfig, private val site: RunningSite) {
    /**
     * All cases share one browser and run in list order; the reports are written only after the
     * last case, and each gets the same result.
     */
    suspend fun record(cases: List<Case>, sinks: List<Report>): RunResult = withContext(Dispatchers.IO) {
        val directory = Files.createDirectories(config.output.resolve("run"))
        // Playwright is single-threaded: everything below runs on this one thread, and a
        // cancellation is noticed between steps.
        val results = try {
            // use closes the browser when the map finishes or throws, cancellation included.
            Chrome.start(config.headless).use { chrome -> cases.map { play(chrome.browser, it, directory) } }
        } catch (e: AutomatorSetupException) {
            // If the browser cannot start, every case fails with no step title, so cases a and b
            // each report "FAILED at browser setup" followed by the setup message.
            cases.map { CaseResult(it.name, RunStatus.FAILED, StepFailure(null, e.message)) }
        }
        // An empty case list passes, since all on no results is true.
        val status = if (results.all { it.status == RunStatus.PASSED }) RunStatus.PASSED else RunStatus.FAILED
        RunResult(status, results, directory).also { result -> sinks.forEach { it.write(result) } }
    }

    private fun CoroutineScope.play(chrome: Browser, case: Case, directory: Path): CaseResult {
        val context: BrowserContext
        val page: Page
        try {
            val options = Browser.NewContextOptions()
                .setViewportSize(config.viewport.width, config.viewport.height)
                .setDeviceScaleFactor(config.captureOptions.deviceScaleFactor)
            // A session path whose file is missing is ignored, and the context starts without
            // stored state.
            config.session?.takeIf { Files.exists(it) }?.let { options.setStorageStatePath(it) }
            if (config.recordVideo) {
                options.setRecordVideoDir(directory.resolve("video"))
                    .setRecordVideoSize(config.viewport.width, config.viewport.height)
            }
            // context and page are assigned only here, and the catch returns, so both are
            // definitely set below.
            context = chrome.newContext(options)
            page = context.newPage()
        } catch (e: Exception) {
            return CaseResult(case.name, RunStatus.FAILED, StepFailure(null, plain(e.message)))
        }
        // Closing the context saves its video, however the case ended.
        try {
            val scope = Workflow.Scope(Workflow.Context(PageBrowser(page, site.origin, opened = false), directory))
            case.workflow.steps.forEachIndexed { at, step ->
                ensureActive()
                try {
                    step.body(scope)
                    if (config.screenshots) {
                        // The third step of case login, at index 2, is saved as
                        // screenshots/login-3.png; a screenshot that throws fails that step as its
                        // body would.
                        page.screenshot(Page.ScreenshotOptions().setPath(directory.resolve("screenshots").resolve("${case.name}-${at + 1}.png")))
                    }
                } catch (e: CancellationException) {
                    // Rethrown so the Throwable catch below cannot turn a cancellation into a
                    // failed case; the finally still closes the context.
                    throw e
                } catch (e: Throwable) {
                    // forEachIndexed is inline, so this return leaves play and skips the remaining
                    // steps.
                    return CaseResult(case.name, RunStatus.FAILED, StepFailure(step.title, e.message))
                }
            }
            return CaseResult(case.name, RunStatus.PASSED)
        } finally {
            // runCatching keeps a failing close from replacing the case result or a cancellation
            // in flight.
            runCatching { context.close() }
        }
    }
}
