package com.altatix.demo.script

import com.altatix.client.Json
import com.altatix.client.request.DemoDatum
import com.altatix.client.request.DemoMock
import com.altatix.client.request.DemoScene
import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoStep
import com.altatix.client.request.DemoTarget
import java.net.URI
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.regex.PatternSyntaxException

/**
 * The test values a script declares in its `data` block: checking them, and filling
 * `{{name}}` references with them.
 */
object TestData {

    /** The only kinds a value may take. */
    val KINDS: Set<String> = setOf(
        "text",
        "email",
        "number",
        "integer",
        "date",
        "url",
        "phone"
    )

    /**
     * Names are capped at 40 characters while references accept any length, so a longer reference
     * never resolves.
     */
    private val NAME = Regex("[A-Za-z][A-Za-z0-9_]{0,39}")

    /** A reference to another value - allowed in prose, never inside another value. */
    private val PLACEHOLDER = Regex("\\{\\{\\s*([A-Za-z][A-Za-z0-9_]*)\\s*}}")

    private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
    private val PHONE = Regex("\\+?[0-9 ().-]{7,20}")

    /** Bound on the value itself. */
    const val MAX_VALUE = 500

    /** Bound on the length of a pattern. */
    const val MAX_PATTERN = 300

    /**
     * Why a value may not be used, or null when it may.
     */
    fun problem(datum: DemoDatum): String? {
        if (!datum.name.matches(NAME)) {
            return "Test value \"${datum.name}\" must start with a letter and use letters, digits or _."
        }
        if (datum.kind !in KINDS) {
            return "Test value ${datum.name} has kind \"${datum.kind}\"; use one of ${KINDS.joinToString()}."
        }
        if (datum.value.length > MAX_VALUE) {
            return "Test value ${datum.name} is longer than $MAX_VALUE characters."
        }
        // Checked before the kind because fill inserts values as literal text and never rescans
        // them, so a reference inside a value would reach the output unresolved.
        if (PLACEHOLDER.containsMatchIn(datum.value)) {
            return "Test value ${datum.name} cannot refer to another value."
        }

        if (!datum.value.kindFits(datum.kind)) {
            return "Test value ${datum.name} (\"${datum.value.take(60)}\") is not a valid ${datum.kind}."
        }

        // A blank pattern counts as no pattern.
        datum.pattern?.takeIf { it.isNotBlank() }?.let { pattern ->
            if (pattern.length > MAX_PATTERN) {
                return "The pattern for ${datum.name} is longer than $MAX_PATTERN characters."
            }
            // Patterns are compiled only after the length bound, so an oversized one is rejected
            // unparsed.
            val regex = try {
                pattern.toRegex()
            } catch (e: PatternSyntaxException) {
                return "The pattern for ${datum.name} is not a valid regular expression."
            }
            // The rule must match the whole value, not just part of it: "ab" fails /a/.
            if (!regex.matches(datum.value)) {
                return "Test value ${datum.name} (\"${datum.value.take(60)}\") does not match its own rule /$pattern/."
            }
        }

        return null
    }

    private fun String.kindFits(kind: String): Boolean = when (kind) {
        "number" -> trim().toBigDecimalOrNull() != null
        "integer" -> trim().toBigIntegerOrNull() != null
        "email" -> matches(EMAIL)
        "phone" -> matches(PHONE)
        "url" -> runCatching { URI(this) }.getOrNull()?.let { it.scheme in setOf("http", "https") && !it.host.isNullOrBlank() } == true
        // ISO dates or ISO date-times with an offset.
        "date" -> runCatching { LocalDate.parse(this) }.isSuccess ||
            runCatching { OffsetDateTime.parse(this) }.isSuccess
        else -> true
    }

    /** Names referenced anywhere in the script. */
    fun used(script: DemoScript): Set<String> {
        // Covers the same fields fill rewrites: step values and target names, captions, focus
        // names and mock bodies.
        val texts = buildList {
            (script.setup + script.scenes.flatMap { it.steps }).forEach { step ->
                step.value?.let(::add)
                step.target?.name?.let(::add)
            }
            script.scenes.forEach { scene ->
                add(scene.caption)
                scene.focus?.name?.let(::add)
            }
            script.mocks.forEach { add(it.body) }
        }
        return texts.flatMap { text ->
            PLACEHOLDER.findAll(text).map { it.groupValues[1] }
        }.toSet()
    }

    /** The script with every reference to a known name resolved; unknown references stay as written. */
    fun fill(script: DemoScript): DemoScript {
        // On duplicate names the last entry wins.
        val values = script.data.associate { it.name to it.value }
        // Values escaped as JSON string contents, for use inside JSON bodies.
        val json = values.mapValues { Json.write(it.value).removeSurrounding("\"") }

        // The data block itself is copied unchanged.
        return script.copy(
            setup = script.setup.map { it.fill(values) },
            scenes = script.scenes.map { scene ->
                scene.copy(
                    caption = scene.caption.fill(values),
                    steps = scene.steps.map { it.fill(values) },
                    focus = scene.focus?.fill(values)
                )
            },
            // JSON mock bodies get the escaped values, others the raw ones.
            mocks = script.mocks.map { mock ->
                mock.copy(body = PLACEHOLDER.replace(mock.body) { match ->
                    val source = if (mock.contentType.contains("json")) json else values
                    // Unknown names keep their placeholder text, so a typo shows up in the output
                    // rather than as an empty string.
                    source[match.groupValues[1]] ?: match.value
                })
            }
        )
    }

    private fun String.fill(values: Map<String, String>): String =
        PLACEHOLDER.replace(this) { match -> values[match.groupValues[1]] ?: match.value }

    private fun DemoTarget.fill(values: Map<String, String>): DemoTarget =
        copy(name = name.fill(values))

    private fun DemoStep.fill(values: Map<String, String>): DemoStep = copy(
        target = target?.fill(values),
        value = value?.fill(values)
    )
}
