package com.altatix.demo.present

import com.altatix.client.response.DemoBox
import kotlin.math.min

/**
 * Where the camera points, as a pure function of a scene and a clock.
 */
object Camera {
    /**
     * Entering a scene, the camera starts out showing the whole frame and eases in over
     * [RAMP_FRACTION] of the scene, ~1.2s at most.
     */
    private const val RAMP_AT_MOST_MS = 1200L
    private const val RAMP_FRACTION = 0.4
    private const val RING_FADE_MS = 300L
    const val MAX_ZOOM = 1.6

    /** The crop the camera frames. [ring] runs 0→1 once settled, for the dwell ring. */
    data class View(
        val x: Double,
        val y: Double,
        val width: Double,
        val height: Double,
        val ring: Double,
    )

    /** The largest zoom at which [focus] still fits the frame, kept between 1.0 and [MAX_ZOOM]. */
    fun zoomFor(focus: DemoBox?, width: Int, height: Int): Double {
        if (focus == null || focus.width <= 0.0 || focus.height <= 0.0) return 1.0
        // The focus box fills at most ~60% of the frame.
        val fit = min(
            0.60 * width / focus.width,
            0.60 * height / focus.height,
        )
        /**
         * A 400-wide box in a 1920 frame gives 2.88, capped to 1.6; a box already over 60% gives
         * below 1, raised to 1.0, so the camera never zooms out.
         */
        return fit.coerceIn(1.0, MAX_ZOOM)
    }

    fun at(scene: TimelineScene, ms: Long): View {
        val fullW = scene.frameWidth.toDouble()
        val fullH = scene.frameHeight.toDouble()
        // With no focus, the whole frame shows and no ring is drawn.
        val focus = scene.focus ?: return View(0.0, 0.0, fullW, fullH, 0.0)

        // A 2000ms scene ramps over 800ms; anything 3000ms or longer ramps over 1200ms.
        val ramp = min(RAMP_AT_MOST_MS.toDouble(), scene.durationMs * RAMP_FRACTION)
        val t = (ms / ramp).coerceIn(0.0, 1.0)
        // Smoothstep: zero speed at both ends of the ramp, so the move starts and settles gently;
        // t=0.5 gives 0.5.
        val ease = t * t * (3 - 2 * t)

        val zoom = 1 + (scene.zoom - 1) * ease
        val w = fullW / zoom
        val h = fullH / zoom

        // Pan from the middle of the full frame out to the dwell box.
        val cx = fullW / 2 + ((focus.x + focus.width / 2) - fullW / 2) * ease
        val cy = fullH / 2 + ((focus.y + focus.height / 2) - fullH / 2) * ease

        // Stays in bounds only while scene.zoom is at least 1, as zoomFor guarantees; below 1, w
        // exceeds fullW and coerceIn throws.
        val x = (cx - w / 2).coerceIn(0.0, fullW - w)
        val y = (cy - h / 2).coerceIn(0.0, fullH - h)

        // The ring fades in just after the pan settles, never while it's moving.
        val ring = ((ms - ramp) / RING_FADE_MS).coerceIn(0.0, 1.0)
        return View(x, y, w, h, ring)
    }
}
