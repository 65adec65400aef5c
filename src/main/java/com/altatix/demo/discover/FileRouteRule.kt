package com.altatix.demo.discover

import com.altatix.client.response.DemoCandidate

/**
 * A file-based router: the call-point's route is its file location, e.g. `app/users/new/page.tsx`
 * is the `/users/new` screen. [file] captures the route-relevant path in its first group; empty,
 * `(group)` and `index` segments are dropped, and a path with a `_`-prefixed segment is no route.
 *
 * Without [method] the file yields one candidate; with it, one candidate per match in the content,
 * the method being the match's first group.
 */
internal class FileRouteRule(
    override val framework: String,
    private val surface: String,
    private val kind: String,
    private val file: Regex,
    private val method: Regex? = null,
) : CandidateRule {
    override fun reads(path: String) = file.containsMatchIn(path)

    override fun find(
        path: String,
        text: String,
    ): List<DemoCandidate> {
        val match = file.find(path) ?: return emptyList()
        // [file] must have a first capture group. For example, `users/(auth)/index` keeps only
        // `users`, giving `/users`.
        val segments =
            match.groupValues[1].split('/').filter { segment ->
                segment.isNotEmpty() &&
                    !(segment.startsWith("(") && segment.endsWith(")")) &&
                    segment != "index"
            }
        if (segments.any { it.startsWith("_") }) {
            return emptyList()
        }
        // When every segment is dropped, the route is `/`.
        val route = "/" + segments.joinToString("/")
        val methods = method
        if (methods == null) {
            // The whole file is the one candidate, so it points at line 1.
            return listOf(DemoCandidate(surface, kind, route, path, 1, framework))
        }
        // Each method match gives its own candidate at the line where the match starts.
        return methods.findAll(text).map { hit ->
            DemoCandidate(surface, kind, route, path, lineOf(text, hit.range.first), framework, hit.groupValues[1])
        }.toList()
    }
}
