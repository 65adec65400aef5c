/*
 * Exercises DefaultDemoManager end to end, wired the way the host wires it: web and terminal
 * surfaces, the HTML and video exporters, a SharedAppLauncher, and a notifier that writes each
 * call into told. Most tests start a job with record, fromRecording, reword, edit or export, wait
 * in ended for its final status, and then check the files under home, what the manager lists and
 * the exact order of entries in told. JUnit makes a new instance and a new TempDir for each test,
 * so home, the workspace and told all start empty. Several tests run real processes (shell
 * commands, sleep, FFmpeg) and wait for them by polling under timeouts.
 */
package com.altatix.demo

import com.altatix.LocalSite
import com.altatix.client.request.ChromeFlowRequest
import com.altatix.client.request.ChromeStep
import com.altatix.client.request.ChromeVideo
import com.altatix.client.request.DemoDatum
import com.altatix.client.request.DemoNeed
import com.altatix.client.request.DemoRecordRequest
import com.altatix.client.request.DemoScene
import com.altatix.client.request.DemoSceneEdit
import com.altatix.client.request.DemoSceneWording
import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoStep
import com.altatix.client.request.DemoTarget
import com.altatix.client.request.DemoWording
import com.altatix.client.response.DemoAppStatus
import com.altatix.client.response.DemoCaptureStatus
import com.altatix.client.response.DemoJobResponse
import com.altatix.client.response.DemoJobStatus.CANCELLED
import com.altatix.client.response.DemoJobStatus.EXPORTING
import com.altatix.client.response.DemoJobStatus.FAILED
import com.altatix.client.response.DemoJobStatus.RECORDING
import com.altatix.client.response.DemoJobStatus.SUCCEEDED
import com.altatix.client.response.DemoNeedStatus
import com.altatix.demo.chrome.ChromeFlows
import com.altatix.demo.export.HtmlExporter
import com.altatix.demo.export.VideoExporter
import com.altatix.demo.script.ScriptCheck
import com.altatix.demo.surface.terminal.TerminalSurface
import com.altatix.demo.surface.web.AppLauncher
import com.altatix.demo.surface.web.AppNotStarted
import com.altatix.demo.surface.web.LaunchedApp
import com.altatix.demo.surface.web.SharedAppLauncher
import com.altatix.demo.surface.web.WebSurface
import com.altatix.notification.Notifier
import com.altatix.notification.Running
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DefaultDemoManagerTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Lazy, because a plain initialiser would run before JUnit injects dir and would read the
     * lateinit too early.
     */
    private val workspace by lazy { Files.createDirectories(dir.resolve("workspace")) }
    private val home by lazy { dir.resolve("home") }

    /** What the notifier was told, in order. */
    private val told = CopyOnWriteArrayList<String>()
    /**
     * Jobs call the notifier from their own threads, hence the CopyOnWriteArrayList. The expected
     * entries show that begin gets a title of "Demo · " followed by the script title.
     */
    private val notifier = Notifier { work ->
        told += "begin ${work.title}"
        object : Running {
            override fun done(summary: String) { told += "done $summary" }
            override fun failed(problem: String) { told += "failed $problem" }
            override fun cancelled() { told += "cancelled" }
        }
    }

    /** The manager as the host joins it. */
    private fun manager(
        limits: CaptureLimits = CaptureLimits(),
        launcher: AppLauncher = AppLauncher.NONE,
        video: VideoExporter = VideoExporter(),
    ) = DefaultDemoManager(
        home = { home },
        workspace = { workspace },
        notifier = notifier,
        surfaces = listOf(WebSurface(headless = true), TerminalSurface()),
        exporters = listOf(HtmlExporter(), video),
        limits = limits,
        launcher = SharedAppLauncher(launcher),
    )

    /** A terminal script with one scene per command. */
    private fun terminal(vararg commands: String) = DemoScript(
        title = "Shell tour",
        surface = "terminal",
        summary = "A few commands.",
        scenes = commands.mapIndexed { i, command ->
            DemoScene("s${i + 1}", "Step ${i + 1}", "Runs $command", listOf(DemoStep("run", value = command)))
        },
    )

    /**
     * The job once it has ended. The jobs flow shows the end a moment before the work lets go of
     * the slot and tells the notifier, so this waits that moment too.
     */
    private suspend fun DemoManager.ended(id: String): DemoJobResponse {
        // withTimeout throws if the job has not ended within 120 seconds, so a hung job fails the
        // test rather than stalling it.
        val job = withTimeout(120_000) {
            jobs.first { all -> all.any { it.id == id && it.status != RECORDING && it.status != EXPORTING } }.first { it.id == id }
        }
        delay(300)
        return job
    }

    /**
     * Waits up to 30 seconds for a phase that starts with the given prefix, such as "Scene 2" or
     * "Building the mp4", and returns the whole job list at that moment.
     */
    private suspend fun DemoManager.atPhase(id: String, phase: String) = withTimeout(30_000) {
        jobs.first { all -> all.any { it.id == id && it.phase.startsWith(phase) } }
    }

    @Test
    fun `check lists every problem, record refuses such a script with 400 naming them all, and actions lists each surface's`() = runBlocking {
        manager().use { m ->
            val bad = DemoScript(
                title = "",
                surface = "terminal",
                scenes = listOf(
                    DemoScene("Intro", "Intro", steps = listOf(DemoStep("click", value = "{{who}}"))),
                    DemoScene("two", "Two", steps = listOf(DemoStep("run"))),
                ),
            )
            val problems = m.check(bad)
            // The script has six problems: an empty title, the id "Intro", click on a terminal, a
            // run with no value, the {{who}} placeholder in a script with no data, and a scene
            // that runs nothing.
            assertEquals(6, problems.size, problems.toString())
            listOf("a title", "\"Intro\" must be", "\"click\" is not a terminal action", "run needs a value", "{{who}}", "Intro runs no command")
                .forEach { part -> assertTrue(problems.any { part in it }, "$part in $problems") }

            val refused = assertFailsWith<DemoException> { m.record(DemoRecordRequest(bad)) }
            assertEquals(400, refused.status)
            // The 400 message contains every problem that check reported, and the empty list shows
            // that a refused script never becomes a job.
            problems.forEach { assertContains(refused.message, it) }
            assertTrue(m.list().isEmpty())

            val actions = m.actions()
            assertEquals(setOf("web", "terminal"), actions.keys)
            // Terminal actions are listed in the order run, expect; the web action click is marked
            // as needing a target.
            assertEquals(listOf("run", "expect"), actions.getValue("terminal").keys.toList())
            assertTrue(actions.getValue("web").getValue("click").target)
        }
    }

    @Test
    fun `a terminal script records in the background to succeeded with html, mp4, srt and poster`() = runBlocking {
        manager().use { m ->
            val statuses = mutableListOf<String>()
            // The Unconfined dispatcher runs the collector straight away in the emitting thread,
            // so no status change is skipped; distinctUntilChanged keeps only the changes.
            val watch = launch(Dispatchers.Unconfined) {
                m.jobs.mapNotNull { it.firstOrNull()?.status }.distinctUntilChanged().toList(statuses)
            }
            val script = DemoScript(
                title = "Greeting",
                surface = "terminal",
                scenes = listOf(
                    DemoScene(
                        "greet", "Greet", "Says {{greeting}}",
                        listOf(DemoStep("run", value = "echo {{greeting}}"), DemoStep("expect", value = "hello there")),
                    ),
                ),
                data = listOf(DemoDatum("greeting", "hello there")),
            )
            // record answers at once with the job still RECORDING, and the work carries on in the
            // background.
            val started = m.record(DemoRecordRequest(script, listOf("html", "mp4")))
            assertEquals(RECORDING, started.status)

            val job = m.ended(started.id)
            watch.cancel()
            assertEquals(listOf(RECORDING, EXPORTING, SUCCEEDED), statuses)
            assertEquals(listOf(job), m.list())
            assertEquals(null, job.error)
            // Asking for html and mp4 also produces demo.srt and poster.png, in that order.
            assertEquals(listOf("demo.html", "demo.mp4", "demo.srt", "poster.png"), job.exports.map { it.name })
            assertEquals(listOf("html", "mp4", "srt", "poster"), job.exports.map { it.format })
            assertEquals(listOf("greet"), job.recording?.checkpoints?.map { it.id })

            val html = Files.readString(m.file(job.id, "demo.html"))
            assertContains(html, "<title>Greeting</title>")
            assertContains(html, "data:image/png;base64,")
            // The page has its data filled in, with no "__DATA__" placeholder left.
            assertFalse("__DATA__" in html)
            // An MP4 file begins with an ftyp box, whose type sits in bytes 4 to 7, after the
            // 4-byte box size.
            assertEquals("ftyp", String(Files.readAllBytes(m.file(job.id, "demo.mp4")), 4, 4, Charsets.US_ASCII))
            // The caption reaches the subtitles with its test value filled in.
            assertContains(Files.readString(m.file(job.id, "demo.srt")), "Says hello there")
            assertEquals(1920, ImageIO.read(m.file(job.id, "poster.png").toFile()).width)

            // The done summary counts the scenes and lists the formats that were asked for.
            assertEquals(listOf("begin Demo · Greeting", "done 1 scenes, exported as html, mp4."), told)
        }
    }

    @Test
    fun `a failing command fails the job with its exit, keeps the recording as failed and tells the notifier`() = runBlocking {
        manager().use { m ->
            val job = m.ended(m.record(DemoRecordRequest(terminal("echo partial; exit 3"))).id)
            assertEquals(FAILED, job.status)
            // The error quotes the command, its exit code and what it printed before exiting.
            val problem = "\"echo partial; exit 3\" exited with 3: partial"
            assertEquals(problem, job.error)
            // The kept recording.json records the failure too, not only the job.
            assertEquals(DemoCaptureStatus.FAILED, RecordingFiles.read(home.resolve(job.id)).status)
            assertEquals(listOf("begin Demo · Shell tour", "failed $problem"), told)
        }
    }

    @Test
    fun `a recording that outgrows its byte or time limit fails, naming the limit`() = runBlocking {
        // A budget of 1000 bytes is too small for even one echo scene, and the error quotes the
        // budget.
        manager(CaptureLimits(bytes = 1_000)).use { m ->
            val job = m.ended(m.record(DemoRecordRequest(terminal("echo hi"))).id)
            assertEquals(FAILED, job.status)
            assertEquals("Capture exceeded its 1000 byte disk budget.", job.error)
        }
        // A limit of 500 ms against sleep 20 ends the capture long before the command would.
        manager(CaptureLimits(durationMs = 500)).use { m ->
            val job = m.ended(m.record(DemoRecordRequest(terminal("sleep 20"))).id)
            assertEquals(FAILED, job.status)
            assertEquals("Capture exceeded its 500 ms duration limit.", job.error)
        }
    }

    @Test
    fun `one job at a time - while a recording runs others get 409, and cancel stops it keeping what it made`() = runBlocking {
        manager().use { m ->
            val job = m.record(DemoRecordRequest(terminal("echo first", "sleep 37")))
            // The test waits for the second scene and for its sleep process to exist, so cancel
            // stops a command that is already running rather than one still starting.
            m.atPhase(job.id, "Scene 2")
            withTimeout(10_000) { while (!running("37")) delay(50) }

            // While a job holds the slot, a new record, a delete of the running job and an export
            // of it all answer 409.
            assertEquals(409, assertFailsWith<DemoException> { m.record(DemoRecordRequest(terminal("echo again"))) }.status)
            assertEquals(409, assertFailsWith<DemoException> { m.delete(job.id) }.status)
            assertEquals(409, assertFailsWith<DemoException> { m.export(job.id, listOf("html")) }.status)

            val cancelled = withTimeout(10_000) { m.cancel(job.id) }
            assertEquals(CANCELLED, cancelled.status)
            // Cancelling has to end the sleep process as well, not only the job.
            withTimeout(5_000) { while (running("37")) delay(100) }
            assertEquals(listOf("begin Demo · Shell tour", "cancelled"), told)
            val kept = RecordingFiles.read(home.resolve(job.id))
            assertEquals(DemoCaptureStatus.CANCELLED, kept.status)
            // Only s1 finished before the cancel, and it is kept with its picture.
            assertEquals(listOf("s1"), kept.checkpoints.map { it.id })
            assertTrue(Files.isRegularFile(home.resolve(job.id).resolve(kept.checkpoints.single().image.path)))
            assertTrue(Files.isRegularFile(home.resolve(job.id).resolve("script.json")))
            // The slot is free again.
            m.record(DemoRecordRequest(terminal("echo again")))
            // Without this Unit the test would return the new job, and JUnit does not run test
            // methods that return a value.
            Unit
        }
    }

    @Test
    fun `a cancel while the mp4 export runs ends the job cancelled, not succeeded with a note`() = runBlocking {
        // FFmpeg reading its input at the video's own pace keeps the exporter inside a pipe write.
        val paced = dir.resolve("ffmpeg")
        // The wrapper passes every argument through to ffmpeg with -re added; it needs /bin/sh and
        // ffmpeg on the PATH.
        Files.writeString(paced, "#!/bin/sh\nexec ffmpeg -re \"$@\"\n")
        paced.toFile().setExecutable(true)
        manager(video = VideoExporter { paced }).use { m ->
            val job = m.record(DemoRecordRequest(terminal("echo one"), listOf("html", "mp4")))
            m.atPhase(job.id, "Building the mp4")
            // The extra second lets the exporter get well into feeding FFmpeg before the cancel
            // arrives.
            delay(1_000)
            m.cancel(job.id)
            val ended = m.ended(job.id)
            assertEquals(CANCELLED, ended.status)
            // A cancel during export leaves no note on the job.
            assertEquals(null, ended.note)
            assertEquals(listOf("begin Demo · Shell tour", "cancelled"), told)
        }
    }

    @Test
    fun `kept demos are listed, opened, served and deleted by a manager that did not record them`() = runBlocking {
        val script = terminal("echo one", "echo two")
        // The first manager is closed before the second opens, so the second knows the demo only
        // from the folders under home.
        val recorded = manager().use { m -> m.ended(m.record(DemoRecordRequest(script)).id) }
        assertEquals(SUCCEEDED, recorded.status)
        val id = recorded.id

        manager().use { m ->
            val kept = m.library().single()
            assertEquals(id, kept.id)
            assertEquals(SUCCEEDED, kept.status)
            // recording.json and script.json read back into what the job held.
            assertEquals(recorded.recording, kept.recording)
            assertEquals(script, kept.script)
            assertEquals(recorded.exports, kept.exports)
            assertEquals(recorded.formats, kept.formats)
            assertEquals(kept, m.demo(id))

            assertTrue(Files.readString(m.file(id, "demo.html")).startsWith("<!DOCTYPE html>"))
            // No mp4 was exported, so the file is unknown and answers 404.
            assertEquals(404, assertFailsWith<DemoException> { m.file(id, "demo.mp4") }.status)
            assertEquals(1440 * 2, ImageIO.read(m.frame(id, "s2").toFile()).width)
            // Asking for the frame of a scene id the recording does not have answers 404.
            assertEquals(404, assertFailsWith<DemoException> { m.frame(id, "s9") }.status)

            m.delete(id)
            assertFalse(Files.exists(home.resolve(id)))
            assertTrue(m.library().isEmpty())
            assertEquals(404, assertFailsWith<DemoException> { m.demo(id) }.status)
            // A second delete answers 404 because the demo is already gone.
            assertEquals(404, assertFailsWith<DemoException> { m.delete(id) }.status)
        }
    }

    @Test
    fun `ids that are not lowercase UUIDs read as missing demos and reach no folder`() = runBlocking {
        manager().use { m ->
            for (id in listOf("..", "../workspace", "ABCDEF00-0000-4000-8000-000000000000", "s1")) {
                val calls = listOf<suspend () -> Any>(
                    { m.demo(id) }, { m.delete(id) }, { m.frame(id, "s1") }, { m.file(id, "demo.html") },
                    { m.export(id, listOf("html")) }, { m.reword(id, DemoWording()) }, { m.edit(id, "s1", DemoSceneEdit()) },
                )
                calls.forEach { call -> assertEquals(404, assertFailsWith<DemoException> { call() }.status, id) }
            }
            // The workspace sits beside home and still exists after "../workspace" was passed to
            // delete.
            assertTrue(Files.isDirectory(workspace))
        }
    }

    @Test
    fun `reword and edit change the kept script and recording, then republish the demo`() = runBlocking {
        manager().use { m ->
            val id = m.ended(m.record(DemoRecordRequest(terminal("echo one", "echo two"))).id).id

            // reword answers at once with EXPORTING while the demo is republished in the
            // background; ended then waits for that to finish.
            val reworded = m.reword(id, DemoWording(title = "Renamed tour", scenes = listOf(DemoSceneWording("s1", caption = "The first output"))))
            assertEquals(EXPORTING, reworded.status)
            assertEquals(SUCCEEDED, m.ended(id).status)
            val html = Files.readString(m.file(id, "demo.html"))
            assertContains(html, "<title>Renamed tour</title>")
            assertContains(html, "The first output")
            val kept = m.demo(id)
            assertEquals("The first output", kept.script?.scenes?.first()?.caption)
            // The page made again replaces the one listed before.
            assertEquals(listOf("demo.html"), kept.exports.map { it.name })
            assertEquals(listOf("html"), kept.formats)
            assertEquals("Renamed tour", RecordingFiles.read(home.resolve(id)).title)
            val unknown = assertFailsWith<DemoException> { m.reword(id, DemoWording(scenes = listOf(DemoSceneWording("s7"), DemoSceneWording("s8")))) }
            assertEquals(400, unknown.status)
            // Every unknown scene id is named in the message, joined by a comma and a space.
            assertContains(unknown.message, "s7, s8")

            // Removing a scene also starts a republish.
            assertEquals(EXPORTING, m.edit(id, "s2", DemoSceneEdit(remove = true)).status)
            val edited = m.ended(id)
            assertEquals(SUCCEEDED, edited.status)
            assertEquals(listOf("s1"), RecordingFiles.read(home.resolve(id)).checkpoints.map { it.id })
            assertEquals(listOf("s1"), m.demo(id).script?.scenes?.map { it.id })
            // Removing s1, the only scene left, is refused with 409, and s2 is now gone, so
            // editing it answers 404.
            assertEquals(409, assertFailsWith<DemoException> { m.edit(id, "s1", DemoSceneEdit(remove = true)) }.status)
            assertEquals(404, assertFailsWith<DemoException> { m.edit(id, "s2", DemoSceneEdit(title = "Back")) }.status)
        }
    }

    @Test
    fun `a kept demo exports again as mp4 beside its html, and unknown formats answer 400`() = runBlocking {
        val script = terminal("echo {{word}}").copy(data = listOf(DemoDatum("word", "one")))
        val id = manager().use { m -> m.ended(m.record(DemoRecordRequest(script)).id).id }
        manager().use { m ->
            assertEquals(400, assertFailsWith<DemoException> { m.export(id, listOf("gif")) }.status)
            assertEquals(400, assertFailsWith<DemoException> { m.export(id, emptyList()) }.status)
            // An unknown format is refused with 400 before any recording starts.
            assertEquals(400, assertFailsWith<DemoException> { m.record(DemoRecordRequest(terminal("echo"), listOf("html", "gif"))) }.status)

            // The repeated mp4 adds one demo.mp4 with its srt and poster, and the html from the
            // recording stays listed first.
            assertEquals(EXPORTING, m.export(id, listOf("mp4", "mp4")).status)
            val job = m.ended(id)
            assertEquals(SUCCEEDED, job.status)
            assertEquals(listOf("demo.html", "demo.mp4", "demo.srt", "poster.png"), job.exports.map { it.name })
            assertEquals(listOf("html", "mp4", "srt", "poster"), job.formats)
            assertEquals("ftyp", String(Files.readAllBytes(m.file(id, "demo.mp4")), 4, 4, Charsets.US_ASCII))
            // The republished caption has its test value filled in, as the recorded one had.
            assertContains(Files.readString(m.file(id, "demo.srt")), "Runs echo one")
            // The library finds the new files on disk too.
            assertEquals(job.exports, m.library().single().exports)

            // An export folder that cannot be made fails the job and its notice.
            val export = home.resolve(id).resolve("export")
            export.toFile().deleteRecursively()
            // With a file where the export folder should be, making the folder throws
            // FileAlreadyExistsException, and that exception's class name is what the failure
            // notice shows.
            Files.createFile(export)
            // told is cleared so that only this export's notices are compared.
            told.clear()
            m.export(id, listOf("html"))
            assertEquals(FAILED, m.ended(id).status)
            assertEquals(listOf("begin Demo · Shell tour", "failed The demo could not finish (FileAlreadyExistsException)."), told)
        }
    }

    @Test
    fun `needs and the app read ready while the port answers, and down, failed or refused once it closes`() = runBlocking {
        // The launcher given at 950 reads delegate on every call, so the test can change how apps
        // start while the same manager stays open.
        var delegate = AppLauncher.NONE
        val started = mutableListOf<LocalSite>()
        val site = LocalSite(mapOf("/" to { _ -> LocalSite.Answer("up") }))
        val origin = site.origin
        val need = DemoNeed("API", "./run-api", origin)
        // This need is checked over TCP on the same port as the site.
        val socket = DemoNeed("Socket", "./run-socket", "tcp://127.0.0.1:${origin.substringAfterLast(':')}")
        try {
            manager(launcher = { o, w, p -> delegate.start(o, w, p) }).use { m ->
                assertEquals(listOf("ready", "ready"), m.needs(listOf(need, socket)).map { it.state })
                assertEquals(DemoNeedStatus("API", "ready"), m.startNeed(need))
                assertEquals(DemoAppStatus(origin, "ready", url = origin), m.app(origin))
                assertEquals(DemoAppStatus(origin, "ready", url = origin), m.startApp(origin))

                // Once the site closes, nothing answers on the port, so both needs turn
                // not-running and the app turns down.
                site.close()
                assertEquals(listOf("not-running", "not-running"), m.needs(listOf(need, socket)).map { it.state })
                assertEquals("down", m.app(origin).state)
                val notStarted = m.startNeed(need)
                assertEquals("failed", notStarted.state)
                assertContains(notStarted.problem.orEmpty(), "Nothing can start API")
                assertContains(m.startApp(origin).problem.orEmpty(), "Nothing answers at $origin")
                // A script whose need is not running is refused with 409, and the message names
                // the need.
                val refused = assertFailsWith<DemoException> { m.record(DemoRecordRequest(terminal("echo").copy(needs = listOf(need)))) }
                assertEquals(409, refused.status)
                assertContains(refused.message, "API")

                // A launcher that throws AppNotStarted makes startApp report failed with the
                // exception's message.
                delegate = AppLauncher { _, _, _ -> throw AppNotStarted("npm run dev exited with 1.") }
                assertEquals(DemoAppStatus(origin, "failed", problem = "npm run dev exited with 1."), m.startApp(origin, "npm run dev"))
                // This launcher starts a new site on a fresh port, and startApp reports ready at
                // that site's origin rather than the one asked for. Each started site is kept so
                // the finally block can close it.
                delegate = AppLauncher { _, _, _ ->
                    LocalSite(mapOf("/" to { _ -> LocalSite.Answer("started") })).also { started += it }.let { LaunchedApp(it.origin) { it.close() } }
                }
                val launched = m.startApp(origin)
                assertEquals(DemoAppStatus(origin, "ready", url = started.single().origin), launched)

                // An app that is not on loopback, and a ready address with a scheme other than
                // http, are both refused with 400.
                assertEquals(400, assertFailsWith<DemoException> { m.app("http://example.com") }.status)
                assertEquals(400, assertFailsWith<DemoException> { m.startNeed(need.copy(ready = "ftp://localhost:1")) }.status)
            }
        } finally {
            site.close()
            started.forEach { it.close() }
        }
    }

    @Test
    fun `a saved Chrome recording becomes a demo in the library with its pictures as scenes`() = runBlocking {
        val app = "http://localhost:5173"
        // ChromeFlows checks scripts with the same web rules the manager uses.
        val flows = ChromeFlows({ dir.resolve("chrome") }, { workspace }, ScriptCheck(listOf(WebSurface(headless = true)))::problems)
        val webm = dir.resolve("tab.webm")
        // FFmpeg makes a one-second red 160 by 120 VP9 WebM from its lavfi source; this needs an
        // FFmpeg built with libvpx-vp9.
        val ffmpeg = ProcessBuilder(
            "ffmpeg", "-hide_banner", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "color=c=red:s=160x120:d=1:r=30",
            "-c:v", "libvpx-vp9", webm.toString(),
        ).inheritIO().start()
        assertEquals(0, ffmpeg.waitFor())
        // The upload callback copies the video into the path it is given and returns its size; the
        // result carries the new upload's id.
        val upload = flows.upload { Files.copy(webm, it); Files.size(it) }.getValue("id")
        val saved = flows.save(
            ChromeFlowRequest(
                app, "$app/tasks", "Add a task",
                listOf(
                    ChromeStep("fill", DemoTarget("label", "Task"), "Buy milk", "$app/tasks", "Tasks", shot = jpeg(Color.RED)),
                    ChromeStep("click", DemoTarget("role", "Add", "button"), url = "$app/tasks", pageTitle = "Tasks", shot = jpeg(Color.BLUE)),
                ),
                ChromeVideo(upload, "webm", durationMs = 1_000, width = 160, height = 120),
            ),
        )

        manager().use { m ->
            val job = m.fromRecording(flows.recorded(saved.id))
            assertEquals(EXPORTING, job.status)
            val done = m.ended(job.id)
            assertEquals(SUCCEEDED, done.status)
            assertEquals("Add a task", done.title)
            assertEquals(listOf("demo.html"), done.exports.map { it.name })
            // Both steps happened on the same page, so the recording has a single scene, s1.
            assertEquals(listOf("s1"), done.recording?.checkpoints?.map { it.id })
            // The scene shows the last picture taken on its page.
            val picture = ImageIO.read(m.frame(job.id, "s1").toFile())
            // A blue value above 200 tells the blue JPEG from the red one without relying on exact
            // pixels, since JPEG does not keep colours exactly.
            assertTrue(Color(picture.getRGB(4, 4)).blue > 200)
            assertEquals(listOf(job.id), m.library().map { it.id })
        }
    }

    @Test
    fun `close cancels the recording still running, stops its command and tells the notifier`() = runBlocking {
        // The manager is not wrapped in use here, because close itself is what this test checks.
        val m = manager()
        val job = m.record(DemoRecordRequest(terminal("sleep 41")))
        withTimeout(10_000) { while (!running("41")) delay(50) }
        m.close()
        assertEquals(CANCELLED, m.ended(job.id).status)
        assertEquals(listOf("begin Demo · Shell tour", "cancelled"), told)
        // Closing the manager has to end the sleep process as well.
        withTimeout(5_000) { while (running("41")) delay(100) }
    }

    // Looks among all processes, since a command its shell left behind is no longer the JVM's descendant, for the
    // step's whole command line, since others on the machine may take the same number (FFmpeg's "-r 30").
    private fun running(seconds: String) = ProcessHandle.allProcesses().anyMatch {
        // A match needs a command path ending in "/sleep" and an argument list that is exactly the
        // given seconds.
        it.info().command().orElse("").endsWith("/sleep") && it.info().arguments().orElse(emptyArray()).contentEquals(arrayOf(seconds))
    }

    /**
     * Builds a 32 by 24 JPEG filled with one colour and returns it as a base64 data URL, the form
     * ChromeStep takes as its shot.
     */
    private fun jpeg(color: Color): String {
        val image = BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB).apply { createGraphics().run { this.color = color; fillRect(0, 0, 32, 24) } }
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "jpeg", it) }.toByteArray()
        return "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(bytes)
    }
}
