package com.altatix.demo.video

import com.altatix.demo.DemoException
import com.altatix.demo.chrome.ChromeFlows
import com.altatix.speech.SpeechService
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

class VideoDemos(
    private val recordings: ChromeFlows,
    private val speech: SpeechService? = null,
) : AutoCloseable {

    // Each demo's stored files, read and written per demo id
    internal val store: DemoStore = DemoStore()

    // Per-demo work state, by demo id
    internal val work = ConcurrentHashMap<String, WorkState>()

    // The id of the armed demo (null = none)
    private val armed = AtomicReference<String?>(null)

    // Deletes the demo's stored files, drops its work state, disarms
    // it, then refreshes the demo list
    suspend fun delete(id: String) {
        val root = root()
        // The busy check runs before anything is deleted, so a refusal leaves the files, work
        // state and armed id untouched.
        refuseWhileBusy(id)
        store.delete(root, id)
        work.remove(id)
        // Disarm in the same breath
        armed.updateAndGet { current -> if (current == id) null else current }
        refresh(root)
    }

    // The recorded take's player page: the demo's summary joined to
    // the video's name
    suspend fun page(id: String): String {
        val root = root()
        val file = store.read(root, id)
        val recording = file.recording
            ?: throw DemoException(409, "This demo has no take yet: record it in Chrome first.")
        // Resolve the video before building the page
        val take = recordings.video(recording)
        val rendered = get(id)
        return VideoPage.html(rendered, VideoPage.videoName(take))
    }

    // The take's recorded video file
    suspend fun video(id: String): Path {
        val root = root()
        val file = store.read(root, id)
        val recording = file.recording
            ?: throw DemoException(404, "This demo has no take yet: record it in Chrome first.")
        return recordings.video(recording)
    }

    // The thumbnail: a frame of the take 0.7s after its first step
    // with text (or 0.7s after the start when no step has text)
    suspend fun thumbnail(id: String): Path {
        val root = root()
        val file = store.read(root, id)
        val recording = file.recording
            ?: throw DemoException(404, "This demo has no take yet: record it in Chrome first.")
        val recorded = recordings.recorded(recording)
        val video = recorded.flow.video
            ?: throw DemoException(404, "This demo has no take yet: record it in Chrome first.")
        // A step counts as having text when its draft is non-null.
        val firstText = recorded.flow.steps.firstOrNull { StepText.draft(it) != null }
        // Offset is in milliseconds from the video's start. For example, a first text step at 5200
        // with the video started at 5000 gives 200 + 700 = 900.
        val offset = (firstText?.let { it.at - video.startedAt } ?: 0L) + 700L
        return recordings.frame(recorded.id, offset)
    }

    // One scene's spoken words as audio, served from the speech cache
    // only: a miss THROWS, nothing is built here
    suspend fun audio(id: String, scene: String): Path {
        val root = root()
        val file = store.read(root, id)
        // If scene ids repeat, the first match is used.
        val spoken = file.scenes.firstOrNull { it.id == scene }?.spoken()
            ?: throw DemoException(404, "This demo has no scene $scene.")
        val locked = file.voice
            ?: throw DemoException(404, "This demo has no voice.")
        // With no speech service this gives the same 404 as a cache miss.
        return speech?.cached(locked, spoken)?.file
            ?: throw DemoException(404, "Scene $scene has not been read aloud yet.")
    }

}
