package com.altatix.demo.export

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/** Locates an ffmpeg binary: the WTFCODE_FFMPEG env override, then PATH, then common install dirs. */
object Ffmpeg {
    /** Actionable fix for an export that needs ffmpeg but can't find it. */
    const val INSTALL =
        "Install it from Demo Studio (Install FFmpeg), or on macOS with brew install ffmpeg, or " +
            "set WTFCODE_FFMPEG to its path, then try again."

    /** The user-facing message when an ffmpeg-dependent export can't run. */
    const val MISSING = "Demos need FFmpeg for their video, pictures and MP4, and it is not installed. $INSTALL"

    /**
     * Returns the first executable candidate, or null when none is found.
     */
    fun find(env: Map<String, String> = System.getenv()): Path? {
        // A non-executable override falls through to the regular search.
        env["WTFCODE_FFMPEG"]?.takeIf { it.isNotBlank() }?.let { override ->
            Path.of(override).takeIf { Files.isExecutable(it) }?.let { return it }
        }
        // Windows binaries carry the .exe suffix, so the name depends on the OS.
        val names =
            if (System.getProperty("os.name").lowercase().contains("win")) {
                listOf("ffmpeg.exe")
            } else {
                listOf("ffmpeg")
            }
        // A missing PATH yields no dirs. Blank segments are dropped so they don't resolve against
        // the working directory.
        val fromPath = (env["PATH"] ?: "").split(File.pathSeparator).filter { it.isNotBlank() }
        // Fixed dirs come after PATH so PATH entries win. They catch installs that PATH omits.
        return (fromPath + listOf("/opt/homebrew/bin", "/usr/local/bin", "/usr/bin"))
            .asSequence()
            .flatMap { dir -> names.asSequence().map { Path.of(dir, it) } }
            .firstOrNull { Files.isExecutable(it) }
    }
}
