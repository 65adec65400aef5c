/*
 * Tests how FFmpeg is found or installed. FfmpegSource prefers the machine's binary,
 * FfmpegDownload fetches a gzipped build from a base URL, checks its SHA-256 and installs it under
 * home, and Ffmpeg.find picks a binary from an environment map. Downloads come from a LocalSite on
 * loopback, so no outside network is needed.
 */
package com.altatix.demo.export

import com.altatix.LocalSite
import com.altatix.client.response.FfmpegStatusResponse
import com.altatix.demo.DemoException
import com.altatix.notification.Notifier
import java.io.ByteArrayOutputStream
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FfmpegSourceTest {
    /**
     * A small shell script that prints a line starting "ffmpeg version"; gzipped below, it is the
     * archive that gets served.
     */
    private val script = "#!/bin/sh\necho ffmpeg version test\n".toByteArray()
    private val archive = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(script) } }.toByteArray()
    /**
     * Lowercase hex with two characters per byte, so the 32 digest bytes give 64 characters.
     */
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(archive).joinToString("") { "%02x".format(it) }
    /**
     * The test class fails on a machine for which FfmpegDownload.platform() gives null.
     */
    private val platform = assertNotNull(FfmpegDownload.platform())

    /**
     * builds holds only this machine's platform, so passing any other platform finds no build.
     */
    private fun download(home: Path, base: String, sha: String = sha256, platform: String? = this.platform) =
        FfmpegDownload(home, URI(base), platform = platform, builds = mapOf(this.platform to FfmpegDownload.Build("ffmpeg-test.gz", archive.size.toLong(), sha)))

    /**
     * Answers only /release/ffmpeg-test.gz.
     */
    private fun served() = LocalSite(mapOf("/release/ffmpeg-test.gz" to { _ -> LocalSite.Answer(archive, "application/gzip") }))

    @Test
    fun `FfmpegSource reports the machine's FFmpeg and installs nothing over it`(@TempDir home: Path) = runBlocking {
        // Counts the notifier's begin calls; zero shows that no install work was started.
        var told = 0
        val source = FfmpegSource(FfmpegDownload(home), Notifier { told++; Notifier.NONE.begin(it) })
        assertEquals(FfmpegStatusResponse(available = true, via = "machine"), source.status())
        val ffmpeg = assertNotNull(source.get())
        val version = ProcessBuilder(ffmpeg.toString(), "-version").start().inputStream.bufferedReader().readText()
        assertTrue(version.startsWith("ffmpeg version"), version)
        assertEquals(FfmpegStatusResponse(available = true, via = "machine"), source.install())
        assertEquals(0, told)
        // Nothing was written under home.
        assertNull(FfmpegDownload(home).found())
    }

    @Test
    fun `FfmpegDownload installs an archive served on loopback and refuses one whose digest differs`(@TempDir home: Path) = runBlocking {
        served().use { site ->
            val wrong = download(home, "${site.origin}/release/", sha = "0".repeat(64))
            assertEquals(503, assertFailsWith<DemoException> { wrong.ensure() }.status)
            assertNull(wrong.found())

            val download = download(home, "${site.origin}/release/")
            val installed = download.ensure()
            assertEquals(installed, download.found())
            // The installed file is the unpacked script and is executable, and bytes reports the
            // compressed archive's size.
            assertContentEquals(script, Files.readAllBytes(installed))
            assertTrue(Files.isExecutable(installed))
            assertEquals(archive.size.toLong(), download.bytes)
        }
    }

    @Test
    fun `a missing asset or a machine with no build is refused and nothing is installed`(@TempDir home: Path) = runBlocking {
        served().use { site ->
            val missing = download(home, "${site.origin}/elsewhere/")
            assertTrue("answered 404" in assertFailsWith<DemoException> { missing.ensure() }.message)
            assertNull(missing.found())
            val unbuilt = download(home, "${site.origin}/release/", platform = "plan9-mips")
            assertEquals(503, assertFailsWith<DemoException> { unbuilt.ensure() }.status)
            assertNull(unbuilt.found())
        }
    }

    @Test
    fun `WTFCODE_FFMPEG wins when it is executable, else the PATH is searched`(@TempDir dir: Path) {
        val own = Files.write(dir.resolve("my-ffmpeg"), script).also { it.toFile().setExecutable(true) }
        val path = mapOf("PATH" to "/usr/bin")
        // The executable file named by WTFCODE_FFMPEG wins; once it is no longer executable,
        // ffmpeg in the PATH folder is chosen instead.
        assertEquals(own, Ffmpeg.find(path + ("WTFCODE_FFMPEG" to own.toString())))
        own.toFile().setExecutable(false)
        assertEquals(Path.of("/usr/bin/ffmpeg"), Ffmpeg.find(path + ("WTFCODE_FFMPEG" to own.toString())))
    }
}
