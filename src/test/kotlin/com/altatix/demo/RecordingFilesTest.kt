/*
 * Checks RecordingFiles in a temporary folder. A DemoRecording with escaped text, fractional
 * numbers, a nullable problem and checkpoints must survive a save and read, and a second save must
 * replace the first and leave only the manifest file behind. newDirectory must make a demo folder
 * under the given home, returned as a real path. It must refuse a home inside the workspace,
 * whether reached directly or through a symbolic link.
 */
package com.altatix.demo

import com.altatix.client.response.DemoAsset
import com.altatix.client.response.DemoBox
import com.altatix.client.response.DemoCaptureStatus
import com.altatix.client.response.DemoCheckpoint
import com.altatix.client.response.DemoFrame
import com.altatix.client.response.DemoRecording
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RecordingFilesTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a recording saved and read back holds the same values, and a later save replaces it`() = runBlocking {
        // The title holds curly quotes, an ampersand and angle brackets, and the frame mixes zero
        // with fractional doubles, so the equality after read shows that text needing escaping and
        // non-integral numbers come back unchanged.
        val recording = DemoRecording(
            id = "0f8fad5b-d9cb-469f-a165-70867728950e",
            title = "Orders “today” & <more>",
            workspace = "/work/app",
            origin = "http://localhost:5173",
            startedAt = 1_700_000_000_123,
            endedAt = 1_700_000_004_567,
            status = DemoCaptureStatus.CANCELLED,
            checkpoints = listOf(
                DemoCheckpoint(
                    "orders", "Orders", 33, 41,
                    DemoFrame(1280, 720, 1.5, 0.0, 120.25, mapOf("focus" to DemoBox(10.5, 20.0, 300.0, 40.75))),
                    DemoAsset("checkpoints/orders.png", 2048, "ab".repeat(32)),
                ),
            ),
            videos = listOf(DemoAsset("video/take.webm", 99, "cd".repeat(32))),
            problem = "Cancelled.",
            surface = "web",
            conversation = "c-1",
        )
        RecordingFiles.save(dir, recording)
        assertEquals(recording, RecordingFiles.read(dir))

        // The second save clears problem and drops every checkpoint, so read must return the new
        // record as a whole, with nothing merged from the first.
        val again = recording.copy(status = DemoCaptureStatus.SUCCEEDED, problem = null, checkpoints = emptyList())
        RecordingFiles.save(dir, again)
        assertEquals(again, RecordingFiles.read(dir))
        // No draft is left beside the manifest.
        assertEquals(listOf(RecordingFiles.MANIFEST), Files.list(dir).use { files -> files.map { it.fileName.toString() }.toList() })
    }

    @Test
    fun `a demo folder is made under the home, never inside the open workspace, not even through a link`() {
        val workspace = Files.createDirectories(dir.resolve("workspace"))
        val id = "0f8fad5b-d9cb-469f-a165-70867728950e"

        // The expected path is built from dir.toRealPath(), so newDirectory must return the path
        // with links resolved; where the temporary folder sits behind a link, an unresolved path
        // would not be equal.
        val made = RecordingFiles.newDirectory(dir.resolve("home/demos"), workspace, id)
        assertTrue(Files.isDirectory(made))
        assertEquals(dir.toRealPath().resolve("home/demos/$id"), made)

        // A home placed directly inside the workspace is refused with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { RecordingFiles.newDirectory(workspace.resolve(".demos"), workspace, id) }
        // The link points at the workspace, so link/demos lies inside it only once links are
        // resolved; the check that follows confirms the refused call created nothing there.
        val link = Files.createSymbolicLink(dir.resolve("link"), workspace)
        assertFailsWith<IllegalArgumentException> { RecordingFiles.newDirectory(link.resolve("demos"), workspace, id) }
        assertTrue(Files.notExists(workspace.resolve("demos")))
    }
}
