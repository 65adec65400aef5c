package com.altatix.demo.discover

import com.altatix.client.response.DemoCandidate

/**
 * A rule that flags candidate surfaces (pages / screens / endpoints) in a file of a given
 * framework. Implementations scan plain text: PatternRule for route-literal patterns, and
 * FileRouteRule for file-based routers that read the route from the file path itself.
 */
interface CandidateRule {
    val framework: String

    /** Whether file [path] could hold routes for this framework. */
    fun reads(path: String): Boolean

    /** Candidate surfaces in [text] of file [path]. */
    fun find(path: String, text: String): List<DemoCandidate>
}

/** 1-based line number of [offset] within [text]. */
internal fun lineOf(text: String, offset: Int): Int = 1 + text.substring(0, offset.coerceIn(0, text.length)).count { it == '\n' }

/**
 * Join a route [base] prefix with a [path] segment into one surface path: leading slash,
 * empty-safe (a blank segment keeps the base, a blank base keeps the segment, both blank give "/").
 */
internal fun joinPath(
    base: String,
    path: String,
): String =
    when {
        // A blank base returns the segment as it is, and the final step adds the leading slash:
        // joinPath("", "users") gives "/users", and two blanks give "/".
        base.isEmpty() -> path
        // A blank segment keeps the base; otherwise the segment's leading slashes are trimmed, so
        // joinPath("/api", "/users") gives "/api/users".
        path.isEmpty() -> base
        else -> "$base/${path.trimStart('/')}"
    }.let { joined -> if (joined.startsWith("/") || joined.isEmpty()) joined.ifEmpty { "/" } else "/$joined" }
