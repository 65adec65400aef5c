/*
 * Draws each moment of the timeline into one reused BGR image and returns that image's live byte
 * array. frame finds the scene for a time and draws one of two things: a centred title card, or a
 * cropped screenshot with an optional dimmed focus ring and a caption band. It skips redrawing
 * when the scene id and camera view match the previous call. Only the most recently decoded
 * screenshot is cached. The same array is returned and overwritten on every call, so callers must
 * use or copy the bytes before asking for the next frame.
 */
package com.altatix.demo.present

import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.FontMetrics
import java.awt.GradientPaint
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Area
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte
import java.nio.file.Path

import javax.imageio.ImageIO

/**
 * Renders the timeline's frames directly (no encoder), returning the canvas as BGR bytes.
 */
internal class FrameRenderer(private val timeline: DemoTimeline, private val recording: Path) {
    private val width = timeline.width
    private val height = timeline.height
    private val canvas: BufferedImage = BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR)
    /**
     * This is the raster's backing array, so drawing into canvas changes these bytes in place and
     * no per-frame copy is made.
     */
    private val bytes: ByteArray = (canvas.raster.dataBuffer as DataBufferByte).data

    // Scenes hold their frame for many consecutive timepoints; cache per (scene, view).
    private var lastKey: Any? = null
    /**
     * Holds one screenshot, keyed by its recording-relative path, so consecutive frames of the
     * same scene decode it once.
     */
    private var decoded: Pair<String, BufferedImage>? = null

    init {
        Headless.ensure()
    }

    fun frame(ms: Long): ByteArray {
        val (scene, into) = timeline.at(ms)
        // Cards get a null view, so their key is (id, null) and a card is redrawn only when the
        // scene id changes.
        val view = if (scene.kind == DemoTimeline.FRAME) Camera.at(scene, into) else null
        val key = scene.id to view
        // The early return reuses the previous drawing, which is correct only while the key fully
        // determines what gets drawn.
        if (key == lastKey) return bytes
        lastKey = key

        val g = canvas.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)

            // Any kind other than CARD is drawn as a shot, so a kind that is neither CARD nor
            // FRAME has a null view and fails here.
            if (scene.kind == DemoTimeline.CARD) card(g, scene) else shot(g, scene, requireNotNull(view))
        } finally {
            g.dispose()
        }
        return bytes
    }

    fun writePng(ms: Long, file: Path) {
        // This call leaves canvas holding the drawing for ms, even on a cache hit, before it is
        // encoded.
        frame(ms)
        ImageIO.write(canvas, "png", file.toFile())
    }

    private fun card(g: Graphics2D, scene: TimelineScene) {
        g.paint = GradientPaint(
            width * 0.3f, height * 0.2f, Color(0x26324A),
            width * 0.9f, height.toFloat(), Color(0x0D0F14),
        )
        g.fillRect(0, 0, width, height)

        val titleFont = Font(Font.SANS_SERIF, Font.BOLD, (width * 0.042).toInt())
        val summaryFont = Font(Font.SANS_SERIF, Font.PLAIN, (width * 0.019).toInt())
        val titleLines = wrap(g, scene.title, titleFont, width * 0.8)
        val summaryLines = wrap(g, scene.caption, summaryFont, width * 0.7)

        val titleLeading = g.getFontMetrics(titleFont).height
        val summaryLeading = g.getFontMetrics(summaryFont).height
        // The gap of a third of the title leading counts only when a summary exists, so the whole
        // block is centred vertically.
        val blockHeight = titleLines.size * titleLeading +
            (if (summaryLines.isEmpty()) 0 else summaryLines.size * summaryLeading + titleLeading / 3)
        // y is a baseline. With a height of 720 and a block of 200, the first title baseline is
        // 260 plus the title ascent.
        var y = (height - blockHeight) / 2 + g.getFontMetrics(titleFont).ascent

        g.color = Color(0xE8EBF2)
        g.font = titleFont
        for (line in titleLines) {
            g.drawString(line, (width - g.fontMetrics.stringWidth(line)) / 2, y)
            y += titleLeading
        }

        y += titleLeading / 3
        g.color = Color(0x9AA3B5)
        g.font = summaryFont
        for (line in summaryLines) {
            g.drawString(line, (width - g.fontMetrics.stringWidth(line)) / 2, y)
            y += summaryLeading
        }
    }

    private fun shot(g: Graphics2D, scene: TimelineScene, view: Camera.View) {
        val source = image(requireNotNull(scene.image))
        // Source pixels per frame unit; one ratio serves both axes.
        val pixels = source.width.toDouble() / scene.frameWidth

        g.color = Color.BLACK
        g.fillRect(0, 0, width, height)
        g.drawImage(
            source, 0, 0, width, height,
            (view.x * pixels).toInt(), (view.y * pixels).toInt(),
            ((view.x + view.width) * pixels).toInt(), ((view.y + view.height) * pixels).toInt(),
            null,
        )

        // This maps frame units to canvas pixels and, like pixels, serves both axes.
        val scale = width / view.width
        scene.focus?.let { box ->
            if (view.ring > 0) {
                // Padding and stroke scale with output width, so 6 pixels at 1280 wide become 9 at
                // 1920.
                val padding = 6.0 * width / 1280.0
                val ring = RoundRectangle2D.Double(
                    (box.x - view.x) * scale - padding,
                    (box.y - view.y) * scale - padding,
                    box.width * scale + 2 * padding,
                    box.height * scale + 2 * padding,
                    20.0, 20.0,
                )
                val outside = Area(Rectangle2D.Double(0.0, 0.0, width.toDouble(), height.toDouble()))
                outside.subtract(Area(ring))
                // Everything outside the ring is darkened with black at up to 28% alpha, scaled by
                // view.ring.
                g.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (0.28 * view.ring).toFloat())
                g.color = Color.BLACK
                g.fill(outside)

                g.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, view.ring.toFloat())
                g.color = Color(0xFFB020)
                g.stroke = BasicStroke((3.0 * width / 1280.0).toFloat())
                g.draw(ring)
                // Opaque compositing is restored so the caption band draws with only its own
                // colour alpha.
                g.composite = AlphaComposite.SrcOver
            }
        }

        caption(g, scene.caption)
    }

    private fun caption(g: Graphics2D, text: String) {
        if (text.isBlank()) return
        val font = Font(Font.SANS_SERIF, Font.PLAIN, (width * 0.019).toInt())
        val metrics = g.getFontMetrics(font)
        // The width limit leaves room for the band's horizontal padding of 0.9 font size on each
        // side.
        val lines = wrap(g, text, font, width * 0.86 - 1.8 * font.size)
        val pad = 0.9 * font.size
        // band is the total side margin. On a 1280 canvas with font 24, pad is 21.6; a 600-pixel
        // longest line gives band 636.8, and the box starts at 318.4 and is 643.2 wide.
        val band = width.toDouble() - (lines.maxOf { metrics.stringWidth(it) } + 2 * pad)
        // Vertical padding.
        val padY = 0.45 * font.size
        val bandHeight = lines.size * metrics.height + 2 * padY
        // The band's bottom edge sits at 95% of the canvas height.
        val bandTop = this.height * 0.95 - bandHeight

        g.color = Color(10, 12, 18, 214)
        g.fill(RoundRectangle2D.Double(band / 2, bandTop, width - band, bandHeight, 16.0, 16.0))

        g.color = Color(0xE8EBF2)
        g.font = font
        lines.forEachIndexed { i, line ->
            g.drawString(line, ((width - metrics.stringWidth(line)) / 2).toFloat(), (bandTop + padY + i * metrics.height + metrics.ascent).toFloat())
        }
    }

    private fun wrap(g: Graphics2D, text: String, font: Font, maxWidth: Double): List<String> {
        if (text.isBlank()) return emptyList()
        val metrics = g.getFontMetrics(font)
        val lines = mutableListOf<String>()
        var current = ""
        for (word in text.split(Regex("\\s+")).filter { it.isNotEmpty() }) {
            val candidate = if (current.isEmpty()) word else "$current $word"
            // A word wider than maxWidth still takes its own line when current is empty, so words
            // are never split.
            if (metrics.stringWidth(candidate) <= maxWidth || current.isEmpty()) {
                current = candidate
            } else {
                lines.add(current)
                current = word
            }
        }
        if (current.isNotEmpty()) lines.add(current)
        return lines
    }

    private fun image(path: String): BufferedImage {
        decoded?.let { if (it.first == path) return it.second }
        val file = recording.resolve(path).normalize()
        // A path whose normalized form lies outside the recording directory is refused before any
        // file is read.
        require(file.startsWith(recording)) { "A frame lies outside its recording." }
        // ImageIO.read returns null when no installed reader accepts the file, so this becomes an
        // error naming the path.
        val image = requireNotNull(ImageIO.read(file.toFile())) { "Frame $path could not be read." }
        decoded = path to image
        return image
    }
}
