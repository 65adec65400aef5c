/*
 * Tests VideoDemos wired as the host wires it, with real ChromeFlows, the model writers over
 * ModelStub or with AI off, SpeechService and the machine's FFmpeg. Each test runs inside
 * studio(), which builds everything over a temporary workspace, hands the test a Studio and,
 * before closing, waits for every listed demo to settle. Demos come from pasted text or from a
 * saved recording. create, take, refit, rewrite and exportMp4 return at once with a working state,
 * and settled polls get until it reads "ready". Every notifier outcome is added to told as "kind
 * done: summary", which several tests assert.
 */
package com.altatix.demo.video

import com.altatix.ModelStub
import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.client.request.ChromeFlowRequest
import com.altatix.client.request.ChromeStep
import com.altatix.client.request.ChromeVideo
import com.altatix.client.request.DemoTarget
import com.altatix.client.request.VideoDemoCreate
import com.altatix.client.request.VideoDemoEdit
import com.altatix.client.request.VideoDemoSceneEdit
import com.altatix.client.response.SceneStatus
import com.altatix.client.response.VideoDemoResponse
import com.altatix.demo.DemoException
import com.altatix.demo.chrome.ChromeFlows
import com.altatix.demo.chrome.findFfmpeg
import com.altatix.demo.video.script.ModelScriptReconciler
import com.altatix.demo.video.script.ModelScriptWriter
import com.altatix.notification.Notifier
import com.altatix.notification.Running
import com.altatix.speech.SpeechService
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import java.util.UUID
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class VideoDemosTest {
    /**
     * Used only as text in the requests; nothing connects to it.
     */
    private val site = "http://127.0.0.1:8080"
    /**
     * Step times and the video's startedAt share this base, so a step at start + 900 sits 900 ms
     * into the clip.
     */
    private val start = 1_000_000L
    /**
     * With the model stub, each of these lines becomes one scene with that line as its voice, as
     * the pasted-text test asserts.
     */
    private val lines = "Open the clients page\nAdd a client\nSave the client"

    /**
     * All steps share the clients URL and page title; atMs is added to start.
     */
    private fun step(action: String, target: DemoTarget?, value: String?, atMs: Long) =
        ChromeStep(action, target, value, "$site/clients", "Clients", start + atMs)

    /** Go to the clients, add Ada, then [last] (Save in the first take). */
    private fun take(last: String = "Save") = listOf(
        step("navigate", null, "$site/clients", 300),
        step("click", DemoTarget("role", "Add client", "button"), null, 900),
        step("fill", DemoTarget("label", "Name"), "Ada", 1_500),
        step("click", DemoTarget("role", last, "button"), null, 2_100),
    )

    /** The scene ids the model stand-in writes for [take], one a step. */
    private val written = listOf("go-to-clients", "click-add-client", "type-ada-in-name", "click-save")

    /**
     * Holds what a test body needs; told is the notifier's record of outcomes.
     */
    private inner class Studio(val demos: VideoDemos, val flows: ChromeFlows, val workspace: Path, val told: List<String>) {
        // The generated clip: the first record call makes it and later calls reuse it, so FFmpeg
        // runs once per test.
        private var clip: Path? = null

        /** Waits until the demo's background work (writing, fitting, exporting, reading aloud) is over. */
        suspend fun settled(id: String): VideoDemoResponse = withTimeout(120_000) {
            // Polls every 100 ms; if the demo never reads "ready", withTimeout ends the test after
            // 120 s.
            var demo = demos.get(id)
            while (demo.working != "ready") {
                delay(100)
                demo = demos.get(id)
            }
            demo
        }

        /** Saves a recording of [steps], with a 3 s video made by FFmpeg unless [video] is false. */
        suspend fun record(steps: List<ChromeStep> = take(), video: Boolean = true): String {
            // Without video the request carries no ChromeVideo, which both create and take refuse
            // with 409.
            val upload = if (!video) null else {
                val made = clip ?: workspace.resolve("take.mp4").also {
                    // 3 s of test pattern at 160x120, H.264 in yuv420p, matching the duration,
                    // width and height given in ChromeVideo below.
                    val ffmpeg = ProcessBuilder(
                        "ffmpeg", "-hide_banner", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=s=160x120:d=3:r=30",
                        "-c:v", "libx264", "-pix_fmt", "yuv420p", it.toString(),
                    ).inheritIO().start()
                    assertEquals(0, ffmpeg.waitFor())
                    clip = it
                }
                // Each call uploads a fresh copy and so gets a new upload id.
                flows.upload { Files.copy(made, it); Files.size(it) }.getValue("id")
            }
            return flows.save(
                ChromeFlowRequest(
                    site, "$site/clients", "Add a client", steps,
                    upload?.let { ChromeVideo(it, "mp4", durationMs = 3_000, width = 160, height = 120, startedAt = start) },
                ),
            ).id
        }

        /** A demo made from a recording of the first take, its lines read aloud. */
        suspend fun recorded(): VideoDemoResponse = settled(demos.create(VideoDemoCreate(recording = record())).id)

        // Waits for writing to finish; pass other text to make a second, different demo.
        suspend fun pasted(source: String = lines): VideoDemoResponse = settled(demos.create(VideoDemoCreate(source)).id)
    }

    /**
     * VideoDemos as the host makes it: Chrome recordings, the model's writers over the stand-in
     * (or with AI off), espeak-ng speech in the voice "en" and the machine's FFmpeg.
     */
    private fun studio(
        workspace: Path,
        ai: Boolean = true,
        check: VoiceCheck = VoiceCheck.NONE,
        ffmpeg: suspend () -> Path? = ::findFfmpeg,
        test: suspend Studio.() -> Unit,
    ) = runBlocking<Unit> {
        // Synchronized because both the notifier callbacks and the test body touch it.
        val told = Collections.synchronizedList(mutableListOf<String>())
        // Each piece of work that begins gets a Running that records its kind and outcome, e.g.
        // "demo-voice done: Every line is read aloud.".
        val notifier = Notifier { work ->
            object : Running {
                override fun done(summary: String) { told += "${work.kind} done: $summary" }
                override fun failed(problem: String) { told += "${work.kind} failed: $problem" }
                override fun cancelled() { told += "${work.kind} cancelled" }
            }
        }
        // With ai false the default AiSettings are used, which the AI-off test sees as "AI is off"
        // problems.
        val stub = if (ai) ModelStub() else null
        try {
            val models = AiModels(stub?.settings ?: AiSettings())
            val home = { root: Path -> root.resolve(".demos") }
            // Recordings get no script checks: the checker always returns an empty list.
            val flows = ChromeFlows(home, { workspace }, { emptyList() }, notifier, ffmpeg)
            // The writer and the reconciler share one AiModels; speech files go under
            // workspace/speech, and "en" is the voice a new demo starts with.
            VideoDemos(
                home, { workspace }, flows, notifier, ffmpeg, DemoCode.NONE, ModelScriptWriter(models),
                ModelScriptReconciler(models), SpeechService(workspace.resolve("speech")), check, "en",
            ).use {
                val studio = Studio(it, flows, workspace, told)
                studio.test()
                // Nothing may still write into the workspace when it is deleted.
                it.list().forEach { demo -> studio.settled(demo.id) }
            }
        } finally {
            // Closed even when the test body throws.
            stub?.close()
        }
    }

    /**
     * Runs block, expects a DemoException and returns its status.
     */
    private suspend fun status(block: suspend () -> Any?) = assertFailsWith<DemoException> { block() }.status

    @Test
    fun `a demo from pasted text gets the model's scenes read aloud, and is listed`(@TempDir workspace: Path) = studio(workspace) {
        // The surrounding whitespace becomes neither a scene nor the title: three scenes come
        // back, titled by the first line.
        val asked = demos.create(VideoDemoCreate(source = "  $lines\n"))
        // create answers before the writing is done.
        assertEquals("writing", asked.working)
        val demo = settled(asked.id)
        assertNull(demo.problem, told.toString())
        assertEquals("Open the clients page", demo.title)
        // Scene ids are the lines in lowercase with hyphens for spaces.
        assertEquals(listOf("open-the-clients-page", "add-a-client", "save-the-client"), demo.scenes.map { it.id })
        assertEquals(lines.lines(), demo.scenes.map { it.voice })
        assertEquals("en", demo.voice)
        // Every scene has been read aloud and has a positive spoken length.
        assertTrue(demo.scenes.all { it.read != null && (it.spokenMs ?: 0) > 0 }, demo.scenes.toString())
        val audio = demos.audio(demo.id, "add-a-client")
        // A WAV file begins with "RIFF".
        assertEquals("RIFF", String(Files.readAllBytes(audio), 0, 4, Charsets.US_ASCII))
        assertEquals(404, status { demos.audio(demo.id, "nope") })

        assertEquals(listOf(demo.id), demos.list().map { it.id })
        // The demos state holds the same list as list().
        assertEquals(listOf(demo.id), demos.demos.value.map { it.id })
    }

    @Test
    fun `a demo from a recording gets one scene per step of its take, on the take's timeline`(@TempDir workspace: Path) = studio(workspace) {
        val demo = recorded()
        assertNull(demo.problem, told.toString())
        assertEquals("Add a client", demo.title)
        // The origin is the site given in the saved flow.
        assertEquals(site, demo.origin)
        assertEquals(written, demo.scenes.map { it.id })
        // The click's line puts the target's name in curly quotes and ends with a period.
        assertEquals("Click “Add client”.", demo.scenes[1].voice)
        assertEquals(List(4) { SceneStatus.WRITTEN }, demo.scenes.map { it.status })
        // Scene i covers only step i of the take.
        assertEquals(listOf(listOf(0), listOf(1), listOf(2), listOf(3)), demo.scenes.map { it.steps })
        assertEquals(160, demo.video?.width)
        assertNotNull(demo.timeline)
        // The scenes start in order on the take's timeline, and the whole demo runs at least as
        // long as the 3 s clip.
        assertTrue(demo.scenes.zipWithNext().all { (a, b) -> a.atMs <= b.atMs }, demo.scenes.toString())
        assertTrue(demo.totalMs >= 3_000, demo.totalMs.toString())
        assertTrue(told.any { it == "demo-voice done: Every line is read aloud." }, told.toString())
    }

    @Test
    fun `create refuses nothing to show, too long a text and a recording without video or with nothing to see`(@TempDir workspace: Path) =
        studio(workspace) {
            // A blank text together with an empty recording id gives 400.
            assertEquals(400, status { demos.create(VideoDemoCreate(source = "  \n ", recording = "")) })
            // 400 001 characters are refused with 413.
            assertEquals(413, status { demos.create(VideoDemoCreate(source = "x".repeat(400_001))) })
            // A recording without video gives 409.
            assertEquals(409, status { demos.create(VideoDemoCreate(recording = record(video = false))) })
            // None of the refused calls left a demo behind.
            assertEquals(emptyList(), demos.list())
            // A take of nothing a viewer would notice fails while it is fitted.
            val silent = demos.create(VideoDemoCreate(recording = record(listOf(step("press", null, "Tab", 300)))))
            // The failure shows as the demo's problem, not as a refused create.
            assertTrue(settled(silent.id).problem.orEmpty().startsWith("Nothing a viewer would notice was recorded"))
        }

    @Test
    fun `with AI off a pasted demo fails to be written and a recording gets a plain line per step`(@TempDir workspace: Path) =
        studio(workspace, ai = false) {
            val pasted = pasted()
            // A pasted demo cannot be written without AI: it fails and has no scenes.
            assertTrue(pasted.problem.orEmpty().startsWith("AI is off"), pasted.toString())
            assertEquals(emptyList(), pasted.scenes)

            val demo = recorded()
            // With AI off a recording still gets one scene per step, numbered from 1.
            assertEquals(listOf("step-1", "step-2", "step-3", "step-4"), demo.scenes.map { it.id })
            // The plain line has no closing period, unlike the model's "Click “Add client”.".
            assertEquals("Type “Ada” in “Name”", demo.scenes[2].voice)
            assertTrue(demo.note.orEmpty().startsWith("AI is off, so each step got a plain line."), demo.note)
        }

    @Test
    fun `rewrite writes the script again from the text, guided by a note`(@TempDir workspace: Path) = studio(workspace) {
        val demo = pasted()
        // A hand edit of one line, which the rewrite below overwrites.
        demos.edit(demo.id, VideoDemoEdit(listOf(VideoDemoSceneEdit("add-a-client", voice = "By hand."))))
        assertEquals("By hand.", settled(demo.id).scenes[1].voice)

        // A blank note still starts the writing.
        assertEquals("writing", demos.rewrite(demo.id, "  ").working)
        assertEquals(lines.lines(), settled(demo.id).scenes.map { it.voice })
        // Once for create and once for the rewrite.
        assertTrue(told.count { it == "demo-script done: 3 scenes written." } == 2, told.toString())
    }

    @Test
    fun `edit changes the title, effect, voice and lines, removes scenes, and reads the new line aloud`(@TempDir workspace: Path) =
        studio(workspace) {
            val demo = pasted()
            // The title and the line are trimmed, the last scene is removed, and the voice and
            // effect change, all in one call.
            val edited = demos.edit(
                demo.id,
                VideoDemoEdit(
                    scenes = listOf(VideoDemoSceneEdit("add-a-client", voice = " Add Ada. "), VideoDemoSceneEdit("save-the-client", remove = true)),
                    title = "  Clients  ",
                    voice = "en-us",
                    effect = "spotlight",
                ),
            )
            assertEquals("Clients", edited.title)
            assertEquals("spotlight", edited.effect)
            assertEquals("en-us", edited.voice)
            assertEquals(listOf("Open the clients page", "Add Ada."), edited.scenes.map { it.voice })
            val read = settled(demo.id)
            // Once the demo settles, the edited line has been read aloud again.
            assertTrue(read.scenes.all { it.read != null }, read.scenes.toString())
            assertTrue(Files.isRegularFile(demos.audio(demo.id, "add-a-client")))

            // An unknown scene id, voice or effect, or a line of 601 characters, is refused with
            // 400.
            assertEquals(400, status { demos.edit(demo.id, VideoDemoEdit(listOf(VideoDemoSceneEdit("nope", voice = "x")))) })
            assertEquals(400, status { demos.edit(demo.id, VideoDemoEdit(voice = "no-such-voice")) })
            assertEquals(400, status { demos.edit(demo.id, VideoDemoEdit(effect = "wobble")) })
            assertEquals(400, status { demos.edit(demo.id, VideoDemoEdit(listOf(VideoDemoSceneEdit("add-a-client", voice = "x".repeat(601))))) })
            val all = read.scenes.map { VideoDemoSceneEdit(it.id, remove = true) }
            // Removing every scene gives 409, and the failed edit leaves both scenes in place.
            assertEquals(409, status { demos.edit(demo.id, VideoDemoEdit(all)) })
            assertEquals(2, demos.get(demo.id).scenes.size)
        }

    @Test
    fun `sayAt gives its line to the scene playing then, and a recorded demo is not rewritten`(@TempDir workspace: Path) = studio(workspace) {
        val demo = recorded()
        val second = demo.scenes[1]
        // The point given is the second scene's start, so that scene's line is replaced and the
        // first stays.
        val said = demos.sayAt(demo.id, second.atMs, "You open the form.")
        assertEquals(listOf(demo.scenes[0].voice, "You open the form."), said.scenes.take(2).map { it.voice })
        // Rewriting a demo made from a recording gives 409.
        assertEquals(409, status { demos.rewrite(demo.id, "") })
    }

    @Test
    fun `take fits a new recording, followed scenes stay, differing ones are written again, and refit does it again`(@TempDir workspace: Path) =
        studio(workspace) {
            val demo = recorded()
            // Arming makes this demo the target of the next recording; the take below clears the
            // armed flag.
            demos.arm(demo.id)
            val cancelled = record(take(last = "Cancel"))
            // A take without video is refused with 409.
            assertEquals(409, status { demos.take(demo.id, record(video = false)) })
            assertEquals("fitting", demos.take(demo.id, cancelled).working)
            val fitted = settled(demo.id)
            assertNull(fitted.problem, told.toString())
            assertEquals(cancelled, fitted.recording)
            assertFalse(fitted.armed)
            // The new take ends with Cancel instead of Save. The first two scenes still match, the
            // third is marked EXTRA and rewritten to cover the fill and the Cancel click, and
            // click-save is MISSED.
            assertEquals(
                listOf(SceneStatus.FOLLOWED, SceneStatus.FOLLOWED, SceneStatus.EXTRA, SceneStatus.MISSED),
                fitted.scenes.map { it.status },
            )
            val again = "Type “Ada” in “Name”. Click “Cancel”."
            assertEquals(again, fitted.scenes[2].voice)
            // Only the rewritten scene is listed as a change.
            assertEquals(listOf("type-ada-in-name"), fitted.changes.map { it.scene })
            assertTrue(told.any { it == "demo-fit done: 1 line written again to match the take." }, told.toString())

            // refit replaces this hand edit again, and the edited text shows up as the change's
            // before.
            demos.edit(demo.id, VideoDemoEdit(listOf(VideoDemoSceneEdit("type-ada-in-name", voice = "By hand."))))
            assertEquals("fitting", demos.refit(demo.id).working)
            val refitted = settled(demo.id)
            assertEquals(again, refitted.scenes[2].voice)
            assertEquals("By hand.", refitted.changes.single().before)

            // A pasted demo has no recording to fit, so refit gives 409.
            assertEquals(409, status { demos.refit(pasted().id) })
        }

    @Test
    fun `arm makes a demo the one the next recording is for, until another is armed or it is deleted`(@TempDir workspace: Path) =
        studio(workspace) {
            val first = pasted()
            val second = pasted("Open the invoices\nAdd an invoice")
            // The newest demo comes first.
            assertEquals(listOf(second.id, first.id), demos.list().map { it.id })
            // A demo made from text waits for its recording at once.
            assertEquals(second.id, demos.waiting()?.id)
            // Arming one demo disarms the other.
            assertTrue(demos.arm(first.id).armed)
            assertFalse(demos.get(second.id).armed)
            // waiting gives the armed demo's script, lines included.
            val script = assertNotNull(demos.waiting())
            assertEquals(first.id, script.id)
            assertEquals(lines.lines(), script.scenes.map { it.voice })
            // An unknown id gives 404 and leaves the armed demo as it was.
            assertEquals(404, status { demos.arm(UUID.randomUUID().toString()) })
            assertEquals(first.id, demos.waiting()?.id)
            demos.delete(first.id)
            // Once the armed demo is deleted nothing waits, even though the second text demo still
            // exists.
            assertNull(demos.waiting())
        }

    @Test
    fun `delete removes the demo and its files`(@TempDir workspace: Path) = studio(workspace) {
        val demo = pasted()
        demos.delete(demo.id)
        assertEquals(404, status { demos.get(demo.id) })
        assertEquals(emptyList(), demos.list())
        // The demo's folder under .demos/narrated is gone.
        assertFalse(Files.exists(workspace.resolve(".demos/narrated/${demo.id}")))
        // Deleting a second time gives 404.
        assertEquals(404, status { demos.delete(demo.id) })
    }

    @Test
    fun `lines are checked by the VoiceCheck handed in, and a line it cannot check is the demo's problem`(@TempDir workspace: Path) {
        // Throws for any line that contains "quiet" and hears nothing in a file of 44 bytes or
        // less; otherwise it hears the line in lowercase.
        val check = object : VoiceCheck {
            override val available = true

            override suspend fun heard(words: String, file: Path): String {
                if ("quiet" in words) throw IOException("too quiet")
                return if (Files.size(file) > 44) words.lowercase() else ""
            }
        }
        studio(workspace, check = check) {
            val demo = pasted("Open the clients page\nSay it quietly")
            // The line whose check threw has no heard text and becomes the demo's problem.
            assertEquals(listOf("open the clients page", null), demo.scenes.map { it.heard })
            assertEquals("The voice could not be checked against the script (too quiet).", demo.problem)

            // Once the line no longer contains "quiet", its new audio is checked and the problem
            // clears.
            demos.edit(demo.id, VideoDemoEdit(listOf(VideoDemoSceneEdit("say-it-quietly", voice = "Say it aloud"))))
            val mended = settled(demo.id)
            assertEquals(listOf("open the clients page", "say it aloud"), mended.scenes.map { it.heard })
            assertNull(mended.problem)
        }
    }

    @Test
    fun `a recorded demo serves its page, video, thumbnail and a zip of the page, video and audio`(@TempDir workspace: Path) =
        studio(workspace) {
            val demo = recorded()
            val page = demos.page(demo.id)
            // The page names the title, the video file and one WAV per scene id.
            assertTrue("<title>Add a client</title>" in page && "\"video.mp4\"" in page && "audio/click-save.wav" in page, page)
            val video = demos.video(demo.id)
            // The demo serves the recording's own video file.
            assertEquals(flows.video(assertNotNull(demo.recording)), video)
            assertNotNull(ImageIO.read(demos.thumbnail(demo.id).toFile()))
            ZipFile(demos.download(demo.id).toFile()).use { zip ->
                val names = zip.entries().asSequence().map { it.name }.toSet()
                // The entries sit in a folder named after the title: the page, the video and one
                // WAV per scene.
                assertEquals(setOf("Add a client/index.html", "Add a client/video.mp4") + written.map { "Add a client/audio/$it.wav" }, names)
                // The zipped video keeps the video file's uncompressed size.
                assertEquals(Files.size(video), zip.getEntry("Add a client/video.mp4").size)
            }
            // No MP4 has been exported yet.
            assertEquals(404, status { demos.file(demo.id, "demo.mp4") })

            val pasted = pasted()
            // For a pasted demo, which has no recording, page and download give 409 and video and
            // thumbnail give 404.
            assertEquals(409, status { demos.page(pasted.id) })
            assertEquals(404, status { demos.video(pasted.id) })
            assertEquals(404, status { demos.thumbnail(pasted.id) })
            assertEquals(409, status { demos.download(pasted.id) })
        }

    @Test
    fun `exportMp4 writes demo mp4 with the voices and demo srt, and reuses the scenes it encoded`(@TempDir workspace: Path) = studio(workspace) {
        val demo = recorded()
        // exportMp4 returns at once in the exporting state.
        assertEquals("exporting", demos.exportMp4(demo.id).working)
        // Nothing changes a demo while its MP4 is made.
        assertEquals(409, status { demos.edit(demo.id, VideoDemoEdit(title = "Other")) })
        // Deleting is refused while the export runs as well.
        assertEquals(409, status { demos.delete(demo.id) })
        val exported = settled(demo.id)
        assertNull(exported.problem, told.toString())
        assertEquals(listOf("demo.mp4", "demo.srt"), exported.made.map { it.name })
        val srt = Files.readString(demos.file(demo.id, "demo.srt"))
        // The subtitles hold the scene lines along with "-->" timing lines.
        assertTrue("Click “Add client”." in srt && "-->" in srt, srt)
        // Prints one codec type per stream, then the format's duration as the last line.
        val probed = ProcessBuilder(
            "ffprobe", "-v", "error", "-show_entries", "stream=codec_type:format=duration", "-of", "csv=p=0", demos.file(demo.id, "demo.mp4").toString(),
        ).start().inputStream.bufferedReader().readText().lines().filter { it.isNotBlank() }
        // The MP4 has both a video stream and an audio stream.
        assertEquals(setOf("video", "audio"), probed.dropLast(1).toSet())
        // The MP4 plays the demo's timeline, holds and all.
        val lengthMs = (probed.last().toDouble() * 1000).toLong()
        // The length may fall up to 150 ms short of the timeline or run up to 250 ms over it.
        assertTrue(lengthMs in exported.totalMs - 150..exported.totalMs + 250, "$lengthMs ms for ${exported.totalMs} ms")
        // The first export's summary goes on after "ready: ".
        assertTrue(told.any { it.startsWith("demo done: The MP4 and its subtitles are ready: ") }, told.toString())

        demos.exportMp4(demo.id)
        settled(demo.id)
        // A second export of the unchanged demo reports only that the files are ready.
        assertEquals("demo done: The MP4 and its subtitles are ready.", told.last { it.startsWith("demo done: The MP4") })
        // demo.json is not served through file.
        assertEquals(404, status { demos.file(demo.id, "demo.json") })
        assertEquals(409, status { demos.exportMp4(pasted().id) })
    }

    @Test
    fun `exportMp4 without FFmpeg is refused`(@TempDir workspace: Path) = studio(workspace, ai = false, ffmpeg = { null }) {
        // Without FFmpeg a pasted demo gives 503, not the 409 it gets when FFmpeg exists, so the
        // FFmpeg check comes first.
        assertEquals(503, status { demos.exportMp4(pasted().id) })
    }
}
