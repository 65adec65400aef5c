package com.altatix.demo.export

import com.altatix.client.response.FfmpegStatusResponse
import com.altatix.demo.DemoException
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Finds ffmpeg, either on the machine or as installed by [download], installs it on request, and reports its status so the UI can explain what is going on.
 *
 * The slow work runs interruptibly so cancelling a dropped request actually stops it.
 */
class FfmpegSource(
    private val download: FfmpegDownload,
    private val notifier: Notifier = Notifier.NONE,
) {
    /** The ffmpeg binary on this machine or the one already installed by [download], or null when neither is there. */
    suspend fun get(): Path? = runInterruptible(Dispatchers.IO) {
        Ffmpeg.find() ?: download.found()
    }

    /** ffmpeg's present state, which is what the UI renders: found on the machine, installed, or missing, with the download progress and the build. */
    suspend fun status(): FfmpegStatusResponse = runInterruptible(Dispatchers.IO) {
        when {
            // Checked in the same order as get(), so a machine binary wins and is reported even
            // when an installed copy also exists.
            Ffmpeg.find() != null ->
                FfmpegStatusResponse(available = true, via = "machine")
            download.found() != null ->
                FfmpegStatusResponse(available = true, via = "installed", build = FfmpegDownload.VERSION)
            else ->
                FfmpegStatusResponse(
                    available = false,
                    installing = download.bytes != null,
                    bytes = download.bytes,
                    build = FfmpegDownload.VERSION,
                )
        }
    }

    /** Downloads and installs ffmpeg unless it is already there, reporting through the [notifier], and returns the resulting [status]. */
    suspend fun install(): FfmpegStatusResponse {
        // Already present: no notifier entry is opened, and only the current status is returned.
        if (get() != null) {
            return status()
        }
        val told = notifier.begin(Work("ffmpeg", "Installing FFmpeg for demos"))
        try {
            download.ensure()
            told.done("Installed: demos can make video and pictures.")
        } catch (e: CancellationException) {
            // Cancellation is reported as cancelled, not failed, and rethrown so the coroutine
            // still stops.
            told.cancelled()
            throw e
        } catch (e: DemoException) {
            // When the exception has no message, the failure falls back to the install
            // instructions.
            val why = e.message ?: Ffmpeg.MISSING
            told.failed(why)
            // Rethrown after the notifier is told, so the caller sees the failure too.
            throw e
        }
        return status()
    }
}
