/*
 * Writes a recording manifest into a capture directory through a temporary file and an atomic
 * move, then reads it back. Other helpers sum disk use against a byte limit and describe a file as
 * an asset with its relative path, size and SHA-256 hex digest. newDirectory resolves the home
 * through its deepest existing ancestor, rejects it when it lies under the workspace's real path,
 * and then creates the per-id directory.
 */
package com.altatix.demo

import com.altatix.client.Json
import com.altatix.client.response.DemoAsset
import com.altatix.client.response.DemoRecording
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Persists recordings and turns opaque files into hashed assets. */
object RecordingFiles {
    const val MANIFEST = "recording.json"

    suspend fun save(directory: Path, recording: DemoRecording): Path = withContext(Dispatchers.IO) {
        // The draft is created in the target directory, so the atomic move to the manifest never
        // crosses file stores.
        val draft = Files.createTempFile(directory, "recording-", ".json")
        try {
            Files.writeString(draft, Json.write(recording))
            Files.move(draft, directory.resolve(MANIFEST), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the draft is already gone, so this only removes it when
            // writing or moving failed.
            Files.deleteIfExists(draft)
        }
    }

    fun read(directory: Path): DemoRecording =
        Json.mapper.readValue(Files.readString(directory.resolve(MANIFEST)), DemoRecording::class.java)

    fun requireWithinBudget(directory: Path, limit: Long) {
        // Regular files are summed at every depth, while directories and other entries add
        // nothing.
        val size = Files.walk(directory).use { files -> files.filter(Files::isRegularFile).mapToLong(Files::size).sum() }
        check(size <= limit) { "Capture exceeded its $limit byte disk budget." }
    }

    fun asset(directory: Path, file: Path): DemoAsset {
        check(Files.size(file) > 0) { "An empty asset cannot complete a recording." }
        val digest = MessageDigest.getInstance("SHA-256").also { hash ->
            Files.newInputStream(file).use { input ->
                val buffer = ByteArray(65_536)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    hash.update(buffer, 0, read)
                }
            }
        }.digest()
        // Joining the path elements with "/" gives the same relative form on every platform, for
        // example a/b.png.
        val relative = directory.relativize(file).joinToString("/")
        // Each byte becomes two lowercase hex digits, so the digest is 64 characters long.
        return DemoAsset(relative, Files.size(file), digest.joinToString("") { "%02x".format(it) })
    }

    /** Resolves the path through its deepest existing ancestor. */
    fun resolveExisting(path: Path): Path =
        if (Files.exists(path)) path.toRealPath()
        else requireNotNull(path.parent).let(::resolveExisting).resolve(path.fileName)

    fun newDirectory(home: Path, workspace: Path, id: String): Path {
        val requested = home.normalize()
        val resolvedHome = resolveExisting(requested)
        require(!resolvedHome.startsWith(workspace.toRealPath())) {
            "Demo assets must be outside the open workspace."
        }
        return Files.createDirectories(resolvedHome.resolve(id))
    }
}
