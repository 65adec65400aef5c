package com.altatix.demo.discover

import com.altatix.client.response.DemoCandidate

/**
 * A rule resolved from source patterns: [names] is the cheap applicability signature (which files the
 * rule reads); [pattern] finds the entries in the content, the captured value being the surface's
 * path. A rule's method is the matched verb ([methodGroup]) or fixed ([method]), and its path gets a
 * prefix captured once per file ([prefix]).
 */
internal class PatternRule(
    override val framework: String,
    private val surface: String,
    private val kind: String,
    private val names: Regex,
    private val pattern: Regex,
    private val pathGroup: Int = 1,
    private val methodGroup: Int? = null,
    private val method: String? = null,
    /** When set, the rule finds entries only in files whose content also matches this check. */
    private val requires: Regex? = null,
    private val prefix: Regex? = null,
) : CandidateRule {
    override fun reads(path: String) =
        names.containsMatchIn(path)

    override fun find(path: String, text: String): List<DemoCandidate> {
        // Files without the [requires] match yield nothing, even when [pattern] would match.
        if (requires != null && !requires.containsMatchIn(text)) return emptyList()
        // Only the first prefix match counts, with trailing slashes trimmed, so `/v1/` becomes
        // `/v1`. Without a match the base is empty.
        val base = prefix?.find(text)?.groupValues?.get(1)?.trimEnd('/').orEmpty()
        // A match with no path group is dropped, except for an endpoint rule with a base, which
        // stands for the base route itself.
        return pattern.findAll(text).mapNotNull { match ->
            val captured = match.groups[pathGroup]?.value?.trim()
                // A prefixed rule may match its base route itself (`route("/v1") {`), leaving no path group.
                ?: if (kind != "endpoint" || base.isEmpty()) return@mapNotNull null else ""
            // Screens keep their captured path as is; other kinds are joined onto the base prefix.
            val surfacePath = if (kind == "screen") captured else joinPath(base, captured)
            // The matched verb is uppercased, so `get` becomes `GET`. The fixed [method] applies
            // when no group is set or the group didn't match.
            val resolvedMethod = methodGroup?.let { match.groups[it]?.value?.uppercase() } ?: method
            DemoCandidate(surface, kind, surfacePath, path, lineOf(text, match.range.first), framework, resolvedMethod)
        }.toList()
    }
}
