/*
 * Builds a playback timeline from a recording and an optional script: an intro card, then one
 * frame scene per checkpoint, laid end to end on a running millisecond cursor. Each frame scene
 * takes its caption from the script by checkpoint id, its focus from the frame's "focus" box, and
 * its zoom from Camera.zoomFor. During playback, at maps any time to the scene playing and the
 * offset into it, which Camera.at turns into a view.
 */
package com.altatix.demo.present

import com.altatix.client.request.DemoScript
import com.altatix.client.response.DemoRecording
import kotlin.math.max

/** The deck in one piece: every scene, where it starts, where it points the camera. */
data class DemoTimeline(
    val title: String,
    val summary: String,
    val surface: String,
    val width: Int = 1920,
    val height: Int = 1080,
    val fps: Int = 30,
    val scenes: List<TimelineScene>,
) {
    /**
     * The end of the last scene, or 0 with no scenes.
     */
    val durationMs: Long
        get() = scenes.lastOrNull()?.let { it.startMs + it.durationMs } ?: 0L

    fun at(ms: Long): Pair<TimelineScene, Long> {
        // Clamping to durationMs - 1 makes a time at or past the end land in the last scene.
        val clamped = ms.coerceIn(0L, max(0L, durationMs - 1))
        // Scenes are in start order, so the last one starting at or before the time is the one
        // playing.
        val scene = scenes.last { it.startMs <= clamped }
        return scene to (clamped - scene.startMs)
    }

    companion object {
        const val CARD = "card"
        const val FRAME = "frame"

        /** Length of the intro card. */
        const val CARD_MS = 2400L

        fun of(recording: DemoRecording, script: DemoScript?): DemoTimeline {
            // When a script repeats an id, its last caption wins.
            val captions = script?.scenes?.associate { it.id to it.caption } ?: emptyMap()
            val scenes = mutableListOf<TimelineScene>()
            var cursor = 0L

            scenes += TimelineScene(
                id = "intro",
                kind = CARD,
                title = recording.title,
                caption = script?.summary.orEmpty(),
                image = null,
                frameWidth = 0,
                frameHeight = 0,
                focus = null,
                zoom = 1.0,
                startMs = cursor,
                durationMs = CARD_MS,
            )
            cursor += CARD_MS

            recording.checkpoints.forEach { checkpoint ->
                val caption = captions[checkpoint.id].orEmpty()
                val focus = checkpoint.frame.boxes["focus"]
                val w = checkpoint.frame.width
                val h = checkpoint.frame.height
                // Long enough to read the caption, short enough not to drag.
                val duration = (1800 + caption.length * 55L).coerceIn(3200, 9000)
                // A 40-character caption gives 1800 + 40 * 55 = 4000ms. An empty caption's 1800
                // rises to 3200, and from 131 characters on the 9000 cap holds.
                scenes += TimelineScene(
                    id = checkpoint.id,
                    kind = FRAME,
                    title = checkpoint.title,
                    caption = caption,
                    image = checkpoint.image.path,
                    frameWidth = w,
                    frameHeight = h,
                    focus = focus,
                    zoom = Camera.zoomFor(focus, w, h),
                    startMs = cursor,
                    durationMs = duration,
                )
                cursor += duration
            }

            return DemoTimeline(
                title = recording.title,
                summary = script?.summary.orEmpty(),
                surface = recording.surface,
                scenes = scenes,
            )
        }
    }
}
