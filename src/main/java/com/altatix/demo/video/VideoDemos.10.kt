package com.altatix.demo.video

import com.altatix.client.response.DemoCandidate
import com.altatix.client.response.VideoDemoResponse
import com.altatix.notification.Notifier
import com.altatix.notification.Running
import com.altatix.notification.Work
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class VideoDemos(
    private val workspace: () -> Path?,
    private val scope: CoroutineScope,
    stores: DemoStoreFactory,
    logs: DemoLogStoreFactory,
    private val notifier: Notifier,
    script: DemoScriptWriter,
    fit: DemoTakeFitter,
    capture: DemoMediaCapture,
    friends: DemoNarrator,
    only: DemoNarrator?,
    endpoint: DemoCode,
    highlights: DemoPractice,
) : AutoCloseable {
    companion object {
        private const val EMPTY_SCRIPT_HASH = "-"

        internal fun assemble(
            roots: VideoHomes,
            notifier: Notifier,
            scope: CoroutineScope,
        ): VideoDemos {
            val stores = RootedStoreFactory(roots)
            val code = FileDemoCode(scope, FileDemoProbe())
            return VideoDemos(
                roots::selected,
                scope,
                stores,
                RootedLogFactory(roots),
                notifier,
                NarratedScriptWriter(LlmDemoAdvisor(roots)),
                NarratedTakeFitter(),
                FileMediaCapture(),
                NarratedTakeCaption(),
                NarratedStoryCaption(),
                code,
                code,
            )
        }
    }

    private val code = endpoint
    private val store = stores()
    private val state = MutableStateFlow<List<VideoDemoResponse>>(emptyList())
    private val work = ConcurrentHashMap<String, WorkState>()
    val demos: StateFlow<List<VideoDemoResponse>> = state

    private fun launch(
        id: String,
        root: Path,
        told: Work,
        kind: String,
        body: suspend (Running) -> Unit,
    ) {
        scope.launch {
            val running = notifier.begin(told)
            try {
                body(running)
                work.remove(id)
            } catch (cancelled: CancellationException) {
                work.remove(id)
                running.cancelled()
                // Rethrowing lets the scope see the cancellation instead of treating the job as
                // completed.
                throw cancelled
            } catch (failure: Exception) {
                // A null or blank message falls back to text chosen by kind; any kind other than
                // writing or fitting gets the MP4 text.
                val problem =
                    failure.message?.takeIf { !it.isBlank() }
                        ?: when (kind) {
                            "writing" -> "The script could not be written."
                            "fitting" -> "The take could not be fitted to the script."
                            else -> "The MP4 could not be made."
                        }
                // Unlike success or cancellation, a failure leaves its entry in place, marked not
                // editable, so the message outlives the job.
                work[id] = WorkState(kind, false, failure = problem)
                running.failed(problem)
            } finally {
                // Only refresh the list while the same workspace is still selected.
                if (workspace() == root) runCatching { refresh(root) }
            }
        }
    }

    private suspend fun endpoints(): List<DemoCandidate> =
        try {
            code.endpoints()
        } catch (cancelled: CancellationException) {
            // Cancellation still propagates; any other failure yields no endpoints.
            throw cancelled
        } catch (e: Exception) {
            emptyList()
        }

    internal suspend fun refresh(root: Path): List<VideoDemoResponse> =
        looking { busy ->
            val all =
                store.all(root)
                    .mapNotNull {
                        // One unreadable entry is dropped instead of failing the whole list.
                        runCatching { response(root, it, busy) }.getOrNull()
                    }
                    .sortedByDescending { it.created }
            // The workspace may change during the scan, so a stale result is returned but not
            // published.
            if (workspace() == root) state.value = all
            all
        }

    private data class Busy(
        val active: Boolean,
        val scriptHash: String?,
    )
}

private data class WorkState(
    val kind: String,
    val editable: Boolean,
    val progress: Int? = null,
    val failure: String? = null,
)
