package com.altatix.demo

import com.altatix.client.request.DemoScript
import com.altatix.client.response.DemoJobResponse
import com.altatix.client.response.DemoRecording
import java.nio.file.Path
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal class DefaultDemoManager(
    private val recorder: Recorder,
    private val player: Player,
    private val exporter: Exporter,
    private val capturer: Capturer,
    private val rewriter: Rewriter,
    private val store: Path?,
    private val root: CompletableJob,
    private val storeContext: CoroutineDispatcher,
) : DemoManager {
    /**
     * Cancelling root cancels every coroutine started in this scope.
     */
    private val scope = CoroutineScope(root + Dispatchers.Default)
    private var queue: Job? = null
    private val jobState = JobBook()

    private data class Kept(val id: String, val dir: Path, val job: DemoJobResponse, val script: DemoScript?, val recording: DemoRecording)

    // Saves the recording into the directory, then attaches it to the job.
    private suspend fun captureRunKeep(directory: Path, id: String, recording: DemoRecording) {
        // If saving throws, the job never gets the recording.
        RecordingFiles.save(directory, recording)
        set(id) { it.copy(recording = recording) }
    }

    private fun set(
        id: String,
        change: (DemoJobResponse) -> DemoJobResponse,
    ) = jobState.update { jobs ->
        val job = jobs[id] ?: return@update jobs
        jobs + (id to change(job))
    }

    private class JobBook internal constructor() {
        val flow = MutableStateFlow<List<DemoJobResponse>>(emptyList())

        /**
         * Jobs sharing an id collapse to the last one in the list.
         */
        val value: Map<String, DemoJobResponse>
            get() = flow.value.associateBy(DemoJobResponse::id)

        /**
         * The change can rerun when updates race, so keep it free of side effects. Results are
         * kept newest first by createdAt.
         */
        fun update(change: (Map<String, DemoJobResponse>) -> Map<String, DemoJobResponse>) {
            flow.update { list ->
                change(list.associateBy(DemoJobResponse::id)).values.sortedByDescending(DemoJobResponse::createdAt)
            }
        }
    }

    companion object
}
