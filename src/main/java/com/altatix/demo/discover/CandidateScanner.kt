package com.altatix.demo.discover

import com.altatix.client.response.DemoCandidate
import com.altatix.client.response.DemoCandidatesResponse
import com.altatix.client.response.DemoOrigin

/**
 * Turns a project's source files into interactive-demo candidates. The actual matching is
 * declarative ([CandidateRules]): each rule decides which files it reads and what it finds in them.
 *
 * Only literal evidence in the source becomes candidate data: anything with a `${…}`
 * interpolation in a path is dropped, and a rule that fails on a file is skipped for that
 * file rather than failing the scan.
 */
class CandidateScanner(
    private val rules: List<CandidateRule> = CandidateRules.ALL,
) {

    /** Whether [path] is a file worth fetching contents for — client code, not tests/builds. */
    fun wants(path: String): Boolean =
        !IGNORED.containsMatchIn(path) && (rules.any { it.reads(path) } || ORIGIN_FILES.containsMatchIn(path))

    /**
     * Scans the fetched source files, given as path-to-text pairs; [truncated] is carried
     * into the response and also set when the per-surface cap drops candidates.
     */
    fun scan(files: List<Pair<String, String>>, truncated: Boolean = false): DemoCandidatesResponse {
        // A rule only sees files its reads() accepts, and an exception from find() drops that
        // rule's results for that one file; other rules and files still count.
        val found = files.flatMap { (path, content) ->
            rules.filter { it.reads(path) }.flatMap { rule ->
                runCatching { rule.find(path, content) }.getOrDefault(emptyList())
            }
        }
        // Duplicates keep the first surface/method/path triple in file and rule order. A surface
        // missing from SURFACES has index -1 and sorts ahead of "web".
        val unique = found
            .filter { it.path.length <= 200 && "$\u007b" !in it.path }      // never ship literal placeholders
            .distinctBy { Triple(it.surface, it.method, it.path) }
            .sortedWith(compareBy<DemoCandidate>({ SURFACES.indexOf(it.surface) }, { it.path }, { it.method }))
        // Deduplicating by URL means the earlier file in files supplies file, line and evidence
        // for a shared URL.
        val origins = files.flatMap { (path, content) -> origins(path, content) }
            .distinctBy { it.url }
        // Cap each surface at MAX candidates; `truncated` reports what the cap dropped.
        val capped = unique
            .groupBy { it.surface }
            .flatMap { (_, group) -> group.take(MAX) }
            .sortedWith(compareBy<DemoCandidate>({ SURFACES.indexOf(it.surface) }, { it.path }, { it.method }))
        // truncated is set when the caller passed it or any surface exceeded MAX; for example,
        // 1,200 web candidates keep 1,000 and set it.
        return DemoCandidatesResponse(
            candidates = capped,
            origins = origins,
            fetchedFiles = files.size,
            truncated = truncated || capped.size < unique.size,
        )
    }

    /** Where a file says its own server/app runs, read from source. */
    private fun origins(path: String, content: String): List<DemoOrigin> {
        val name = path.substringAfterLast('/')
        return when {
            name.startsWith("vite.config") -> {
                // With no port setting, the default 5173 is used and the origin points at line 1.
                val port = content.originsAt(Regex("""\bport\s*:\s*(\d{2,5})"""))
                listOf(
                    DemoOrigin(
                        url = "http://localhost:${port?.groupValues?.get(1) ?: "5173"}",
                        file = path,
                        line = port?.let { lineOf(content, it.range.first) } ?: 1,
                        evidence = if (port != null) "Vite's configured port" else "Vite's default port",
                    ),
                )
            }
            name == "package.json" -> buildList {
                // Only the first --port or -p anywhere in the file counts, and it wins over the
                // framework defaults below; the when stops at its first match, so at most one
                // origin results.
                val flag = content.originsAt(Regex("""(?:--port|-p)\s+(\d{2,5})"""))
                when {
                    flag != null -> add(
                        DemoOrigin("http://localhost:${flag.groupValues[1]}", path, lineOf(content, flag.range.first), "a dev script's --port"),
                    )
                    Regex(""""(?:dev|start)"\s*:\s*"[^"]*\bnext\s+dev""").containsMatchIn(content) ->
                        add(DemoOrigin("http://localhost:3000", path, 1, "Next.js dev server's default port"))
                    Regex(""""start"\s*:\s*"[^"]*react-scripts start""").containsMatchIn(content) ->
                        add(DemoOrigin("http://localhost:3000", path, 1, "Create React App's default port"))
                    Regex(""""(?:dev|serve)"\s*:\s*"[^"]*\bvite\b""").containsMatchIn(content) ->
                        add(DemoOrigin("http://localhost:5173", path, 1, "Vite's default port"))
                }
            }
            name.startsWith("application.") || name == "application.conf" -> {
                // The bare "port" alternative has no word boundary, so any key ending in "port"
                // with a 2–5 digit value can match.
                val port = content.originsAt(Regex("""(?:server\.port|port)\s*[:=]\s*(\d{2,5})"""))
                if (port != null) {
                    listOf(DemoOrigin("http://localhost:${port.groupValues[1]}", path, lineOf(content, port.range.first), "the server's configured port"))
                } else {
                    emptyList()
                }
            }
            else -> emptyList()
        }
    }

    /**
     * Only the first match is used; later settings in the same file are ignored.
     */
    private fun String.originsAt(regex: Regex): MatchResult? = regex.find(this)

    companion object {
        /** Maximum number of candidates kept per surface. */
        const val MAX = 1000

        // This order sets the output order of surfaces.
        private val SURFACES = listOf("web", "mobile", "terminal")

        /** Project files that declare where the app/server runs. */
        private val ORIGIN_FILES = Regex("""(?:^|/)(vite\.config\.[cm]?[jt]s|package\.json|application\.(ya?ml|properties|conf))$""")

        // Build output, dependencies, and tests are not where candidate flows live.
        private val IGNORED = Regex(
            """(?:^|/)(node_modules|dist|build|out|\.next|vendor|target|coverage|__tests__|test|tests|e2e|cypress)/""" +
                """|\.(test|spec|stories)\.[jt]sx?$""",
        )
    }
}
