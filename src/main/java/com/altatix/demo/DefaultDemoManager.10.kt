package com.altatix.demo

import com.altatix.client.Json
import com.altatix.client.request.DemoScript
import com.altatix.client.response.DemoJobResponse
import com.altatix.demo.export.DemoExporter
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class DefaultDemoManager(
    private val home: (Path) -> Path,
    private val workspace: () -> Path?,
    private val exporters: Map<String, DemoExporter>,
    private val state: JobBook,
    private val slot: JobSlot,
) : DemoManager {
    /**
     * A demo opened under the given workspace. A malformed id or a missing recording both read
     * as a missing demo.
     */
    private suspend fun opened(id: String, root: Path): Kept {
        // Only lowercase hex in the 8-4-4-4-12 shape passes, so the id cannot carry a path
        // separator or "..", and anything else reads as a missing demo.
        if (!ID.matches(id)) {
            throw DemoException(404, "There is no demo $id.")
        }
        // A demo held by a running capture or export is refused with 409 rather than read while it
        // changes.
        if (slot.running(id)) {
            throw DemoException(
                409,
                "This demo is being captured or exported. Wait for it, or cancel it.",
            )
        }
        return runInterruptible(Dispatchers.IO) {
            val demos = home(root)
            val dir = RecordingFiles.resolveExisting(demos.normalize()).resolve(id)
            if (!Files.isRegularFile(dir.resolve("recording.json"))) {
                throw DemoException(404, "There is no demo $id.")
            }
            val recording = RecordingFiles.read(dir)
            // A live job is reused only when it belongs to this workspace; otherwise the job is
            // built from the directory on disk by kept.
            val job = state.value[id]?.takeIf { it.workspace == root.toString() } ?: kept(dir, root)
            Kept(id, dir, job, scriptOf(dir), recording)
        }
    }

    /** The HTML report is always offered; other formats of the job only where an exporter is registered. */
    private fun formatsOf(job: DemoJobResponse): List<String> =
        (listOf("html") + job.exports.map { it.format }.filter { exporters.containsKey(it) }).distinct()

    private fun scriptOf(dir: Path): DemoScript? {
        val path = dir.resolve("script.json").takeIf { Files.isRegularFile(it) } ?: return null
        // An unreadable or malformed script reads as no script.
        return runCatching {
            Json.mapper.readValue(Files.readString(path), DemoScript::class.java)
        }.getOrNull()
    }

    internal fun set(id: String, change: (DemoJobResponse) -> DemoJobResponse) {
        // An unknown id leaves every job unchanged.
        state.update { jobs -> jobs.mapValues { (key, job) -> if (key == id) change(job) else job } }
    }

    override suspend fun list(): List<DemoJobResponse> {
        val path = workspace() ?: return emptyList()
        val root = path.toString()
        return jobs.value.filter { it.workspace == root }
    }

    override suspend fun cancel(id: String): DemoJobResponse {
        val job = state.value[id] ?: throw DemoException(404, "There is no demo $id.")
        slot.cancel(id)
        // The state is read again so the result shows the cancel; the earlier snapshot is returned
        // if the entry is gone.
        return state.value[id] ?: job
    }

    override suspend fun file(
        id: String,
        name: String,
    ): Path {
        // A job in the live state is used first; otherwise the kept demos in the library are searched.
        val job =
            state.value[id] ?: library().firstOrNull { it.id == id }
                ?: throw DemoException(404, "There is no demo $id.")
        // Only names listed among the job's exports are resolved under the export directory.
        if (job.exports.none { it.name == name }) {
            throw DemoException(404, "Demo $id has no file $name.")
        }
        val root = Path.of(job.workspace)
        return runInterruptible(Dispatchers.IO) {
            val demos = home(root)
            RecordingFiles.resolveExisting(demos.normalize()).resolve(id).resolve("export").resolve(name)
        }
    }

    override suspend fun library(): List<DemoJobResponse> {
        val root = workspace() ?: return emptyList()
        val live = state.value.filterValues { it.workspace == root.toString() }
        val kept = runInterruptible(Dispatchers.IO) {
            val demos = RecordingFiles.resolveExisting(home(root).normalize())
            if (!Files.isDirectory(demos)) {
                return@runInterruptible emptyList<DemoJobResponse>()
            }
            Files.list(demos).use { dirs -> dirs.filter { Files.isRegularFile(it.resolve("recording.json")) }.toList() }
                .filter { it.fileName.toString() !in live }
                .mapNotNull { dir -> runCatching { kept(dir, root) }.getOrNull() }
        }
        // Newest first, by createdAt.
        return (live.values + kept).sortedByDescending { it.createdAt }
    }

    companion object {
        private val ID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    }
}
