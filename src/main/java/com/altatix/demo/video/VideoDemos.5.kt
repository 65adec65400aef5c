package com.altatix.demo.video

import com.altatix.client.response.VideoDemoResponse
import com.altatix.demo.DemoException
import com.altatix.demo.chrome.ChromeFlows
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.koin.core.annotation.Single

/**
 * Koin builds this at startup, not on first use.
 */
@Single(createdAtStart = true)
class VideoDemos(
    private val narration: Narrator,
    private val recordings: ChromeFlows,
    private val properties: DemoProperties,
    /** The on-disk state of the demos. */
    internal val store: DemoStore,
) : AutoCloseable {

    /** Produce the demo's offline-playable page zip in the demo's export folder. */
    suspend fun download(id: String): Path {
        val root = root()
        // The demo must already have a recording, or the request fails with 409 before any video
        // or narration lookup runs.
        val file = store.read(root, id)
        val recording =
            file.recording
                ?: throw DemoException(409, "This demo has no take yet: record it in Chrome first.")
        val video = recordings.video(recording)
        val demo: VideoDemoResponse = get(id)
        // Only each reading's audio file goes into the zip, under the keys readings returns.
        val narrated = readings(file).mapValues { (_, speech) -> speech.file }
        // Writing the page zip is blocking disk work, so it runs off the coroutine pool.
        return runInterruptible(Dispatchers.IO) {
            VideoPage.zip(demo, video, store.exports(root, id).resolve("page.zip"), narrated)
        }
    }
}
