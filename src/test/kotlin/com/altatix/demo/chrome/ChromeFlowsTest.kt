/*
 * Tests ChromeFlows end to end in a temporary workspace. Each test saves a two-step flow whose
 * WebM clip FFmpeg makes on the spot, then reads the flow back through list, get, shot, video,
 * stills and frame, or deletes it. The flows helper gives ChromeFlows a .demos home, script checks
 * from a headless WebSurface and an FFmpeg locator; a test can pass a locator that returns null
 * instead. The ffmpeg binary must be on the PATH, because webm runs it directly.
 */
package com.altatix.demo.chrome

import com.altatix.client.request.ChromeFlowRequest
import com.altatix.client.request.ChromeStep
import com.altatix.client.request.ChromeVideo
import com.altatix.client.request.DemoTarget
import com.altatix.demo.DemoException
import com.altatix.demo.script.ScriptCheck
import com.altatix.demo.surface.web.WebSurface
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ChromeFlowsTest {
    /**
     * Used only as text in the requests; nothing here connects to it.
     */
    private val site = "http://localhost:5173"

    private fun flows(workspace: Path, ffmpeg: suspend () -> Path? = ::findFfmpeg) =
        ChromeFlows({ it.resolve(".demos") }, { workspace }, ScriptCheck(listOf(WebSurface(headless = true)))::problems, ffmpeg = ffmpeg)

    /** A 3 s WebM: 2 s of still red, then 1 s of moving test pattern. */
    private fun webm(dir: Path, codec: String = "libvpx-vp9"): Path {
        // The codec is part of the name, so a VP8 clip and a VP9 clip made in one workspace do not
        // overwrite each other.
        val out = dir.resolve("tab-$codec.webm")
        // Red for 2 s, then 1 s of test pattern, both 160x120 at 30 fps to match the width and
        // height given in ChromeVideo; -y lets a rerun overwrite the file.
        val ffmpeg = ProcessBuilder(
            "ffmpeg", "-hide_banner", "-loglevel", "error", "-y",
            "-f", "lavfi", "-i", "color=c=red:s=160x120:d=2:r=30", "-f", "lavfi", "-i", "testsrc=s=160x120:d=1:r=30",
            "-filter_complex", "[0][1]concat=n=2", "-c:v", codec, "-b:v", "200k", out.toString(),
        ).inheritIO().start()
        // A nonzero exit, such as a missing encoder, fails the test here rather than later.
        assertEquals(0, ffmpeg.waitFor())
        return out
    }

    /**
     * Gives a solid 32x24 image of one colour as a JPEG data URL, the form a step's shot carries.
     */
    private fun jpeg(color: Color): String {
        val image = BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB).apply { createGraphics().run { this.color = color; fillRect(0, 0, 32, 24) } }
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "jpeg", it) }.toByteArray()
        return "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(bytes)
    }

    /**
     * Samples pixel (4, 4) with loose bounds because JPEG and video coding shift colours: a red
     * that comes back as (250, 8, 6) still counts, and blue does not.
     */
    private fun red(file: Path) = Color(ImageIO.read(file.toFile()).getRGB(4, 4)).let { it.red > 200 && it.green < 60 && it.blue < 60 }

    private suspend fun saveWithVideo(flows: ChromeFlows, dir: Path, codec: String = "libvpx-vp9"): String {
        val webm = webm(dir, codec)
        // The upload callback gets the target path and returns the bytes written; getValue throws
        // if the answer has no "id".
        val upload = flows.upload { Files.copy(webm, it); Files.size(it) }.getValue("id")
        // The first shot is red and the second blue, which the shot and frame checks below depend
        // on.
        return flows.save(
            ChromeFlowRequest(
                site, "$site/tasks", "Add a task",
                listOf(
                    ChromeStep("fill", DemoTarget("label", "Task"), "Buy milk", "$site/tasks", "Tasks", shot = jpeg(Color.RED)),
                    ChromeStep("click", DemoTarget("role", "Add", "widget"), url = "$site/tasks?tab=1", pageTitle = "Tasks", shot = jpeg(Color.BLUE)),
                ),
                ChromeVideo(upload, "webm", durationMs = 3_000, width = 160, height = 120),
            ),
        ).id
    }

    @Test
    fun `a saved flow is listed, read back with its script, checks, shots and MP4 video, and deleted`(@TempDir workspace: Path) = runBlocking {
        val flows = flows(workspace)
        val id = saveWithVideo(flows, workspace)

        assertEquals(listOf(id), flows.list().map { it.id })
        val flow = flows.get(id)
        assertEquals("Add a task", flow.script.title)
        // Steps on one page (its query dropped) make one scene.
        assertEquals(listOf(listOf("fill", "click")), flow.script.scenes.map { scene -> scene.steps.map { it.action } })
        // The role target's third field, "widget", must appear quoted in at least one check; the
        // whole list is printed on failure.
        assertTrue(flow.checks.any { "\"widget\"" in it }, flow.checks.toString())
        assertEquals(2, flow.shots.filterNotNull().size)
        assertEquals(2, flows.recorded(id).shots.filterNotNull().size)
        assertTrue(red(flows.shot(id, 0)))
        assertFalse(red(flows.shot(id, 1)))
        val video = flows.video(id)
        // An MP4 file begins with a 4-byte box size followed by "ftyp", so these bytes show that
        // the WebM was remuxed.
        assertEquals("ftyp", String(Files.readAllBytes(video), 4, 4, Charsets.US_ASCII))
        assertEquals(Files.size(video), flow.video?.bytes)

        flows.delete(id)
        assertTrue(flows.list().isEmpty())
        assertEquals(404, assertFailsWith<DemoException> { flows.get(id) }.status)
        assertEquals(404, assertFailsWith<DemoException> { flows.video(id) }.status)
    }

    @Test
    fun `stills come from freeze detection and frames are cut as JPEG`(@TempDir workspace: Path) = runBlocking {
        val flows = flows(workspace)
        val id = saveWithVideo(flows, workspace)

        val stills = flows.stills(id)
        assertEquals(1, stills.size)
        assertEquals(0L, stills[0].fromMs)
        // The still part ends at 2 s; the ±100 ms window allows for where freeze detection places
        // the edge.
        assertTrue(stills[0].toMs in 1_900..2_100, stills.toString())
        assertEquals(stills, flows.stills(id, kept = true))

        // 500 ms falls in the red part and 2 500 ms in the moving pattern.
        assertTrue(red(flows.frame(id, 500)))
        assertFalse(red(flows.frame(id, 2_500)))
        // A point past the end is clamped into the recording, so it still gives its last frame.
        val last = flows.frame(id, 60_000)
        assertFalse(red(last))
        // 10 000 ms is also past the 3 s end and gives the same path as 60 000 ms.
        assertEquals(last, flows.frame(id, 10_000))
    }

    @Test
    fun `a video FFmpeg cannot remux, or with no FFmpeg at all, is kept as the WebM it came as`(@TempDir workspace: Path) = runBlocking {
        // MP4 takes no VP8: the remux fails and the upload stays WebM.
        val vp8 = flows(workspace)
        assertTrue(vp8.video(saveWithVideo(vp8, workspace, "libvpx")).toString().endsWith(".webm"))

        // A locator that returns null makes this ChromeFlows act as if the machine had no FFmpeg.
        val none = flows(workspace) { null }
        val id = saveWithVideo(none, workspace)
        assertTrue(none.video(id).toString().endsWith(".webm"))
        // With no FFmpeg, stills gives an empty list without failing, while frame answers 503.
        assertTrue(none.stills(id).isEmpty())
        assertEquals(503, assertFailsWith<DemoException> { none.frame(id, 500) }.status)
    }

    @Test
    fun `save refuses an empty flow or a foreign video id and keeps only what arrived`(@TempDir workspace: Path) = runBlocking {
        val flows = flows(workspace)
        assertEquals(400, assertFailsWith<DemoException> { flows.save(ChromeFlowRequest(site, site)) }.status)
        val step = ChromeStep("click", DemoTarget("text", "Tasks"), url = "$site/")
        assertEquals(400, assertFailsWith<DemoException> {
            // An upload id made of parent-folder segments is refused with 400.
            flows.save(ChromeFlowRequest(site, site, steps = listOf(step), video = ChromeVideo("../../secret")))
        }.status)

        val saved = flows.save(
            ChromeFlowRequest(
                site, site,
                steps = listOf(
                    step.copy(shot = "data:image/png;base64,iVBORw0KGgo="),
                    ChromeStep("fill", DemoTarget("label", "Password"), "hunter2", "$site/", secret = true),
                ),
                // An upload id that was never uploaded.
                video = ChromeVideo("00000000-0000-4000-8000-000000000000", "webm"),
            ),
        )
        assertEquals(listOf<String?>(null, null), saved.shots)
        assertEquals(404, assertFailsWith<DemoException> { flows.shot(saved.id, 0) }.status)
        // The video id names nothing that was uploaded, so the flow is saved without video, and
        // frame answers 404 rather than the 503 for a missing FFmpeg.
        assertNull(saved.video)
        assertEquals(404, assertFailsWith<DemoException> { flows.frame(saved.id, 0) }.status)
        // The secret step's value is not stored in the events or in any script step.
        assertNull(saved.events[1].value)
        assertTrue(saved.script.scenes.flatMap { it.steps }.none { it.value == "hunter2" })
        // The notes report both the dropped password and the video that did not arrive; they are
        // printed if either is missing.
        assertTrue(saved.notes.any { it.startsWith("A password") } && saved.notes.any { "did not arrive" in it }, saved.notes.toString())
    }
}
