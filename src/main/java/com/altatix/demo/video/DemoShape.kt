package com.altatix.demo.video

import com.altatix.client.request.ChromeFlowRequest
import com.altatix.client.request.ChromeStep
import com.altatix.client.request.ChromeVideo
import com.altatix.client.request.ChromeViewport
import com.altatix.client.request.DemoTarget
import com.altatix.client.response.DemoBox
import com.altatix.client.response.SceneStatus
import com.altatix.client.response.VideoDemoCamera
import com.altatix.client.response.VideoDemoMark
import com.altatix.client.response.VideoDemoScene
import com.altatix.client.response.VideoDemoScreenLine
import com.altatix.client.response.VideoDemoTimeline
import com.altatix.demo.video.timeline.Still
import com.altatix.demo.video.timeline.TimedScene
import com.altatix.demo.video.timeline.Timeline

/**
 * Shapes a demo file into timed scenes: aligned to a recorded flow's timeline when the flow
 * carries a video, otherwise laid out back to back by each scene's spoken length.
 */
object DemoShape {

  data class Shaped(
      val timeline: VideoDemoTimeline?,
      val scenes: List<VideoDemoScene>,
      val lengthMs: Long
  )

  fun of(
      file: DemoFile,
      flow: ChromeFlowRequest?,
      stills: List<Still>,
      readMs: Map<String, Long>,
      audio: (String) -> String
  ): Shaped {
    val facts = flow?.video
    /**
     * Without a video the scenes are laid back to back. The flow check lets the compiler treat
     * flow as non-null below.
     */
    return if (facts == null || flow == null) sequence(file, readMs, audio)
    else timed(file, flow, facts, stills, readMs, audio)
  }

  private fun timed(
      file: DemoFile,
      flow: ChromeFlowRequest,
      facts: ChromeVideo,
      stills: List<Still>,
      readMs: Map<String, Long>,
      audio: (String) -> String
  ): Shaped {
    val scenes = file.scenes.map { scene ->
      TimedScene(
          id = scene.id,
          moments = scene.steps.mapNotNull { flow.steps.getOrNull(it) }
              .map { step -> moment(facts, step) },
          voiceMs = said(readMs, file, scene)
      )
    }
    val timeline = Timeline.of(scenes, facts.durationMs, stills)

    var cursor = 0L
    val shaped = file.scenes.map { scene ->
      val placed = timeline.segments.filter { it.scene == scene.id }
      // A scene with no placed segments starts and ends where the previous scene ended, so it
      // takes no time.
      val atMs = placed.firstOrNull()?.atMs ?: cursor
      val end = placed.lastOrNull()?.let { it.atMs + it.lengthMs } ?: atMs
      cursor = end
      // The effect "none" gives no rings, and then no camera moves either.
      val marks = if (file.effect == "none") emptyList() else scene.steps.mapNotNull { index ->
        val step = flow.steps.getOrNull(index) ?: return@mapNotNull null
        val box = step.box ?: return@mapNotNull null
        val viewport = step.viewport ?: return@mapNotNull null
        val at = Timeline.shownAt(timeline, scene.id, moment(facts, step))
            ?: return@mapNotNull null
        // A ring lasts RING_MS but never runs past its scene's end. One that ends up empty is
        // dropped.
        VideoDemoMark(at, minOf(at + RING_MS, end), box, viewport)
            .takeIf { it.untilMs > it.atMs }
      }
      VideoDemoScene(
          id = scene.id,
          screen = lines(scene),
          voice = scene.voice,
          say = scene.say,
          status = scene.status,
          steps = scene.steps,
          atMs = atMs,
          untilMs = end,
          read = audio(scene.id).takeIf { scene.id in readMs },
          spokenMs = readMs[scene.id],
          heard = scene.heard,
          highlight = scene.highlight,
          mark = scene.highlight?.let { target ->
            box(target, scene, after(file.scenes, scene), flow, timeline, atMs, end) { step ->
              moment(facts, step)
            }
          },
          marks = marks,
          cameras = if (file.effect == "zoom") camera(marks, atMs, end,
              facts.width, facts.height) else emptyList()
      )
    }
    // The total length comes from the timeline rather than from the last scene's end.
    return Shaped(timeline, shaped, timeline.durationMs)
  }

