package com.altatix.demo.surface.terminal

import com.altatix.client.response.DemoBox
import com.altatix.demo.present.Headless
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.nio.file.Path
import javax.imageio.ImageIO

/**
 * Renders a command-line session onto a fixed-size "terminal window" PNG.
 *
 * Once the buffer outgrows the window it **scrolls**: the first
 * [Line.current] row is moved as close to the top as the buffer allows, and
 * without a current row the last lines are shown.
 */
class TerminalScreen(
    private val width: Int = 1440,
    private val height: Int = 810,
    private val scale: Double = 2.0,
) {
    /** One row of terminal output. [current] marks the rows drawn highlighted. */
    data class Line(
        val text: String,
        val command: Boolean,
        val current: Boolean,
    )

    /**
     * Paint [lines] into [file], returning the bounding box of the visible
     * [Line.current] rows in unscaled window coordinates, or null when there
     * are none.
     */
    fun render(title: String, lines: List<Line>, file: Path): DemoBox? {
        Headless.ensure()
        val image = BufferedImage((width * scale).toInt(), (height * scale).toInt(), BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            // The image is created at the scaled size, but everything after this is drawn in
            // unscaled window units. The returned box uses those same units.
            g.scale(scale, scale)

            g.color = BACKGROUND
            g.fillRect(0, 0, width, height)
            g.color = BAR
            g.fillRect(0, 0, width, BAR_HEIGHT)
            listOf(Color(0xFF5F57), Color(0xFEBC2E), Color(0x28C840)).forEachIndexed { index, dot ->
                g.color = dot
                g.fillOval(24 + index * 20, 12, 12, 12)
            }
            g.font = Font("SansSerif", Font.PLAIN, 14)
            g.color = DIM
            val titleWidth = g.fontMetrics.stringWidth(title.take(120))
            g.drawString(title.take(120), (width - titleWidth) / 2, BAR_HEIGHT - 13)

            g.font = Font(Font.MONOSPACED, Font.PLAIN, FONT_SIZE)
            val metrics = g.fontMetrics
            // Width is measured in 'm' widths of the monospaced font, with at least 20 columns on
            // very narrow windows.
            val columns = ((width - PAD * 2) / metrics.charWidth('m')).coerceAtLeast(20)
            // With the defaults this gives (810 - 36 - 48) / 22 = 33 rows.
            val rows = (height - BAR_HEIGHT - PAD * 2) / LINE_HEIGHT

            // Lines wrap to the window width, so wrap first and then choose
            // which of the wrapped rows are shown.
            val wrapped =
                lines.flatMap { line ->
                    val text = if (line.command) "$ ${line.text}" else line.text
                    wrap(text, columns).map { Pair(line.copy(text = it), line.command) }
                }.mapIndexed { lineIndex, (line, _) -> Triple(lineIndex, line, line.command) }
            val currentFirst = wrapped.firstOrNull { it.second.current }?.first
            val first =
                when {
                    wrapped.size <= rows -> 0
                    // Clamp so a current row near the end still leaves the window full. With 40
                    // wrapped rows, 33 visible rows and the current row at 38, drawing starts at
                    // row 7, not 38.
                    currentFirst != null -> currentFirst.coerceAtMost(wrapped.size - rows).coerceAtLeast(0)
                    else -> wrapped.size - rows
                }

            wrapped.drop(first).take(rows).forEachIndexed { row, (_, line, command) ->
                val y = BAR_HEIGHT + PAD + (row + 1) * LINE_HEIGHT - 6
                val bright = line.current
                // Only the first wrapped piece of a command keeps the "$ " prefix. Later pieces
                // fail this test and are drawn as plain text.
                if (command && line.text.startsWith("$ ")) {
                    g.color = if (bright) PROMPT else PROMPT.darker().darker()
                    g.drawString("$", PAD, y)
                    g.color = if (bright) COMMAND else DIM
                    g.drawString(line.text.removePrefix("$ "), PAD + metrics.charWidth('m') * 2, y)
                } else {
                    g.color = if (bright) TEXT else DIM
                    g.drawString(line.text, PAD, y)
                }
            }

            val currentRows =
                wrapped.drop(first).take(rows).mapIndexedNotNull { row, (_, line, _) ->
                    if (line.current) row else null
                }

            // The PNG is written even when no rows are current.
            ImageIO.write(image, "png", file.toFile())
            if (currentRows.isEmpty()) return null
            // The box extends 4 units above and below the current rows. Its bottom never goes
            // below height - 4.
            val top = (BAR_HEIGHT + PAD + currentRows.first() * LINE_HEIGHT - 4).toDouble()
            val bottom = BAR_HEIGHT + PAD + (currentRows.last() + 1) * LINE_HEIGHT + 4.0
            return DemoBox(
                x = PAD - 8.0,
                y = top,
                width = width - PAD * 2 + 16.0,
                height = bottom.coerceAtMost(height - 4.0) - top,
            )
        } finally {
            g.dispose()
        }
    }

    /**
     * Break [text] into rows of at most [columns] characters.
     *
     * Cuts mid-token.
     */
    private fun wrap(text: String, columns: Int): List<String> {
        // An empty line still takes one row, because chunked on an empty string returns no rows.
        if (text.isEmpty()) return listOf("")
        return text.chunked(columns)
    }

    companion object {
        private val BACKGROUND = Color(0x0F1117)
        private val BAR = Color(0x1B1E27)
        private val TEXT = Color(0xD6DEEB)
        private val COMMAND = Color(0xFFFFFF)
        private val PROMPT = Color(0x7FDB8A)
        private val DIM = Color(0x5C6370)

        private const val BAR_HEIGHT = 36
        private const val PAD = 24
        private const val FONT_SIZE = 15
        private const val LINE_HEIGHT = 22
    }
}
