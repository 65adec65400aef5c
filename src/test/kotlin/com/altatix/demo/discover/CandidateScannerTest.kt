/*
 * Tests CandidateScanner on in-memory file trees. wants chooses which paths to read, and scan
 * turns their text into page, screen and endpoint candidates plus dev-server origins, with each
 * surface's list capped. All file text is passed directly, so nothing touches the disk.
 */
package com.altatix.demo.discover

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class CandidateScannerTest {
    private val scanner = CandidateScanner()

    /**
     * Filters with wants as the real caller would, then prints each candidate as surface, kind,
     * path and method with nulls dropped, e.g. "web page /tasks" or "terminal endpoint /tasks/:id
     * DELETE".
     */
    private fun found(files: Map<String, String>) =
        scanner.scan(files.filterKeys(scanner::wants).toList()).candidates.map { listOfNotNull(it.surface, it.kind, it.path, it.method).joinToString(" ") }

    @Test
    fun `a scan finds pages, endpoints, screens and the origin, skipping tests and build output`() {
        // The test file, the build output, node_modules and the README all hold routes that would
        // be found if wants let them through.
        val tree = mapOf(
            "web/src/App.tsx" to "<Routes>\n  <Route path=\"/tasks\" element={<Tasks />} />\n</Routes>",
            "web/src/App.test.tsx" to "<Route path=\"/only-in-a-test\" />",
            "web/dist/assets/index.js" to "<Route path=\"/built\" />",
            "web/node_modules/lib/index.js" to "app.get('/dependency', h)",
            "web/app/settings/page.tsx" to "export default function Settings() {}",
            "web/package.json" to "{\n  \"scripts\": {\n    \"dev\": \"vite --port 5180\"\n  }\n}",
            "api/src/main/kotlin/Tasks.kt" to """
                @RequestMapping("/api/v1/")
                class Tasks {
                    @GetMapping("/tasks") fun all() = list
                    @PostMapping(path = "/tasks") fun add() = Unit
                }
            """.trimIndent(),
            "server/routes.js" to "router.delete('/tasks/:id', remove)",
            "mobile/App.js" to "<Stack.Screen name=\"Home\" component={Home} />",
            "README.md" to "<Route path=\"/docs\" />",
        )
        val files = tree.filterKeys(scanner::wants)
        assertEquals(
            setOf("web/src/App.tsx", "web/app/settings/page.tsx", "web/package.json", "api/src/main/kotlin/Tasks.kt", "server/routes.js", "mobile/App.js"),
            files.keys,
        )
        val scan = scanner.scan(files.toList())
        // The class prefix "/api/v1/" and "/tasks" join without a doubled slash; candidates come
        // web first, then mobile, then terminal.
        assertEquals(
            listOf(
                "web page /settings", "web page /tasks", "mobile screen Home",
                "terminal endpoint /api/v1/tasks GET", "terminal endpoint /api/v1/tasks POST", "terminal endpoint /tasks/:id DELETE",
            ),
            found(files),
        )
        // Lines count from 1, and the Route is on the second line of App.tsx.
        assertEquals(2, scan.candidates.single { it.path == "/tasks" }.line)
        assertEquals(listOf("http://localhost:5180" to 3), scan.origins.map { it.url to it.line })
        assertEquals(6, scan.fetchedFiles)
        assertFalse(scan.truncated)
    }

    @Test
    fun `each surface is capped and the cap or the caller flags truncation`() {
        // One route more than the cap, all on the web surface.
        val routes = (1..CandidateScanner.MAX + 1).joinToString("\n") { "<Route path=\"/p$it\" />" }
        val scan = scanner.scan(listOf("src/App.jsx" to routes, "server.js" to "app.get('/health', ok)"))
        assertEquals(CandidateScanner.MAX, scan.candidates.count { it.surface == "web" })
        // The web cap does not cut the terminal list.
        assertEquals(1, scan.candidates.count { it.surface == "terminal" })
        assertTrue(scan.truncated)
        // When no cap is reached, a caller's truncated = true still comes through.
        assertTrue(scanner.scan(listOf("server.js" to "app.get('/health', ok)"), truncated = true).truncated)
    }

    @Test
    fun `routes read from file paths drop groups and skip private folders`() {
        // "(shop)" is dropped from the path and "_drafts" is skipped; route.ts gives an endpoint
        // both for an exported function and for an exported const named after a method.
        assertEquals(
            listOf("web page /cart", "terminal endpoint /api/tasks GET", "terminal endpoint /api/tasks POST"),
            found(
                mapOf(
                    "app/(shop)/cart/page.tsx" to "export default function Cart() {}",
                    "app/_drafts/page.tsx" to "export default function Draft() {}",
                    "app/api/tasks/route.ts" to "export async function GET() {}\nexport const POST = handler",
                ),
            ),
        )
    }

    @Test
    fun `only literal routes count, and framework rules need their framework`() {
        // A template path with ${id} is not literal, get(...) counts only in the file that imports
        // Ktor routing, and the Java @Get is not counted either.
        assertEquals(
            listOf("terminal endpoint /ktor GET"),
            found(
                mapOf(
                    "src/routes.ts" to "app.get(`/users/\${id}`, h)",
                    "src/Plain.kt" to "get(\"/not-ktor\") { }",
                    "src/Server.kt" to "import io.ktor.server.routing.*\nget(\"/ktor\") { }",
                    "src/Api.java" to "@Get(\"/not-micronaut\") public String x() {}",
                ),
            ),
        )
    }
}