  /**
   * Where the named part is on screen during a scene. The scene's own steps are searched
   * first; failing that, the first later step with named parts is used, shown from shortly
   * after the last step the scene reached.
   */
  private fun box(
      named: DemoTarget,
      scene: SceneFile,
      after: Int,
      flow: ChromeFlowRequest,
      timeline: VideoDemoTimeline,
      atMs: Long,
      untilMs: Long,
      moment: (ChromeStep) -> Long
  ): VideoDemoMark? {
    var from = atMs
    for (index in scene.steps) {
      val step = flow.steps.getOrNull(index) ?: continue
      val at = Timeline.shownAt(timeline, scene.id, moment(step)) ?: continue
      found(named, step)?.let { (box, viewport) ->
        val end = at.coerceAtLeast(from + MIN_BOX_MS).coerceAtMost(untilMs)
        return VideoDemoMark(from, end, box, viewport).takeIf { it.untilMs > it.atMs }
      }
      // A step without the named part moves the start, so a later match is ringed from the last
      // step shown before it.
      from = at
    }
    // If none of the scene's own steps has the part, the first step with any names after this
    // scene is searched instead.
    val step = flow.steps.drop(after).firstOrNull { it.names.isNotEmpty() } ?: return null
    val (box, viewport) = found(named, step) ?: return null
    // A scene with no steps rings from its own start. Otherwise the ring starts 600 ms after the
    // last step it showed, capped at the scene end.
    val at = if (scene.steps.isEmpty()) atMs else (from + 600L).coerceAtMost(untilMs)
    return VideoDemoMark(at, untilMs, box, viewport).takeIf { it.untilMs > it.atMs }
  }

  /**
   * Index of the first flow step past this scene's steps, or past those of the scenes before
   * it when it has none.
   */
  private fun after(scenes: List<SceneFile>, scene: SceneFile): Int =
      (scene.steps.maxOrNull()
          ?: scenes.takeWhile { it !== scene }.flatMap { it.steps }.maxOrNull()
          ?: -1) + 1

  /** Runs of whitespace, collapsed when matching names and split on when counting words. */
  private val SPACES = Regex("\\s+")

  private fun same(one: String, other: String): Boolean {
    // Matching ignores case and extra whitespace, so "Sign  In" matches "sign in".
    fun trim(text: String) = text.trim().lowercase().replace(SPACES, " ")
    return trim(one) == trim(other)
  }

  private fun found(named: DemoTarget, step: ChromeStep): Pair<DemoBox, ChromeViewport>? {
    val name = step.names.firstOrNull {
      // A blank or missing role matches any role.
      same(it.name, named.name) &&
          (named.role.isNullOrBlank() || it.role.equals(named.role, ignoreCase = true))
    } ?: return null
    val viewport = step.viewport ?: return null
    return name.box to viewport
  }

  /**
   * The camera moves for one scene: a zoom on each ring's part, led in ahead of the ring and
   * held after it, cut short where the next move begins, and dropped when too slight or too
   * brief.
   */
  fun camera(
      rings: List<VideoDemoMark>,
      at: Long,
      until: Long,
      width: Int,
      height: Int
  ): List<VideoDemoCamera> {
    val moves = rings.mapNotNull { mark ->
      val box = mark.box
      val viewport = mark.viewport
      if (viewport.width <= 0 || viewport.height <= 0) return@mapNotNull null
      // For example, a 1280x720 viewport with a 200x100 box gives min(3.84, 4.32), which is capped
      // to 1.6. An 800x400 box gives 0.96, which is dropped below MIN_ZOOM.
      val zoom = minOf(
          MAX_ZOOM,
          minOf(FILL * viewport.width / box.width, FILL * viewport.height / box.height)
      )
      if (zoom < MIN_ZOOM) return@mapNotNull null
      val w = if (width > 0) width.toDouble() else viewport.width.toDouble()
      val h = if (height > 0) height.toDouble() else viewport.height.toDouble()
      val fit = minOf(w / viewport.width, h / viewport.height)
      // The viewport is fitted inside the frame and centred, and x and y give the box centre as a
      // share of the frame. For example, a 1280x720 viewport in a 1920x1080 frame has a fit of
      // 1.5, so a box centred at 640,360 gives 0.5,0.5.
      val x = ((w - viewport.width * fit) / 2 + (box.x + box.width / 2) * fit) / w
      val y = ((h - viewport.height * fit) / 2 + (box.y + box.height / 2) * fit) / h
      VideoDemoCamera(
          atMs = (mark.atMs - ZOOM_LEAD_MS).coerceAtLeast(at),
          untilMs = (mark.atMs + ZOOM_HOLD_MS).coerceAtMost(until),
          x = x,
          y = y,
          zoom = zoom,
          easeMs = EASE_MS
      )
    }.sortedBy { it.atMs }
    // The ease is at most half a move's span, so a 0 to 800 ms move eases for 400 ms.
    return moves
        .mapIndexed { i, move ->
          val next = moves.getOrNull(i + 1)
          // The moves are sorted by start, so each one is cut where the next begins and no two
          // overlap.
          if (next != null && next.atMs < move.untilMs) move.copy(untilMs = next.atMs) else move
        }
        .filter { it.untilMs - it.atMs >= MIN_MOVE_MS }
        .map { it.copy(easeMs = minOf(EASE_MS, (it.untilMs - it.atMs) / 2)) }
  }

