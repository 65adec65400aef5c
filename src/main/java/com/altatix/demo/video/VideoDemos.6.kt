package com.altatix.demo.video

import com.altatix.client.response.VideoDemoResponse
import com.altatix.client.response.VideoDemoScene
import com.altatix.demo.DemoException
import com.altatix.demo.chrome.ChromeFlows
import com.altatix.demo.video.render.DemoMp4
import com.altatix.demo.video.render.Overlays
import com.altatix.demo.video.render.Placed
import com.altatix.demo.video.render.SceneCut
import com.altatix.demo.video.timeline.Timeline
import com.altatix.notification.Link
import com.altatix.notification.Work
import com.altatix.speech.SpeechService
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class VideoDemos(
    private val recordings: ChromeFlows,
    private val ffmpeg: suspend () -> Path?,
    private val speech: SpeechService?,
    internal val store: DemoStore,
) : AutoCloseable {

    /** Exports this demo as an MP4 beside its subtitles, and returns it. */
    suspend fun exportMp4(id: String): VideoDemoResponse {
        val root = root()
        // FFmpeg is checked before the store is read, so a missing binary fails with 503 even for
        // a demo that has no take yet.
        val binary = ffmpeg() ?: throw DemoException(
            503,
            "Demos need FFmpeg for their video, pictures and MP4, and it is not installed. " +
                "Install it from Demo Studio (Install FFmpeg), or on macOS with brew install " +
                "ffmpeg, or set WTFCODE_FFMPEG to its path, then try again."
        )
        val file = store.read(root, id)
        val recording = file.recording
            ?: throw DemoException(409, "This demo has no take yet: record it in Chrome first.")
        // The take's video is resolved before any work state is set, so a failure here leaves the
        // demo's state untouched.
        val video = recordings.video(recording)
        // The exporting state is set and published before the work is launched, so the status is
        // visible at once.
        begin(id, WorkState("exporting", true, "Making the MP4"))
        refresh(root)
        launch(
            id,
            root,
            Work(
                "demo",
                "Video · ${file.title}",
                root.toString(),
                Link.videoDemo(id),
                true,
            ),
            "exporting",
        ) { work ->
            val fresh = store.read(root, id)
            val demo = get(id)
            // The timeline is required separately from the recording checked above; without it the
            // work fails with the same 409.
            val timeline = demo.timeline ?: throw DemoException(
                409,
                "This demo has no take yet: record it in Chrome first."
            )
            val voices = readings(fresh)
            // A voiced scene's caption lasts as long as its audio, otherwise as long as the
            // scene's own frames.
            val cuts = demo.scenes.map { scene ->
                val own = timeline.segments.filter { it.scene == scene.id }
                val frames = own.sumOf { it.frames }
                // The audio length in frames is used even when it is longer or shorter than the
                // scene's own frames.
                val held = scene.audioMs?.let(Timeline::frame) ?: frames
                SceneCut(
                    id = scene.id,
                    segments = own,
                    overlays = Overlays.of(
                        buildList {
                            // The caption starts on the scene's first frame; a blank voice gives
                            // no caption.
                            if (scene.voice.isNotBlank()) {
                                add(Overlays.Cue(from = 0, until = held, label = scene.voice))
                            }
                            // Ring and box times become scene-relative frames, and times before
                            // the scene start clamp to frame 0.
                            for (mark in scene.rings) {
                                add(
                                    Overlays.Cue(
                                        from = sceneFrame(scene, mark.atMs),
                                        until = sceneFrame(scene, mark.untilMs),
                                        ring = Placed(mark.box, mark.viewport),
                                    )
                                )
                            }
                            scene.box?.let {
                                add(
                                    Overlays.Cue(
                                        from = sceneFrame(scene, it.atMs),
                                        until = sceneFrame(scene, it.untilMs),
                                        box = Placed(it.box, it.viewport),
                                    )
                                )
                            }
                        },
                        frames,
                    ),
                    voice = voices[scene.id]?.file,
                    heldMs = scene.atMs,
                    effect = fresh.effect,
                    camera = scene.camera.map {
                        // Camera moves use the same scene-relative frames, and their easing is
                        // converted from milliseconds too.
                        SceneCut.Move(
                            from = sceneFrame(scene, it.atMs),
                            until = sceneFrame(scene, it.untilMs),
                            x = it.x,
                            y = it.y,
                            zoom = it.zoom,
                            easeFrames = Timeline.frame(it.easeMs),
                        )
                    },
                )
            }
            // Subtitle spans use absolute milliseconds, unlike the frame-based cues: a scene from
            // 2000 to 5000 ms ends at 5000 without audio, or at 3200 with 1200 ms of audio.
            val voiced = demo.scenes
                .filter { it.voice.isNotBlank() }
                .map {
                    DemoMp4.Said(
                        it.voice,
                        it.atMs,
                        it.atMs + (it.audioMs ?: (it.untilMs - it.atMs)),
                    )
                }
            // Each scene is encoded into the export directory's "scenes" folder.
            val directory = runInterruptible(Dispatchers.IO) { store.exports(root, id) }
            // Width and height fall back to 0 when the demo has no video details.
            DemoMp4.export(
                ffmpeg = binary,
                video = video,
                width = demo.video?.width ?: 0,
                height = demo.video?.height ?: 0,
                cuts = cuts,
                said = voiced,
                directory = directory,
                work = directory.resolve("scenes"),
                notify = { step, steps ->
                    begin(id, WorkState("exporting", true, "Making the MP4: scene $step of $steps"))
                    refresh(root)
                },
            ).also { result ->
                work.done(
                    if (result.encoded == 0) "The MP4 and its subtitles are ready."
                    else "The MP4 and its subtitles are ready: ${result.encoded} scene" +
                        "${if (result.encoded == 1) "" else "s"} encoded."
                )
            }
        }
        return get(id)
    }

    // A scene-relative millisecond on the scene's frame axis, clamped at zero.
    private fun sceneFrame(scene: VideoDemoScene, ms: Long): Int =
        Timeline.frame((ms - scene.atMs).coerceAtLeast(0))
}
