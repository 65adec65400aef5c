/*
 * Tests that DemoSuggestions keeps model options for one candidate set under the workspace's
 * .demos folder and returns them only for an equal set. The order of candidates does not matter,
 * but an added candidate or a changed origin list makes the kept options read as none.
 */
package com.altatix.demo.discover

import com.altatix.client.response.DemoCandidate
import com.altatix.client.response.DemoCandidatesResponse
import com.altatix.client.response.DemoOrigin
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DemoSuggestionsTest {
    private val suggestions = DemoSuggestions { it.resolve(".demos") }

    private fun page(path: String) = DemoCandidate("web", "page", path, "src/App.tsx", 3, "React Router")

    private val set = DemoCandidatesResponse(
        listOf(page("/tasks"), page("/settings")),
        listOf(DemoOrigin("http://localhost:5173", "vite.config.ts", 1, "Vite's default port")),
    )

    /**
     * The null value is included to check that the round trip keeps it.
     */
    private val options = listOf(mapOf("title" to "Add a task", "scenes" to 3, "draft" to null))

    @Test
    fun `suggestions kept for a candidate set come back for that set and not for a changed one`(@TempDir workspace: Path) = runBlocking {
        assertNull(suggestions.kept(workspace, set))
        suggestions.keep(workspace, set, options, "From 2 pages.")

        // The same set in another order is the same set.
        val kept = suggestions.kept(workspace, set.copy(candidates = set.candidates.reversed()))
        assertEquals(options, kept?.options)
        assertEquals("From 2 pages.", kept?.note)
        assertNull(suggestions.kept(workspace, set.copy(candidates = set.candidates + page("/new"))))
        assertNull(suggestions.kept(workspace, set.copy(origins = emptyList())))
    }

    @Test
    fun `no options or an unreadable file read as none kept`(@TempDir workspace: Path) = runBlocking {
        // keep returns the file it wrote, which the test then overwrites with broken JSON; both
        // empty options and unreadable text read as null rather than as an error.
        val file = suggestions.keep(workspace, set, emptyList(), null)
        assertNull(suggestions.kept(workspace, set))
        Files.writeString(file, "{ not json")
        assertNull(suggestions.kept(workspace, set))
    }
}
