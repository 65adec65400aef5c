/*
 * Starts a real headless Chromium against the site from shop(). Some tests go through
 * DemoRecorder.record with a CapturePlan built by the record helper; one goes through
 * DefaultDemoManager with a DemoScript. The tests check the files written under home, the
 * recording's status and problem text, and what a Notifier heard. JUnit gives each test a fresh
 * TempDir, so home starts empty, which the disk-failure test depends on when it expects exactly
 * one folder there. One test changes a JVM-wide system property and clears it in a finally block.
 */
package com.altatix.demo

import com.altatix.automator.auth.Credentials
import com.altatix.automator.browser.Role
import com.altatix.automator.browser.SelectorKind
import com.altatix.automator.browser.Target
import com.altatix.automator.run.Viewport
import com.altatix.client.request.DemoMock
import com.altatix.client.request.DemoRecordRequest
import com.altatix.client.request.DemoScene
import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoStep
import com.altatix.client.request.DemoTarget
import com.altatix.client.response.DemoCaptureStatus
import com.altatix.client.response.DemoJobStatus
import com.altatix.demo.capture.LiveCapture
import com.altatix.demo.live.StudioBrowser
import com.altatix.demo.surface.web.WebSurface
import com.altatix.notification.Notifier
import com.altatix.notification.Running
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The jobs that record in a fresh browser through the automator's Runner. */
class BrowserJobsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Getters rather than initialised values, because dir is only injected after the test instance
     * is built; workspace makes its folder again on each read, which is harmless.
     */
    private val home get() = dir.resolve("home")
    private val workspace get() = Files.createDirectories(dir.resolve("ws"))
    private val heading = Target(SelectorKind.ROLE, "Orders", Role.HEADING)
    private val list = Target(SelectorKind.ROLE, "Orders list", Role.LIST)

    /**
     * Each call builds a fresh DemoRecorder over home and the workspace and records headless in an
     * 800 by 450 viewport, with video on unless a test turns it off.
     */
    private suspend fun record(vararg checkpoints: CaptureCheckpoint, video: Boolean = true, origin: String, notifier: Notifier = Notifier.NONE) =
        DemoRecorder(home, workspace, notifier).record(
            CapturePlan("Orders", origin, checkpoints.toList(), Viewport(800, 450), 1.0, recordVideo = video),
            headless = true,
        )

    @Test
    fun `DemoRecorder records a plan with its pictures and video`() = runBlocking {
        shop().use { site ->
            val recording = record(
                CaptureCheckpoint("home", "The orders page") { navigate("/"); visible(heading) },
                CaptureCheckpoint("load", "Load the orders", mapOf("list" to list)) {
                    click(Target(SelectorKind.ROLE, "Load orders", Role.BUTTON))
                    hasText(list, "Blue mug")
                },
                origin = site.origin,
            )
            // recording.problem is passed as the assertion message, so a failure shows why the
            // capture stopped.
            assertEquals(DemoCaptureStatus.SUCCEEDED, recording.status, recording.problem)
            val folder = home.resolve(recording.id)
            assertEquals(listOf("home", "load"), recording.checkpoints.map { it.id })
            recording.checkpoints.forEach {
                // Only the file's first bytes, as many as PNG holds, are compared with PNG.
                assertContentEquals(PNG, Files.readAllBytes(folder.resolve(it.image.path)).copyOf(PNG.size))
                // Every frame is exactly the viewport size given to the plan.
                assertEquals(800 to 450, it.frame.width to it.frame.height)
            }
            // Boxes are keyed by the names in the checkpoint's map, so "list" comes from the map
            // given to the load checkpoint.
            assertTrue("list" in recording.checkpoints[1].frame.boxes)
            val video = recording.videos.single()
            // The video's recorded size has to match the file on disk and must not be zero.
            assertTrue(video.path.endsWith(".webm") && Files.size(folder.resolve(video.path)) == video.bytes && video.bytes > 0)
        }
    }

    @Test
    fun `a step that cannot be done fails the recording there and keeps the pictures before it`() = runBlocking {
        shop().use { site ->
            val recording = record(
                CaptureCheckpoint("home", "The orders page") { navigate("/"); visible(heading) },
                CaptureCheckpoint("remember", "Remember me") { navigate("/login"); check(Target(SelectorKind.LABEL, "Email"), true) },
                CaptureCheckpoint("never", "Never reached") { error("ran after a failed step") },
                video = false,
                origin = site.origin,
            )
            // The third checkpoint would throw if it ran, so a FAILED status with only "home" kept
            // shows that the recording stopped at the second.
            assertEquals(DemoCaptureStatus.FAILED, recording.status)
            assertEquals(listOf("home"), recording.checkpoints.map { it.id })
            // The problem names the checkpoint by its title and the path the app showed.
            assertEquals(
                "Capture failed at Remember me: the app showed /login, a sign-in page. Sign the demo in " +
                    "(a setup step, or mocked session answers), or start the backend it signs in against.",
                recording.problem,
            )
        }
    }

    @Test
    fun `a recording that cannot be saved is told as failed`() = runBlocking {
        val told = CopyOnWriteArrayList<String>()
        // Only the way the work ended is recorded here; begin's Work is ignored.
        val notifier = Notifier {
            object : Running {
                override fun done(summary: String) { told += "done" }
                override fun failed(problem: String) { told += "failed" }
                override fun cancelled() { told += "cancelled" }
            }
        }
        shop().use { site ->
            assertFails {
                record(
                    CaptureCheckpoint("home", "The orders page") {
                        navigate("/")
                        // The disk fails: the recording's folder turns into a file, so nothing more is saved in it.
                        val folder = Files.list(home).use { it.toList().single() }
                        folder.toFile().deleteRecursively()
                        Files.createFile(folder)
                    },
                    video = false,
                    origin = site.origin,
                    notifier = notifier,
                )
            }
            // A single "failed" means the work was told its end once, and neither done nor
            // cancelled was reported.
            assertEquals(listOf("failed"), told)
        }
    }

    @Test
    fun `the manager records a web script with a mock and a setup step`() = runBlocking {
        val account = Credentials("ann@example.com", "s3cret")
        val orders = DemoTarget("role", "Orders list", "list")
        // The app itself serves no orders: only the mock does.
        shop(account, orders = null).use { site ->
            val script = DemoScript(
                "Orders", origin = site.origin,
                setup = listOf(
                    DemoStep("fill", DemoTarget("label", "Email"), account.email),
                    DemoStep("fill", DemoTarget("label", "Password"), account.password),
                    DemoStep("click", DemoTarget("role", "Sign in", "button")),
                ),
                mocks = listOf(DemoMock(path = "/api/orders", body = """[{"name":"Mocked mug"}]""")),
                scenes = listOf(
                    DemoScene(
                        "load", "Load the orders", focus = orders,
                        steps = listOf(DemoStep("click", DemoTarget("role", "Load orders", "button")), DemoStep("text", orders, "Mocked mug")),
                    ),
                ),
            )
            // Only the web surface is given, which is all a web script needs.
            DefaultDemoManager(home = { home }, workspace = { workspace }, surfaces = listOf(WebSurface(headless = true))).use { manager ->
                val id = manager.record(DemoRecordRequest(script)).id
                // The job counts as ended once it is neither RECORDING nor EXPORTING; withTimeout
                // throws if that takes longer than 120 seconds.
                val job = withTimeout(120_000) {
                    manager.jobs.first { jobs -> jobs.any { it.id == id && it.status != DemoJobStatus.RECORDING && it.status != DemoJobStatus.EXPORTING } }
                }.first { it.id == id }
                assertEquals(DemoJobStatus.SUCCEEDED, job.status, job.error)
                assertEquals(listOf("load"), job.recording?.checkpoints?.map { it.id })
                // The request names no formats, and the job exports just demo.html.
                assertEquals(listOf("demo.html"), job.exports.map { it.name })
            }
        }
    }

    @Test
    fun `without a Chromium a recording fails at browser setup and the studio answers 503`() = runBlocking {
        // The property points at a path where nothing exists; the finally block clears it so later
        // tests in the same JVM find Chromium as usual.
        System.setProperty("automator.chromium", dir.resolve("no-chromium").toString())
        try {
            shop().use { site ->
                val recording = record(CaptureCheckpoint("home", "The orders page") { navigate("/") }, origin = site.origin)
                // Status and problem are compared as one pair, so a mismatch shows both values.
                assertEquals(DemoCaptureStatus.FAILED to "Capture failed at browser setup.", recording.status to recording.problem)
                StudioBrowser({ home }, { workspace }).use { studio ->
                    val refused = assertFailsWith<DemoException> { LiveCapture(studio).look(site.origin, "/") }
                    assertEquals(503, refused.status)
                    // The 503 message names the path it tried, taken from the property.
                    assertContains(refused.message, "no-chromium")
                }
            }
        } finally {
            System.clearProperty("automator.chromium")
        }
    }

    private companion object {
        /**
         * Compared with the leading bytes of every saved picture.
         */
        val PNG = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10)
    }
}