  /** Per-word budgets for spoken and read text. */
  private const val SAID_MS_A_WORD = 444L
  private const val READ_MS_A_WORD = 300L
  private const val MIN_READ_MS = 1500L

  /** Shortest span of a named mark found among the scene's own steps. */
  private const val MIN_BOX_MS = 800L

  /** Shortest camera move kept. */
  private const val MIN_MOVE_MS = 700L

  /** Longest ease into a camera move. */
  private const val EASE_MS = 450L

  /** How far a zoom starts ahead of its ring. */
  private const val ZOOM_LEAD_MS = 350L

  /** How long a zoom holds after its ring starts. */
  private const val ZOOM_HOLD_MS = 1900L

  /** Share of the frame the zoomed part should fill. */
  private const val FILL = 0.6

  /** Smallest zoom worth a camera move. */
  private const val MIN_ZOOM = 1.15

  /** Largest zoom. */
  private const val MAX_ZOOM = 1.6

  /** How long a ring is shown. */
  const val RING_MS = 1500L

  /**
   * Milliseconds to say or read the words: a fixed time per word when voiced, otherwise a
   * reading time per word with a floor.
   */
  fun estimate(words: String, voiced: Boolean): Long {
    // Blank text counts as zero words, since the empty piece from split is filtered out.
    val count = words.trim().split(SPACES).count { it.isNotEmpty() }
    // For example, 10 words take 4440 ms voiced or 3000 ms read, while 3 words read take 900 ms,
    // raised to 1500.
    return if (voiced) count * SAID_MS_A_WORD else (count * READ_MS_A_WORD).coerceAtLeast(MIN_READ_MS)
  }

  /** What a scene holds for: nothing if it says nothing, else a measured length if there is one, else the estimate. */
  private fun said(
      readMs: Map<String, Long>,
      file: DemoFile,
      scene: SceneFile
  ): Long = when {
    // A scene with nothing to say holds for zero, even if a measured length exists.
    scene.spoken().isBlank() -> 0L
    else -> readMs[scene.id] ?: estimate(scene.spoken(), file.voice != null)
  }

  private fun sequence(
      file: DemoFile,
      readMs: Map<String, Long>,
      audio: (String) -> String
  ): Shaped {
    var cursor = 0L
    val scenes = file.scenes.map { scene ->
      val held = said(readMs, file, scene)
      val atMs = cursor
      // a spoken scene holds a short pause after its words
      val untilMs = if (held > 0) atMs + held + 350L else atMs
      cursor = untilMs
      VideoDemoScene(
          id = scene.id,
          screen = lines(scene),
          voice = scene.voice,
          say = scene.say,
          status = scene.status,
          steps = scene.steps,
          atMs = atMs,
          untilMs = untilMs,
          read = audio(scene.id).takeIf { scene.id in readMs },
          spokenMs = readMs[scene.id],
          heard = scene.heard,
          highlight = scene.highlight
      )
    }
    // The total length is the end of the last scene.
    return Shaped(null, scenes, cursor)
  }

  /**
   * The scene's screen lines, each flagged by whether its entry in the scene's lines is
   * non-negative; scripted scenes carry no flag.
   */
  private fun lines(scene: SceneFile): List<VideoDemoScreenLine> =
      scene.screen.mapIndexed { index, step ->
        VideoDemoScreenLine(
            action = step.action,
            target = step.target,
            value = step.value,
            guide = StepText.line(step),
            tagged = scene.lines.getOrNull(index)?.let { it >= 0 }.takeIf { scene.status != SceneStatus.SCRIPTED }
        )
      }

  /** A step's time within the video, clamped to the video's length. */
  private fun moment(video: ChromeVideo, step: ChromeStep): Long =
      (step.at - video.startedAt).coerceIn(0, video.durationMs)
}
