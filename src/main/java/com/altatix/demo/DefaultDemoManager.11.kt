package com.altatix.demo

import com.altatix.client.request.DemoNeed
import com.altatix.client.request.DemoScript
import com.altatix.client.response.DemoAppStatus
import com.altatix.client.response.DemoCaptureStatus
import com.altatix.client.response.DemoCheckpoint
import com.altatix.client.response.DemoExportResponse
import com.altatix.client.response.DemoJobResponse
import com.altatix.client.response.DemoNeedStatus
import com.altatix.client.response.DemoRecording
import com.altatix.demo.needs.NeedStarter
import com.altatix.demo.needs.Readiness
import com.altatix.demo.script.ScriptCheck
import com.altatix.demo.surface.web.AppLauncher
import com.altatix.demo.surface.web.AppNotStarted
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

class DefaultDemoManager(
    private val home: (Path) -> Path,
    /** The open folder; null when nothing is open yet. */
    private val workspace: () -> Path?,
    private val starter: NeedStarter,
    private val launcher: AppLauncher,
    private val scope: CoroutineScope,
    /** Rejects a malformed need or script. */
    private val scripts: ScriptCheck,
    private val state: JobBook,
    private val slot: JobSlot,
) : DemoManager {

    /**
     * The job recorded in [dir], read out of what it kept on disk.
     *
     * An export whose file name isn't in [FORMATS] is left out, not failed.
     */
    private fun kept(dir: Path, root: Path): DemoJobResponse {
        val id = dir.fileName.toString()
        val recording = RecordingFiles.read(dir)
        val bundles = dir.resolve("export")
        val exports = when {
            // The export URLs differ only by file name, so sorting by URL lists exports by file
            // name.
            Files.isDirectory(bundles) -> Files.list(bundles).use { files ->
                files.filter { Files.isRegularFile(it) }.toList()
                    .mapNotNull { file ->
                        val format = FORMATS[file.fileName.toString()] ?: return@mapNotNull null

                        DemoExportResponse(
                            format = format,
                            relativePath = file.fileName.toString(),
                            sizeBytes = Files.size(file),
                            url = "/api/demo/jobs/$id/files/${file.fileName}",
                        )
                    }
                    .sortedBy { it.url }
            }
            else -> emptyList()
        }
        // A capture only counts as succeeded once it has at least one recognised export; a
        // succeeded run whose export folder is missing or holds no known file reports "failed".
        val finished = recording.status == DemoCaptureStatus.SUCCEEDED && exports.isNotEmpty()

        return DemoJobResponse(
            id = id,
            title = recording.title,
            surface = recording.surface,
            workspaceRoot = root.toString(),
            status = when {
                // Checked before the cancelled case, so a finished job never reads as cancelled.
                finished -> "succeeded"
                recording.status == DemoCaptureStatus.CANCELLED -> "cancelled"
                else -> "failed"
            },
            phase = if (finished) "Ready" else "Not finished",
            createdAt = recording.startedAt,
            summary = recording.problem,
            recording = recording,
            exports = exports,
            script = scriptOf(dir),
        )
    }

    /**
     * Needs are probed concurrently; results come back in the order of the input list, and one
     * failing probe cancels the rest.
     */
    override suspend fun needs(needs: List<DemoNeed>): List<DemoNeedStatus> = coroutineScope {
        needs.map { need ->
            async {
                DemoNeedStatus(
                    need.name,
                    if (Readiness.check(need.ready)) "ready" else "not-running",
                )
            }
        }.awaitAll()
    }

    override suspend fun startNeed(need: DemoNeed): DemoNeedStatus {
        // A malformed need fails with 400 before the missing-folder 409.
        scripts.needProblem(need)?.let { throw DemoException(400, it) }

        val root = workspace() ?: throw DemoException(409, "Open a folder first.")

        // Already up: nothing to start.
        if (Readiness.check(need.ready)) return DemoNeedStatus(need.name, "ready")

        val run = starter.start(need, root) { Readiness.check(need.ready) }

        return DemoNeedStatus(
            need.name,
            if (run.ready) "ready" else "failed",
            run.runId,
            run.problem,
        )
    }

    override suspend fun app(origin: String): DemoAppStatus {
        requireApp(origin)
        return when {
            Readiness.check(origin) -> DemoAppStatus(origin, "ready", url = origin)
            else -> DemoAppStatus(origin, "down")
        }
    }

    override suspend fun startApp(origin: String, runner: String?): DemoAppStatus {
        // A bad address fails the same whether the app is up or not.
        requireApp(origin)

        val root = workspace() ?: throw DemoException(409, "Open a folder first.")

        // Already up. Never start a second copy beside a server that answers.
        if (Readiness.check(origin)) return DemoAppStatus(origin, "ready", url = origin)

        // The launcher either throws AppNotStarted or returns null when it found nothing to start;
        // both become a "failed" status rather than an error.
        val app = try {
            if (runner.isNullOrBlank()) {
                launcher.start(origin, root) { }
            } else {
                launcher.startWith(runner, origin, root) { }
            }
        } catch (e: AppNotStarted) {
            return DemoAppStatus(origin, "failed", problem = e.message)
        } ?: return DemoAppStatus(
            origin,
            "failed",
            problem = "Nothing answers at $origin, and nothing here could be started for it. " +
                "Start the app from the Run panel, or change the address.",
        )

        // The started app's own URL is reported, which may differ from the requested origin.
        return DemoAppStatus(origin, "ready", url = app.url)
    }

    private fun requireApp(origin: String) {
        // The http prefix is only checked when Readiness finds no other problem.
        val problem = Readiness.problem(origin)
            ?: if (!origin.startsWith("http")) "\"$origin\" must start with http:// or https://." else null
        problem?.let { throw DemoException(400, it) }
    }

    override suspend fun delete(id: String) {
        // Only a lowercase UUID form gets past here, so the id can never hold a separator or "..",
        // and is always a single folder name under the demo home. A malformed id gets the same 404
        // as a missing one.
        if (!ID.matches(id)) throw DemoException(404, "There is no demo $id.")
        // A folder still being recorded is never deleted, whatever the workspace state.
        if (slot.running(id)) throw DemoException(409, "This demo is still being recorded. Cancel it first.")

        val root = workspace() ?: throw DemoException(409, "Open a folder first.")

        // The file walk blocks, so it runs on the IO pool; cancelling the caller interrupts it.
        runInterruptible(Dispatchers.IO) {
            val dir = RecordingFiles.resolveExisting(home(root).normalize()).resolve(id)
            if (!Files.isDirectory(dir)) throw DemoException(404, "There is no demo $id.")

            // Deepest paths first, so each folder is empty by the time it is deleted.
            Files.walk(dir).use { paths ->
                paths.sorted(Comparator.reverseOrder()).forEach(Files::delete)
            }
        }

        // The book entry is dropped only after every file is gone; if any delete throws, the entry
        // stays.
        state.update { it - id }
    }

    override fun close() {
        scope.cancel()
    }

    companion object {
        private val ID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

        /** Formats a demo can produce, by the name of the file that carries them. */
        internal val FORMATS: LinkedHashMap<String, String> = linkedMapOf()

        /**
         * Fields not listed keep their values from before; checkpoints are copied into a new list.
         */
        private fun captureRunRecording(
            before: DemoRecording,
            script: DemoScript,
            origin: String,
            checkpoints: List<DemoCheckpoint>,
            status: DemoCaptureStatus,
            problem: String,
        ) = before.copy(
            title = script.title,
            origin = origin,
            endedAt = System.currentTimeMillis(),
            status = status,
            checkpoints = checkpoints.toList(),
            problem = problem,
        )

        /**
         * Milliseconds since clock, e.g. a clock of 1000000000 ns read at 3500000000 ns gives
         * 2500.
         */
        private fun captureRunElapsed(clock: Long): Long = (System.nanoTime() - clock) / 1000000
    }
}
