package com.altatix.demo.video.render

/**
 * Turns the stamped cues into the picture's timeline: each element that appears during the beat,
 * and for how many frames it stays shown.
 */
object Overlays {

    /**
     * Mark when the beat says something (`text`), and when it looks at something (`ring`) or
     * acts on something (`box`).
     */
    data class Cue(
        val from: Int,
        val until: Int,
        val text: String? = null,
        val ring: Placed? = null,
        val box: Placed? = null,
    )

    /**
     * Turn cues into the timeline the picture needs: every time something appears or leaves,
     * what is shown at that moment and for how many frames it holds. Silences come out empty,
     * and equal neighbours are merged so one thought is one frame run.
     */
    fun of(cues: List<Cue>, frames: Int): List<Shown> {
        if (frames <= 0) return emptyList()
        /**
         * Cues are clamped to [0, frames]. Cues left with no frames, or lying wholly outside, are
         * dropped.
         */
        val on = cues
            .map { it.copy(from = it.from.coerceIn(0, frames), until = it.until.coerceIn(0, frames)) }
            .filter { it.until > it.from }
        /**
         * Adding 0 and frames makes the stretches cover every frame. Stretches with no cue come
         * out empty.
         */
        val edges = (on.flatMap { listOf(it.from, it.until) } + listOf(0, frames)).distinct().sorted()
        val stretches = edges.zipWithNext().map { (from, until) ->
            val now = on.filter { it.from <= from && from < it.until }
            // Each layer comes from the newest active cue that carries it; a cue may carry only a
            // ring or a box.
            val text = now.lastOrNull { it.text != null }?.text
            val ring = now.lastOrNull { it.ring != null }?.ring
            val box = now.lastOrNull { it.box != null }?.box
            Shown(from, until, text, ring, box)
        }
        // Equal neighbours are folded into one stretch.
        return buildList {
            for (s in stretches) {
                val prev = lastOrNull()
                // Only the content is compared, so back-to-back stretches showing the same thing
                // become one run.
                if (prev != null && prev.text == s.text && prev.ring == s.ring && prev.box == s.box) {
                    set(lastIndex, prev.copy(until = s.until))
                } else {
                    add(s)
                }
            }
        }
    }
}
