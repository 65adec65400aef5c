/*
 * Exports a one-scene timeline to demo.html and plays it in headless Chrome. The recording holds
 * one checkpoint with a green PNG and a focus box, and the script gives it a caption. The test
 * checks the intro card, then the frame after seeking, then that Play starts. The title and
 * caption carry script tags and entities, so the page must show them as plain text. Any page error
 * fails the test.
 */
package com.altatix.demo.export

import com.altatix.automator.Chrome
import com.altatix.client.request.DemoScene
import com.altatix.client.request.DemoScript
import com.altatix.client.response.DemoBox
import com.altatix.client.response.DemoCaptureStatus
import com.altatix.client.response.DemoCheckpoint
import com.altatix.client.response.DemoFrame
import com.altatix.client.response.DemoRecording
import com.altatix.demo.RecordingFiles
import com.altatix.demo.present.DemoTimeline
import java.awt.Color
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class HtmlExporterTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `the page plays in a browser - the card, then the frame with its caption - and markup in the words stays text`() = runBlocking {
        val title = "Orders </script><b>&amp;"
        val caption = "Click </script> & <i>save</i>"
        val image = Files.createDirectories(dir.resolve("checkpoints")).resolve("one.png")
        ImageIO.write(BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB).apply { createGraphics().run { color = Color.GREEN; fillRect(0, 0, 320, 180) } }, "png", image.toFile())
        val recording = DemoRecording(
            "0f8fad5b-d9cb-469f-a165-70867728950e", title, dir.toString(), startedAt = 0, endedAt = 0, status = DemoCaptureStatus.SUCCEEDED,
            checkpoints = listOf(
                DemoCheckpoint("one", "One", 0, 0, DemoFrame(320, 180, 1.0, 0.0, 0.0, mapOf("focus" to DemoBox(10.0, 10.0, 100.0, 40.0))), RecordingFiles.asset(dir, image)),
            ),
        )
        // The scene id matches the checkpoint id "one".
        val timeline = DemoTimeline.of(recording, DemoScript(title, scenes = listOf(DemoScene("one", "One", caption))))
        // single() also asserts that exactly one file was written.
        val page = HtmlExporter().export(timeline, dir, Files.createDirectories(dir.resolve("export"))).single().path
        assertEquals(dir.resolve("export/demo.html"), page)

        Chrome.start(headless = true).use { chrome ->
            val tab = chrome.browser.newPage()
            val errors = mutableListOf<String>()
            tab.onPageError { errors += it }
            tab.navigate(page.toUri().toString())
            assertEquals(title, tab.title())
            assertEquals(title, tab.textContent("#cardTitle"))
            // At time zero the card shows and the frame window is hidden.
            assertFalse(tab.isVisible("#window"))

            // Seek into the frame scene, which starts after the intro card.
            tab.evalOnSelector("#seek", "(e, at) => { e.value = at; e.dispatchEvent(new Event('input')) }", (DemoTimeline.CARD_MS + 2_000).toInt())
            assertTrue(tab.isVisible("#window"))
            assertFalse(tab.isVisible("#card"))
            assertEquals(caption, tab.textContent("#caption"))
            // The image is inlined as a data URL rather than linked.
            assertTrue(tab.getAttribute("#image", "src").startsWith("data:image/png;base64,"))
            // The focus ring is fully shown at this point.
            assertEquals("1", tab.evalOnSelector("#ring", "e => getComputedStyle(e).opacity"))

            tab.click("#play")
            // The button's label changes to Pause once playing starts.
            assertEquals("Pause", tab.textContent("#play"))
            assertEquals(emptyList(), errors)
        }
    }
}
