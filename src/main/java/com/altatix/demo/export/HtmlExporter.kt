package com.altatix.demo.export

import com.altatix.client.Json
import com.altatix.demo.present.DemoTimeline
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Writes one self-contained file that plays the demo in a browser: the player page with the timeline and each frame inlined as a data URL. */
class HtmlExporter : DemoExporter {
    override val format = "html"

    override suspend fun export(timeline: DemoTimeline, recording: Path, out: Path): List<ExportedFile> =
        runInterruptible(Dispatchers.IO) {
            val template = HtmlExporter::class.java.getResourceAsStream("/demo/player.html")
                ?.use { it.readAllBytes().toString(Charsets.UTF_8) }
                ?: throw IllegalArgumentException("The demo player is missing from the build.")

            // Inline each referenced image, confined to the recording so a hand-edited timeline
            // cannot pull an arbitrary file into the export.
            val images = timeline.scenes.mapNotNull { it.image }.distinct().associateWith { rel ->
                val file = recording.resolve(rel).normalize()
                // Path.startsWith compares whole name elements, so a rel of ../other/a.png
                // normalises outside the recording and is rejected.
                require(file.startsWith(recording)) { "A frame lies outside its recording." }
                // The match is case-sensitive, so any other name, including A.JPG, is labelled
                // PNG.
                val mime = if (file.fileName.toString().endsWith(".jpg") || file.fileName.toString().endsWith(".jpeg")) "image/jpeg" else "image/png"
                "data:$mime;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(file))
            }

            // Serialised through the shared [Json] writer, then made safe to sit inside the page.
            val data = mapOf("timeline" to timeline, "images" to images)
            // The data placeholder is matched together with its quotes, so the JSON replaces the
            // whole string literal and stays a value in the script.
            val html = template
                .replace("__TITLE__", escapeHtml(timeline.title))
                .replace("\"__DATA__\"", scriptSafe(Json.write(data)))

            val target = out.resolve("demo.html")
            // The temp file sits in the target directory so the atomic move stays on one file
            // system and a reader never sees half a page.
            val tmp = Files.createTempFile(out, "demo-", ".html")
            Files.writeString(tmp, html)
            Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            listOf(ExportedFile(format, target))
        }

    companion object {
        /** Enough escaping for the page title, so it cannot become markup. */
        fun escapeHtml(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;")

        /**
         * Makes a serialised JSON value safe to embed in the page: escapes the angle brackets and
         * the ampersand (so no `</script` tag, comment, or entity opens), and the two line
         * terminators U+2028 and U+2029.
         */
        fun scriptSafe(json: String): String = json.replace("<", "\\u003c").replace(">", "\\u003e")
            .replace("&", "\\u0026").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
    }
}
