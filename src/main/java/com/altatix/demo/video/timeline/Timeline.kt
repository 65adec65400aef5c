package com.altatix.demo.video.timeline

import com.altatix.client.response.TimelineSegment
import com.altatix.client.response.VideoDemoTimeline

/**
 * Maps the uninterrupted demo recording, with every moment at a known time, to an
 * edited timeline: idle spans inside the stills are cut, the rest plays at real pace,
 * and a scene whose voice outlasts what played is held on a frame until it finishes.
 */
object Timeline {
    const val FPS = 30

    // how far before its first moment a later scene starts
    const val LEAD_MS = 500L

    // protected span after each moment
    const val REST_MS = 600L

    // protected span before each moment
    const val PRE_MS = 400L

    // shortest idle span worth cutting
    const val MIN_CUT_MS = 300L

    // added to a scene's voice length when sizing its hold
    const val BREATH_MS = 350L

    /**
     * @param scenes the scenes in screen order, each with its moments and the length
     * of its voice (0 = not narrated)
     * @param durationMs the length of the uninterrupted recording
     * @param stills the quiet spans between moments: they may be shortened, but never
     * cut close to a moment
     */
    fun of(scenes: List<TimedScene>, durationMs: Long, stills: List<Still>): VideoDemoTimeline {
        val totalFrames = frame(durationMs.coerceAtLeast(0))
        // Only scenes with moments get a start, since min() throws on an empty list.
        val acted = scenes.filter { it.moments.isNotEmpty() }

        // The source time each scene with moments starts. The first starts at 0;
        // every later one starts LEAD_MS before its first moment, but never before
        // the last moment of the scenes before it.
        val startOf = LinkedHashMap<String, Long>()
        var floor = 0L
        acted.forEachIndexed { i, scene ->
            val first = scene.moments.min()
            // The maxOf keeps coerceIn's upper bound from falling below floor, which would throw,
            // when a scene's first moment comes before an earlier scene's last moment. For
            // example, with floor 4000 and first 3800, the scene starts at 4000.
            startOf[scene.id] = if (i == 0) 0L else (first - LEAD_MS).coerceIn(floor, maxOf(floor, first))
            floor = maxOf(floor, scene.moments.max())
        }

        val cuts = cuts(stills, scenes.flatMap { it.moments }, durationMs)

        val segments = mutableListOf<TimelineSegment>()
        var at = 0 // the frame on the rendered clock where the next piece lands

        scenes.forEachIndexed { i, scene ->
            val successor = acted.firstOrNull { scenes.indexOf(it) > i }
            val from = startOf[scene.id]
            // The last scene with moments runs to the end of the recording.
            val until = successor?.let { startOf.getValue(it.id) } ?: durationMs

            val pieces: List<Pair<Int, Int>> = if (from == null) {
                emptyList() // a scene without moments of its own
            } else kept(from, until, cuts)
                .map { (a, b) -> frame(a) to frame(b) }
                .filter { (a, b) -> b > a }

            var playedFrames = 0
            pieces.forEach { (a, b) ->
                segments += segment(scene.id, at, b - a, a, hold = false)
                at += b - a
                playedFrames += b - a
            }

            // If the voice (plus BREATH_MS) outlasts what played, hold on the last
            // played frame so the narration finishes before the scene changes.
            val voiced = if (scene.voiceMs > 0) frame(scene.voiceMs + BREATH_MS) else 0
            if (voiced > playedFrames) {
                // Piece ends are exclusive, so the last frame shown is one before the end.
                val lastSource = pieces.lastOrNull()?.second?.minus(1)
                    ?: frame(until) // nothing played: hold at the scene's end
                // The upper bound never drops below 0, so an empty recording still holds at frame
                // 0 instead of throwing.
                val holdAt = lastSource.coerceIn(0, maxOf(totalFrames - 1, 0))
                segments += segment(scene.id, at, voiced - playedFrames, holdAt, hold = true)
                at += voiced - playedFrames
            }
        }

        return VideoDemoTimeline(ms(at), segments)
    }

    /**
     * Where [scene] at source time [sourceMs] shows on the rendered clock, or null if
     * the timeline has no segment for it. A moment inside a cut maps to the start of
     * the scene's next played segment; one after its last played segment maps to its
     * first hold, or else to the end of its last segment.
     */
    fun shownAt(timeline: VideoDemoTimeline, scene: String, sourceMs: Long): Long? {
        val mine = timeline.segments.filter { it.scene == scene }
        if (mine.isEmpty()) return null

        val played = mine.filter { !it.hold }
        // Segment ends are exclusive, matching the frame pieces.
        played.firstOrNull { sourceMs >= it.fromMs && sourceMs < it.fromMs + it.lengthMs }
            ?.let { return it.atMs + (sourceMs - it.fromMs) }

        // Inside a cut: the next time this scene plays.
        played.firstOrNull { it.fromMs > sourceMs }?.let { return it.atMs }

        mine.firstOrNull { it.hold }?.let { return it.atMs }

        val last = mine.last()
        return last.atMs + last.lengthMs
    }

    /**
     * The spans of the stills that can be cut: each still, minus a protection window
     * around every moment — PRE_MS before it to REST_MS after it — keeping only spans
     * of at least MIN_CUT_MS.
     */
    private fun cuts(
        stills: List<Still>,
        moments: List<Long>,
        durationMs: Long,
    ): List<Pair<Long, Long>> {
        val protect = moments.map { (it - PRE_MS) to (it + REST_MS) }.sortedBy { it.first }
        return stills.sortedBy { it.fromMs }.flatMap { still ->
            val reachesEnd = still.toMs >= durationMs
            // A still reaching the recording's end is cut right to durationMs with no PRE_MS
            // margin. Spans inverted by the margins are dropped by the MIN_CUT_MS filter.
            var open = listOf((still.fromMs + REST_MS) to (if (reachesEnd) durationMs else still.toMs - PRE_MS))
            protect.forEach { (a, b) ->
                // remove the protected window from every open span
                open = open.flatMap { (x, y) ->
                    listOf(x to minOf(y, a), maxOf(x, b) to y).filter { (p, q) -> q > p }
                }
            }
            open.filter { (x, y) -> y - x >= MIN_CUT_MS }
        }
    }

    /** [from, until] minus every cut — what is left plays at real pace. */
    private fun kept(from: Long, until: Long, cuts: List<Pair<Long, Long>>): List<Pair<Long, Long>> {
        var out = listOf(from to until)
        cuts.forEach { (a, b) ->
            out = out.flatMap { (x, y) ->
                listOf(x to minOf(y, a), maxOf(x, b) to y).filter { (p, q) -> q > p }
            }
        }
        return out
    }

    private fun segment(scene: String, at: Int, frames: Int, from: Int, hold: Boolean) =
        TimelineSegment(scene, ms(at), ms(at + frames) - ms(at), ms(from), hold, at, frames, from)

    /** Rounds milliseconds to the nearest frame. */
    fun frame(ms: Long) = Math.round(ms * FPS / 1000.0).toInt()

    fun ms(frame: Int) = Math.round(frame * 1000.0 / FPS)
}
