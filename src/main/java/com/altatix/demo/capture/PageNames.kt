package com.altatix.demo.capture

import com.altatix.client.request.DemoTarget
import kotlin.math.min

/** The accessible page names available to a capture. */
object PageNames {
    const val TREE = 12_000

    /**
     * Matches lines like `- button "Save"`: a lowercase role, then a quoted name that may contain
     * backslash escapes.
     */
    private val LINE = Regex("""^\s*-\s+([a-z][a-z-]*)\s+"((?:[^"\\]|\\.)*)"""")

    fun names(tree: String): List<Pair<String, String>> =
        tree.lineSequence().mapNotNull { line ->
            LINE.find(line)?.destructured?.let { (role, name) -> role to name.replace("\\\"", "\"") }
        }.filter { it.second.isNotBlank() }.distinct().toList()

    /** Caps the tree at TREE characters, cutting at a line break where possible. */
    fun bounded(tree: String): Pair<String, Boolean> {
        if (tree.length <= TREE) return tree to false
        // The search runs backward from index TREE. With no break after position 0, the cut is a
        // hard cut at TREE. A 12,500-character tree whose last break is at 11,980 keeps 11,980
        // characters.
        val cut = tree.lastIndexOf('\n', TREE).takeIf { it > 0 } ?: TREE
        return tree.substring(0, cut) to true
    }

    /** Scores page names against the target and returns the best matches. */
    fun nearest(tree: String, target: DemoTarget, limit: Int = 6): List<String> {
        val wanted = words(target.name)
        val exact = target.name.trim().lowercase()
        return names(tree).map { (role, name) ->
            val lower = name.lowercase()
            val words = words(name)
            val shared = wanted.count { hinted -> words.any { word -> alike(word, hinted) } }
            // The empty check stops a blank target from matching every name through contains.
            val substring = exact.isNotEmpty() && (lower.contains(exact) || exact.contains(lower))
            val exactRole = target.by == "role" && target.role.equals(role, ignoreCase = true)
            // Two shared words, a substring hit and a matching role score 2*4 + 3 + 2 = 13.
            Triple(role, name, shared * 4 + (if (substring) 3 else 0) + if (exactRole) 2 else 0)
        }.filter { it.third > 0 }
            .sortedByDescending { it.third }
            .take(limit)
            .map { (role, name) -> "$role \"$name\"" }
    }

    private fun words(text: String): Set<String> = text.lowercase()
        .split(Regex("[^a-z0-9]+")).filter { it.length > 1 }.toSet()

    // A narrow prefix rule catches simple plurals and inflections.
    private fun alike(left: String, right: String): Boolean =
        left == right || min(left.length, right.length) >= 3 &&
            (left.startsWith(right) || right.startsWith(left))
}
