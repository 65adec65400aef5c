package com.altatix.demo.export

import com.altatix.demo.DemoException
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.security.DigestInputStream
import java.security.MessageDigest
import java.time.Duration
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Fetches the encoder into the data directory, so a machine without one can still turn a recording into a
 * video. The binary comes from a pinned release of the public `ffmpeg-static` builds: a single gzipped file
 * per platform, checked against its published size and digest.
 */
class FfmpegDownload(
    private val home: Path,
    private val base: URI = URI("https://github.com/eugeneware/ffmpeg-static/releases/download/$VERSION/"),
    private val http: HttpClient =
        HttpClient
            .newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(20))
            .build(),
    private val platform: String? = platform(),
    private val builds: Map<String, Build> = BUILDS,
) {
    /** A single published encoder build: where to fetch it, and the bytes and digest it must match. */
    data class Build(
        val asset: String,
        val bytes: Long,
        val sha256: String,
    )

    /** Serialises fetches, so two callers at once do not download twice. */
    private val fetching = Mutex()

    /** The size of this machine's encoder that will be fetched, if one is published for it. */
    val bytes: Long?
        get() = builds[platform]?.bytes

    /** Where an encoder is already present, or that it still must be fetched. */
    fun found(): Path? {
        val path = binary() ?: return null
        // A file that exists but is not executable counts as absent, so it is fetched again.
        return if (Files.isExecutable(path)) path else null
    }

    /**
     * The ffmpeg to use, fetching and verifying it first if needed. Uses a copy already in place when there
     * is one.
     */
    suspend fun ensure(): Path {
        // This fast path skips the lock when an encoder is already in place.
        found()?.let { return it }
        val build =
            builds[platform] ?: throw DemoException(
                503,
                "No FFmpeg is published for this machine (${platform ?: "unknown"}). " + Ffmpeg.INSTALL,
            )
        // builds[platform] succeeded, so platform is not null and binary() cannot return null
        // here.
        val target = binary() ?: error("Required value was null.")

        // found() is checked again under the lock, so a caller that waited while another fetched
        // uses that file instead of downloading again. runInterruptible lets cancelling the
        // coroutine interrupt the blocking download.
        return fetching.withLock { found() ?: runInterruptible(Dispatchers.IO) { fetch(build, target) } }
    }

    /** The encoder for this platform, under the pinned version's directory. */
    private fun binary(): Path? =
        platform?.let { home.resolve(VERSION).resolve(if (it.startsWith("win32")) "ffmpeg.exe" else "ffmpeg") }

    private fun fetch(
        build: Build,
        target: Path,
    ): Path {
        Files.createDirectories(target.parent)
        // Temporary files sit beside the target so the final ATOMIC_MOVE stays on one filesystem.
        val packed = Files.createTempFile(target.parent, ".ffmpeg-", ".gz")
        val unpacked = Files.createTempFile(target.parent, ".ffmpeg-", ".bin")
        try {
            val response =
                try {
                    http.send<InputStream>(
                        HttpRequest.newBuilder(base.resolve(build.asset)).timeout(Duration.ofMinutes(10)).GET().build(),
                        HttpResponse.BodyHandlers.ofInputStream(),
                    )
                } catch (failure: IOException) {
                    // The underlying failure goes only to the log; the user's message leaves it
                    // out.
                    System.err.println("Demo export: fetching the encoder failed: $failure")
                    throw DemoException(
                        503,
                        "FFmpeg could not be fetched: check the connection. " + Ffmpeg.INSTALL,
                    )
                }
            if (response.statusCode() != 200) {
                // The unread body is closed so the connection is released.
                response.body().close()
                throw DemoException(
                    503,
                    "FFmpeg could not be fetched (the download answered ${response.statusCode()}). " + Ffmpeg.INSTALL,
                )
            }
            val digest = MessageDigest.getInstance("SHA-256")
            try {
                // The digest is taken over the gzipped bytes as they stream in, so build.sha256 is
                // the checksum of the .gz asset, not of the unpacked binary.
                DigestInputStream(response.body(), digest).use { Files.copy(it, packed, REPLACE_EXISTING) }
            } catch (failure: IOException) {
                System.err.println("Demo export: fetching the encoder stopped: $failure")
                throw DemoException(
                    503,
                    "FFmpeg's download stopped part way. " + Ffmpeg.INSTALL,
                )
            }
            // This gives two lowercase hex digits per byte, 64 characters for SHA-256, to match
            // the lowercase strings in BUILDS.
            val got = digest.digest().joinToString("") { "%02x".format(it) }
            if (got != build.sha256) {
                throw DemoException(
                    503,
                    "The FFmpeg that was fetched is not the published one (its checksum differs), so it was " +
                        "not kept. " + Ffmpeg.INSTALL,
                )
            }
            // Unpacking happens only once the digest has matched.
            GZIPInputStream(Files.newInputStream(packed)).use { Files.copy(it, unpacked, REPLACE_EXISTING) }
            unpacked.toFile().setExecutable(true)
            // The atomic move means found() never sees a half-written binary. REPLACE_EXISTING
            // overwrites a leftover that was present but not executable.
            return Files.move(unpacked, target, ATOMIC_MOVE, REPLACE_EXISTING)
        } finally {
            // The temporary files are removed on every path. After a successful move, unpacked no
            // longer exists and this is a no-op.
            Files.deleteIfExists(packed)
            Files.deleteIfExists(unpacked)
        }
    }

    companion object {
        /** The pinned `ffmpeg-static` release. */
        const val VERSION = "b6.1.1"

        /**
         * Keys match what platform() returns.
         */
        val BUILDS: Map<String, Build> =
            mapOf(
                "darwin-arm64" to
                    Build(
                        "ffmpeg-darwin-arm64.gz",
                        19_246_198,
                        "8923876afa8db5585022d7860ec7e589af192f441c56793971276d450ed3bbfa",
                    ),
                "darwin-x64" to
                    Build(
                        "ffmpeg-darwin-x64.gz",
                        25_296_431,
                        "929b375c1182d956c51f7ac25e0b2b0411fb01f6f407aa15c9758efeb4242106",
                    ),
                "linux-arm64" to
                    Build(
                        "ffmpeg-linux-arm64.gz",
                        25_568_691,
                        "754a678672298bc68156adff58aa7385a592c2b30b1d0ae8750c45c915c4bac0",
                    ),
                "linux-x64" to
                    Build(
                        "ffmpeg-linux-x64.gz",
                        29_354_986,
                        "bfe8a8fc511530457b528c48d77b5737527b504a3797a9bc4866aeca69c2dffa",
                    ),
                "win32-x64" to
                    Build(
                        "ffmpeg-win32-x64.gz",
                        29_581_307,
                        "8883a3dffbd0a16cf4ef95206ea05283f78908dbfb118f73c83f4951dcc06d77",
                    ),
            )

        /** A `platform-arch` key into [BUILDS], or nothing for a platform the encoder is not built for. */
        fun platform(
            os: String = System.getProperty("os.name").orEmpty(),
            arch: String = System.getProperty("os.arch").orEmpty(),
        ): String? {
            val system =
                when {
                    // "darwin" contains "win", so the mac test must come before the Windows one,
                    // or macOS would map to win32.
                    os.lowercase().let { it.contains("mac") || it.contains("darwin") } -> "darwin"
                    os.lowercase().contains("win") -> "win32"
                    os.lowercase().contains("linux") -> "linux"
                    else -> return null
                }

            val chip =
                when (arch.lowercase()) {
                    "aarch64", "arm64" -> "arm64"
                    "x86_64", "amd64" -> "x64"
                    else -> return null
                }

            // For example, "Mac OS X" with "aarch64" gives "darwin-arm64". A pair with no
            // published build, such as win32-arm64, gives null.
            return "$system-$chip".takeIf { it in BUILDS }
        }
    }
}
