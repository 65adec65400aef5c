package com.altatix.demo.video

import com.altatix.client.Json
import com.altatix.client.response.DemoExportResponse
import com.altatix.demo.DemoException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Comparator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Each narrated demo lives in its own folder:
 *  - `<home>/narrated/<id>/demo.json`     — its saved plan + captured flow
 *  - `<home>/narrated/<id>/export/`       — the result files, one leaf directory, no walking. */
class DemoStore(private val home: (Path) -> Path) {

    /** Whoever saves alters a plan it read beforehand: two writers on the one file would lose one of the
     *  two edits. */
    private val changing = Mutex()

    /** Read a plan back with its flow and narration intact; a 404 [DemoException] when no such demo exists. */
    suspend fun read(root: Path, id: String): DemoFile {
        // The id becomes a path segment, so only the lowercase hex pattern gets through and
        // anything else reads as a missing demo.
        if (!ID.matches(id)) throw DemoException(404, "There is no demo $id.")
        return runInterruptible(Dispatchers.IO) {
            load(root, id)
        }
    }

    /** Every planned demo, in any order; folders whose plan can't be read are skipped. */
    suspend fun all(root: Path): List<DemoFile> {
        return runInterruptible(Dispatchers.IO) {
            val dir = folder(root)
            // A missing folder is no demos yet, not an error.
            if (!Files.isDirectory(dir)) return@runInterruptible emptyList()
            Files.list(dir).use { entries ->
                entries.toList()
            }.mapNotNull { runCatching { Json.mapper.readValue(it.resolve(FILE).toFile(), DemoFile::class.java) }.getOrNull() }
        }
    }

    /** Plan a demo, no flow yet. */
    suspend fun create(root: Path, file: DemoFile): DemoFile {
        changing.withLock {
            runInterruptible(Dispatchers.IO) {
                val dir = Files.createDirectories(folder(root).resolve(file.id))
                save(dir, file)
            }
        }
        return file
    }

    /** Change a plan in place: read it, alter it, write it back, as one step. When [stale], the exports made
     *  from the old plan are deleted. */
    suspend fun update(root: Path, id: String, stale: Boolean = false, change: (DemoFile) -> DemoFile): DemoFile {
        changing.withLock {
            if (!ID.matches(id)) throw DemoException(404, "There is no demo $id.")
            return runInterruptible(Dispatchers.IO) {
                // The change runs while the lock is held, so it must not call a locking method of
                // this store or it will wait forever.
                val changed = change(load(root, id))
                val dir = folder(root).resolve(id)
                save(dir, changed)
                // Stale exports go only after the new plan is saved; a failed save keeps them.
                if (stale) EXPORTS.forEach { Files.deleteIfExists(dir.resolve(EXPORT).resolve(it)) }
                changed
            }
        }
    }

    /** Delete a demo: its plan and the result files, to the last file, exports and all. */
    suspend fun delete(root: Path, id: String) {
        changing.withLock {
            // This checks the id and existence before anything is deleted; it takes no lock, which
            // matters because Mutex is not reentrant.
            read(root, id)
            runInterruptible(Dispatchers.IO) {
                // Reverse order puts children before their folder, so every directory is empty
                // when its turn comes.
                Files.walk(folder(root).resolve(id)).use { all ->
                    all.sorted(Comparator.reverseOrder()).forEach { Files.delete(it) }
                }
            }
        }
    }

    /** The demo's result folder, created on first ask. */
    fun exports(root: Path, id: String): Path = Files.createDirectories(folder(root).resolve(id).resolve(EXPORT))

    /** Every result file made so far, by name, not by walking. */
    fun made(root: Path, id: String, api: String): List<DemoExportResponse> {
        val dir = folder(root).resolve(id).resolve(EXPORT)
        return EXPORTS.mapNotNull { name ->
            dir.resolve(name).takeIf { Files.isRegularFile(it) }?.let {
                // The type is the extension, e.g. "demo.srt" gives "srt".
                DemoExportResponse(name.substringAfterLast('.'), name, Files.size(it), "$api/$id/files/$name")
            }
        }
    }

    /** The one result file by name, or null: only these names exist, so nothing outside the folder can be asked for. */
    fun file(root: Path, id: String, name: String): Path? =
        folder(root).resolve(id).resolve(EXPORT).resolve(name).takeIf { name in EXPORTS && Files.isRegularFile(it) }

    private fun load(root: Path, id: String): DemoFile {
        val file = folder(root).resolve(id).resolve(FILE)
        if (!Files.isRegularFile(file)) throw DemoException(404, "There is no demo $id.")
        return Json.mapper.readValue(file.toFile(), DemoFile::class.java)
    }

    /** Writes to a temporary file first, then moves it over the plan so readers never see half a file. */
    private fun save(dir: Path, file: DemoFile) {
        // The draft sits in the plan's own folder so the atomic move never crosses file systems.
        val draft = Files.createTempFile(dir, "demo-", ".json")
        try {
            Json.mapper.writeValue(draft.toFile(), file)
            val path = dir.resolve(FILE)
            Files.move(draft, path, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the draft is gone, so this only removes it when writing or
            // moving failed.
            Files.deleteIfExists(draft)
        }
    }

    private fun folder(root: Path): Path = home(root).resolve(DEMOS)

    companion object {
        private const val DEMOS = "narrated"
        private const val FILE = "demo.json"
        private const val EXPORT = "export"

        const val SCENES = "scenes"
        const val PAGE_ZIP = "page.zip"

        val EXPORTS = listOf("demo.mp4", "demo.srt")

        // Uppercase hex is rejected.
        val ID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    }
}
