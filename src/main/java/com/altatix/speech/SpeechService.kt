/*
 * Speech is produced by running espeak-ng as a child process, and every result is cached on disk.
 * say first calls found, which looks for the cached file named by fileOf, and only calls make on a
 * miss. make has espeak-ng write into a temporary file, checks the exit code and the file size,
 * and moves the file into place. The duration is read from the WAV chunks rather than stored
 * anywhere, so a cached file found later gets the same Speech. The voice set is filled lazily from
 * one run of espeak-ng --voices and reused for the life of the service.
 */
package com.altatix.speech

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Reads lines aloud with espeak-ng. Each (voice, text) is spoken once into a WAV file kept in
 * [folder], named from a hash of the two, and found there afterwards.
 */
class SpeechService(private val folder: Path) {
    /** The names espeak-ng takes with -v, lowercased: languages, voice names and voice files. */
    private val voices: Set<String> by lazy {
        // If espeak-ng cannot run, the set ends up empty, and voice then returns null for every
        // name.
        val listed = runCatching { run(listOf(ESPEAK, "--voices"), null).first }.getOrDefault("")
        // drop(1) skips the heading line of the listing.
        listed.lines().drop(1).flatMap { line ->
            val words = line.trim().split(Regex("\\s+"))
            // Lines with fewer than five words carry no file column and add nothing to the set.
            if (words.size < 5) return@flatMap emptyList()
            // Priority, language, age/gender, name, file, then "(other-language priority)" pairs.
            val others = words.drop(5).filter { it.startsWith("(") }.map { it.removePrefix("(") }
            (listOf(words[1], words[3], words[4]) + others).map { it.lowercase() }
        }.toSet()
    }

    /** The voice called [name], or null when espeak-ng does not know it. */
    fun voice(name: String): String? = name.trim().takeIf { it.isNotEmpty() && it.lowercase() in voices }

    /** The kept speech of [text] in [voice], or null when it was never made. Blocks. */
    fun found(voice: String, text: String): Speech? {
        val file = fileOf(voice, text)
        if (!Files.isRegularFile(file)) return null
        return Speech(file, durationMs(file))
    }

    /** [found], off the caller's thread. */
    suspend fun cached(voice: String, text: String): Speech? = runInterruptible(Dispatchers.IO) { found(voice, text) }

    /** The speech of [text] in [voice], made with espeak-ng unless it is kept already. */
    suspend fun say(voice: String, text: String): Speech = runInterruptible(Dispatchers.IO) {
        found(voice, text) ?: make(voice, text)
    }

    private fun make(voice: String, text: String): Speech {
        val file = fileOf(voice, text)
        // The folder has to exist before createTempFile can make the partial file inside it.
        Files.createDirectories(folder)
        // espeak-ng writes into a file of its own, moved into place once whole, so a half-made
        // file is never found.
        val partial = Files.createTempFile(folder, file.fileName.toString(), ".part")
        try {
            val (problem, code) = try {
                // The text goes on stdin, so a line that starts with "-" is not read as an option.
                run(listOf(ESPEAK, "-v", voice, "-w", partial.toString()), text)
            } catch (e: IOException) {
                // Only a failure to start the process lands here; a non-zero exit is handled
                // below.
                throw SpeechException("espeak-ng could not be started: ${e.message}")
            }
            // A file no larger than HEADER bytes holds no sound after the header. The message adds
            // espeak-ng's first non-blank printed line, or ends with a full stop when it printed
            // nothing.
            if (code != 0 || Files.size(partial) <= HEADER) {
                throw SpeechException(
                    "espeak-ng could not read the line aloud in the voice $voice" +
                        (problem.lines().firstOrNull { it.isNotBlank() }?.let { ": ${it.trim()}" } ?: "."),
                )
            }
            // Two callers can both miss the cache and both make the line. REPLACE_EXISTING lets
            // the later move overwrite the earlier one.
            Files.move(partial, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move the partial file no longer exists, so this only removes what
            // a failed run left behind.
            Files.deleteIfExists(partial)
        }
        return Speech(file, durationMs(file))
    }

    private fun fileOf(voice: String, text: String): Path {
        // Voice and text are hashed exactly as given, so "en" and "EN" name different files. The
        // 32-byte digest becomes 64 hex characters.
        val digest = MessageDigest.getInstance("SHA-256").digest("$voice\n$text".toByteArray())
        return folder.resolve(digest.joinToString("") { "%02x".format(it) } + ".wav")
    }

    /** Runs [command] with [input] on stdin; what it printed (stdout and stderr) and its exit code. */
    private fun run(command: List<String>, input: String?): Pair<String, Int> {
        // Merging stderr into stdout leaves one stream to drain, so the process cannot stall on a
        // full pipe that nobody reads.
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        try {
            // Closing stdin tells espeak-ng its input has ended; when input is null it is closed
            // at once.
            process.outputStream.use { out -> input?.let { out.write(it.toByteArray()) } }
            // Output is read to the end before waitFor, so the exit code is only taken after the
            // process has closed its output.
            val printed = process.inputStream.bufferedReader().readText()
            return printed to process.waitFor()
        } finally {
            // This kills the process if the write or the read throws; after a normal exit it does
            // nothing that matters.
            process.destroy()
        }
    }

    private companion object {
        const val ESPEAK = "espeak-ng"
        const val HEADER = 44L

        /** The length of a WAV file: the size of its data chunk over the byte rate of its fmt chunk. */
        fun durationMs(file: Path): Long {
            val bytes = ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN)
            var byteRate = 0L
            // Chunks start after the 12-byte RIFF header, which holds the RIFF id, its size and
            // the WAVE form type.
            var at = 12
            while (at + 8 <= bytes.limit()) {
                val id = String(ByteArray(4) { bytes.get(at + it) }, Charsets.US_ASCII)
                // The masks read chunk sizes and the byte rate as unsigned 32-bit values.
                val size = bytes.getInt(at + 4).toLong() and 0xffffffffL
                if (id == "fmt " && at + 20 <= bytes.limit()) byteRate = bytes.getInt(at + 16).toLong() and 0xffffffffL
                if (id == "data") {
                    // A header written before the sound was complete may claim more than is there.
                    val data = minOf(size, (bytes.limit() - at - 8).toLong())
                    // For example, 88,200 data bytes at a byte rate of 44,100 give 2000 ms. A data
                    // chunk that comes before any fmt chunk gives 0.
                    return if (byteRate == 0L) 0 else data * 1000 / byteRate
                }
                // RIFF pads a chunk with an odd size by one byte, so 8 + size + (size and 1)
                // reaches the next chunk header.
                at += 8 + size.toInt() + (size.toInt() and 1)
            }
            // A file with no data chunk counts as having no length.
            return 0
        }
    }
}
