package com.altatix.demo.discover

import com.altatix.client.Json
import com.altatix.client.response.DemoCandidatesResponse
import com.altatix.client.response.DemoSuggestionsResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The suggested options, stored under [home] and keyed so they stay valid only for the exact
 * candidate set they were derived from.
 */
class DemoSuggestions(private val home: (Path) -> Path) {
    /**
     * Suggestions kept for this exact candidate set, or null when there are none for it: no file, an
     * unreadable file, a key that doesn't match the candidates, or an empty option list.
     */
    suspend fun kept(
        root: Path,
        candidates: DemoCandidatesResponse,
    ): DemoSuggestionsResponse? =
        runInterruptible(Dispatchers.IO) {
            val file = file(root)
            if (!Files.isRegularFile(file)) {
                return@runInterruptible null
            }
            // A file that can't be read or parsed counts as having no suggestions instead of
            // raising an error.
            val kept = runCatching { Json.mapper.readValue(Files.readString(file), Kept::class.java) }.getOrNull()
                ?: return@runInterruptible null
            // A different key means the candidate set has changed since these options were saved,
            // so they no longer apply.
            if (kept.key != key(candidates) || kept.options.isEmpty()) {
                return@runInterruptible null
            }
            return@runInterruptible DemoSuggestionsResponse(kept.options, kept.note, kept.at)
        }

    /**
     * Saves the options keyed to this candidate set, replacing any earlier file, and returns the
     * saved file's path.
     */
    suspend fun keep(
        root: Path,
        candidates: DemoCandidatesResponse,
        options: List<Map<String, Any?>>,
        note: String?,
    ): Path =
        runInterruptible(Dispatchers.IO) {
            val file = file(root)
            Files.createDirectories(file.parent)
            // The temp file sits in the target's own directory so the atomic move stays on one
            // file system, and a reader never sees a half-written suggestions file.
            val tmp = Files.createTempFile(file.parent, "suggestions-", ".json")
            try {
                Files.writeString(tmp, Json.write(Kept(key(candidates), options, note, System.currentTimeMillis())))
                return@runInterruptible Files.move(
                    tmp,
                    file,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } finally {
                // After a successful move the temp file is gone and this does nothing; on a failed
                // write or move it removes the leftover.
                Files.deleteIfExists(tmp)
            }
        }

    /**
     * A fingerprint of the candidate set: the SHA-256 hex of each candidate's surface, method, path and
     * file, plus the origins, each group sorted.
     */
    fun key(candidates: DemoCandidatesResponse): String {
        // Sorting makes the key independent of candidate and origin order. A missing method hashes
        // as an empty string.
        val lines =
            candidates.candidates.map { "${it.surface} ${it.method ?: ""} ${it.path} ${it.file}" }.sorted() +
                candidates.origins.map { "origin ${it.url}" }.sorted()
        return MessageDigest.getInstance("SHA-256").digest(lines.joinToString("\n").toByteArray()).joinToString("") {
            "%02x".format(it)
        }
    }

    private fun file(root: Path): Path = home(root).resolve(FILE)

    private data class Kept(
        val key: String,
        val options: List<Map<String, Any?>>,
        val note: String?,
        val at: Long,
    )

    private companion object {
        const val FILE = "suggestions.json"
    }
}
