/*
 * Runs DefaultDemoManager's live jobs (look, signIn, awaitSignIn and capture) against a fresh shop
 * site per test. Every test drives one StudioBrowser window. The class uses the PER_CLASS
 * lifecycle with lazy fields, so the studio and manager are built once, on first use, and shared
 * by every test. Both sit under a temporary folder held in the companion. The manager is closed
 * before the studio when all tests are done, so state left in the window by one test can reach the
 * next.
 */
package com.altatix.demo

import com.altatix.automator.auth.Credentials
import com.altatix.automator.browser.Role
import com.altatix.automator.browser.SelectorKind
import com.altatix.automator.browser.Target
import com.altatix.automator.run.Viewport
import com.altatix.client.request.DemoCaptureRequest
import com.altatix.client.request.DemoScene
import com.altatix.client.request.DemoStep
import com.altatix.client.request.DemoTarget
import com.altatix.client.response.DemoJobStatus
import com.altatix.demo.capture.LiveCapture
import com.altatix.demo.live.StudioBrowser
import com.altatix.demo.surface.web.WebSurface
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/** The jobs that work in the studio's live browser, sharing one window as the host does. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StudioJobsTest {
    /**
     * Lazy, so dir is read only after JUnit has set it; home and ws sit side by side, keeping home
     * outside the workspace.
     */
    private val workspace by lazy { Files.createDirectories(dir.resolve("ws")) }
    private val home by lazy { dir.resolve("home") }
    /**
     * The studio receives home and workspace as functions, not values, as the manager does.
     */
    private val studio by lazy { StudioBrowser({ home }, { workspace }) }
    private val manager by lazy {
        // The capturer and the accounts are both built on the same studio, so capture and sign-in
        // work in the window the tests also drive directly.
        DefaultDemoManager(
            home = { home },
            workspace = { workspace },
            surfaces = listOf(WebSurface(headless = true)),
            capturer = LiveCapture(studio, findMs = 1_000.0),
            accounts = DemoAccounts.Studio(studio),
        )
    }

    /**
     * Role targets name the shop's h1, its list by aria-label and its button by text.
     */
    private val heading = DemoTarget("role", "Orders", "heading")
    private val list = DemoTarget("role", "Orders list", "list")
    private val load = DemoStep("click", DemoTarget("role", "Load orders", "button"))

    @AfterAll
    fun close() {
        try {
            manager.close()
        } finally {
            studio.close()
        }
    }

    @Test
    fun `look reads the live page after its steps`() = runBlocking {
        shop().use { site ->
            val look = manager.look(site.origin, "/", listOf(load))
            assertEquals("/", look.route)
            assertContains(look.tree, "heading \"Orders\"")
            assertContains(look.tree, "Blue mug")
            // After look, the manager reports this site's origin as the studio's app.
            assertEquals(site.origin, manager.studioApp())
        }
    }

    @Test
    fun `signIn signs in by bot with the saved account and its one-time code, keeping the session`() = runBlocking {
        // The third value is a TOTP secret, so /login answers with the code form and signIn must
        // fill in the one-time code.
        val account = Credentials("ann@example.com", "s3cret", "JBFHX9CSUMMI2IFV")
        // A fixed session name lets the final check find this shop's cookie in the saved session
        // file.
        shop(account, session = "bot-session").use { site ->
            // The window was opened for another app, so only keeping the sign-in writes this site's session.
            shop().use { other -> studio.forCapture(other.origin, null, Viewport(1440, 810)) }
            // The account is saved for this workspace and origin, which is where signIn finds it.
            DemoAccounts.Studio(studio).save(workspace, site.origin, account)
            val signed = manager.signIn(site.origin, 30_000)
            // The reason is the assertion message, shown only if the state or the route taken
            // differs.
            assertEquals("signed-in" to "bot", signed.state to signed.via, signed.reason)
            assertEquals(account.email, signed.account)
            assertEquals("/", signed.look?.route)
            assertContains(signed.look!!.tree, "Load orders")
            // The session file for this workspace and origin holds the bot-session cookie, so the
            // sign-in was kept.
            assertContains(Files.readString(studio.session(workspace, site.origin)), "bot-session")
        }
    }

    @Test
    fun `awaitSignIn waits for a person to sign in`() = runBlocking {
        // No secret, so a correct password alone signs in.
        val account = Credentials("bo@example.com", "pa55")
        shop(account).use { site ->
            val waiting = async(Dispatchers.Default) { manager.awaitSignIn(site.origin, 30_000) }
            // The person, at the studio's window.
            studio.forCapture(site.origin, null, Viewport(1440, 810)).drive { page ->
                page.fill(Target(SelectorKind.LABEL, "Email"), account.email, stamp = true)
                page.fill(Target(SelectorKind.LABEL, "Password"), account.password, stamp = true)
                // The form posts to /login; the 303 back to "/" carries the cookie, and
                // awaitSignIn then sees the home.
                page.click(Target(SelectorKind.ROLE, "Sign in", Role.BUTTON))
            }
            val look = waiting.await()
            assertEquals("/", look.route)
            // The look is taken after sign-in, so the password form is gone and the home's button
            // shows.
            assertFalse(look.askingPassword)
            assertContains(look.tree, "Load orders")
        }
    }

    @Test
    fun `capture captures scenes, and a later take resumes the demo`() = runBlocking {
        shop().use { site ->
            val first = listOf(
                DemoScene("home", "The orders page", steps = listOf(DemoStep("visible", heading)), focus = heading),
                DemoScene("load", "Load the orders", steps = listOf(load, DemoStep("text", list, "Blue mug")), focus = list),
            )
            // The first take starts at "/" and captures both scenes, with no step stopping it.
            val took = manager.capture(DemoCaptureRequest(site.origin, title = "Orders", scenes = first, start = "/"))
            assertNull(took.stoppedBy)
            assertEquals(DemoJobStatus.SUCCEEDED, took.job.status, took.job.error)
            // The demo folder is named by the job id under home.
            val folder = home.resolve(took.job.id)
            val pictures = took.job.recording!!.checkpoints
            assertEquals(listOf("home", "load"), pictures.map { it.id })
            // Each checkpoint image's recorded byte count must equal its file size in that folder.
            pictures.forEach { assertEquals(it.image.bytes, Files.size(folder.resolve(it.image.path))) }
            assertContains(took.job.exports.map { it.name }, "demo.html")

            val again = DemoScene("again", "Load them again", steps = listOf(load, DemoStep("visible", list)))
            // Passing the earlier job id as demo resumes that demo: scenes already captured are
            // skipped, and only "again" is captured.
            val resumed = manager.capture(DemoCaptureRequest(site.origin, scenes = first + again, demo = took.job.id))
            assertEquals(listOf("home", "load"), resumed.skipped)
            assertEquals(DemoJobStatus.SUCCEEDED, resumed.job.status, resumed.job.error)
            val all = resumed.job.recording!!.checkpoints
            assertEquals(listOf("home", "load", "again"), all.map { it.id })
            // The two earlier checkpoints keep exactly their first images, path, size and hash
            // alike.
            assertEquals(pictures.map { it.image }, all.take(2).map { it.image })
        }
    }

    @Test
    fun `a missing target stops the capture at its step, naming the scene`() = runBlocking {
        shop().use { site ->
            val missing = DemoStep("click", DemoTarget("role", "Load all orders", "button"))
            // The missing click is the scene's second step, at index 1, which is what stop.step
            // reports.
            val scene = DemoScene("load", "Load the orders", steps = listOf(DemoStep("visible", heading), missing))
            val took = manager.capture(DemoCaptureRequest(site.origin, title = "Orders", scenes = listOf(scene), start = "/"))
            val stop = assertNotNull(took.stoppedBy)
            assertEquals("load" to 1, stop.scene to stop.step)
            assertEquals("Nothing on the page is the button \"Load all orders\".", stop.problem)
            // nearest lists elements close to the missing target, here the real "Load orders"
            // button.
            assertContains(stop.nearest, "button \"Load orders\"")
            assertEquals(DemoJobStatus.FAILED, took.job.status)
            // The job error quotes the scene's title, not its id, followed by the step's problem.
            assertEquals("Scene \"Load the orders\" could not be captured: ${stop.problem}", took.job.error)
        }
    }

    /**
     * Held in the companion, the folder is a static field that JUnit sets once for the class,
     * before any lazy field first reads it.
     */
    companion object {
        /** Shared by the class's tests, as the studio and manager are. */
        @TempDir
        lateinit var dir: Path
    }
}
