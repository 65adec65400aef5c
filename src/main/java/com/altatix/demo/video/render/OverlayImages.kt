package com.altatix.demo.video.render

import com.altatix.demo.present.Headless
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Area
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.nio.file.Path
import javax.imageio.ImageIO

/**
 * Draws overlays as transparent picture files: the beat's words, a ring around the thing it looks
 * at, and a red box around what it presses or types into.
 *
 * The variant is the look: "highlight" is an amber ring, "spotlight" dims the rest of the page
 * around the ring, and "none" draws no ring. Coordinates are scaled from the browser viewport to
 * the frame, so the same spots land on the page in every frame size.
 */
class OverlayImages(
    private val width: Int,
    private val height: Int,
    private val effect: String = "highlight",
) {
    init {
        require(width > 0 && height > 0) { "An overlay is drawn on a picture with a size." }
        Headless.ensure()
    }

    /**
     * The ring is drawn first and the box over it, and the words go on last so nothing covers
     * them.
     */
    fun write(shown: Shown, file: Path): Path {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)

            shown.ring?.let { ring ->
                when (effect) {
                    "spotlight" -> spotlight(g, ring)
                    "none" -> {}
                    else -> outline(g, ring, AMBER, stroke = (width / 480.0).coerceAtLeast(2.0))
                }
            }
            shown.box?.let { box -> outline(g, box, RED, stroke = (width / 320.0).coerceAtLeast(3.0)) }
            shown.text?.takeIf { it.isNotBlank() }?.let { line(g, it) }
        } finally {
            // The graphics context is released even when drawing throws.
            g.dispose()
        }
        // ImageIO.write returns false when no PNG writer is found, and that is raised as an error
        // here.
        check(ImageIO.write(image, "png", file.toFile())) { "An overlay picture could not be written." }
        return file
    }

    private fun outline(g: Graphics2D, placed: Placed, color: Color, stroke: Double) {
        val area = framed(placed, stroke) ?: return
        g.stroke = BasicStroke(stroke.toFloat())
        g.color = color
        g.draw(area)
    }

    // The whole page dims under a translucent veil, and the target's hole is left bright. A soft
    // edge line outlines the hole.
    private fun spotlight(g: Graphics2D, placed: Placed) {
        val hole = framed(placed, margin = (width / 160.0).coerceAtLeast(6.0)) ?: return
        val dim = Area(Rectangle2D.Double(0.0, 0.0, width.toDouble(), height.toDouble()))
        // Cutting the hole out of the veil leaves the target at full brightness.
        dim.subtract(Area(hole))
        g.color = Color(0, 0, 0, 140)
        g.fill(dim)
        g.stroke = BasicStroke((width / 960.0).coerceAtLeast(1.5).toFloat())
        g.color = Color(255, 255, 255, 90)
        g.draw(hole)
    }

    // The target's box in frame coordinates, grown by the margin on every side.
    private fun framed(placed: Placed, margin: Double): RoundRectangle2D.Double? {
        val box = placed.box
        val viewport = placed.viewport
        // A viewport with no size cannot be scaled, so that layer is skipped rather than failing.
        if (viewport.width <= 0 || viewport.height <= 0) return null
        // The viewport is fitted whole inside the frame and centred. For example, a 1280×800 page
        // in a 1920×1080 frame gives scale min(1.5, 1.35) = 1.35, so left = 96 and top = 0.
        val scale = minOf(width.toDouble() / viewport.width, height.toDouble() / viewport.height)
        val left = (width - viewport.width * scale) / 2
        val top = (height - viewport.height * scale) / 2
        return RoundRectangle2D.Double(
            left + box.x * scale - margin,
            top + box.y * scale - margin,
            box.width * scale + 2 * margin,
            box.height * scale + 2 * margin,
            12.0,
            12.0,
        )
    }

    private fun line(g: Graphics2D, text: String) {
        // The font is 2.1% of the frame width, at least 12. A 1920-wide frame gives 40.
        val font = Font(Font.SANS_SERIF, Font.PLAIN, (width * 0.021).toInt().coerceAtLeast(12))
        val metrics = g.getFontMetrics(font)
        val padX = font.size * 0.9
        val padY = font.size * 0.45
        val lines = wrap(g, text, font, maxWidth = width * 0.86 - 2 * padX)
        val boxWidth = lines.maxOf { metrics.stringWidth(it) } + 2 * padX
        val boxHeight = lines.size * metrics.height + 2 * padY
        val left = (width - boxWidth) / 2
        // The box's bottom edge sits at 95% of the frame height.
        val top = height * 0.95 - boxHeight

        g.color = Color(10, 12, 18, 214)
        g.fill(RoundRectangle2D.Double(left, top, boxWidth, boxHeight, 16.0, 16.0))
        g.color = Color(0xE8, 0xEB, 0xF2)
        g.font = font
        lines.forEachIndexed { index, words ->
            val x = (width - metrics.stringWidth(words)) / 2
            // This is the baseline: the box top, the padding, the lines above, and then the
            // ascent.
            g.drawString(words, x.toFloat(), (top + padY + index * metrics.height + metrics.ascent).toFloat())
        }
    }

    private fun wrap(g: Graphics2D, text: String, font: Font, maxWidth: Double): List<String> {
        val metrics = g.getFontMetrics(font)
        val lines = mutableListOf<String>()
        text.lines().forEach { paragraph ->
            var line = ""
            paragraph.split(Regex("\\s+")).filter { it.isNotEmpty() }.forEach { word ->
                val next = if (line.isEmpty()) word else "$line $word"
                // A word wider than the whole line still goes on a line of its own, so wrapping
                // always moves forward.
                if (metrics.stringWidth(next) <= maxWidth || line.isEmpty()) {
                    line = next
                } else {
                    lines += line
                    line = word
                }
            }
            if (line.isNotEmpty()) lines += line
        }
        // Text that splits into no words still gives one line, so the box and maxOf always have
        // something to measure.
        return lines.ifEmpty { listOf(text.trim()) }
    }

    private companion object {
        val RED = Color(0xFF, 0x3B, 0x30)
        val AMBER = Color(0xFF, 0xB0, 0x20)
    }
}
