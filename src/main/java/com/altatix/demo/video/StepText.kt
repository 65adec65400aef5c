package com.altatix.demo.video

import com.altatix.client.request.ChromeStep
import com.altatix.client.request.DemoStep
import java.net.URI

/**
 * Turns a [ChromeStep] into the words that read over the screenshot.
 *
 * A caption is prose, not an inspector: "Click *Sign in*" / "Fill in *Username*" — an action verb,
 * then the *name* of what it acts on, in quotes. The role word ("button", "textbox") and the path
 * are left out; the name alone carries the meaning. Navigation is said as [pathOf], where *where
 * it went* is exactly the point.
 */
object StepText {
    private const val NAME = 60
    private const val TITLE = 40
    private const val VALUE = 40

    /**
     * Conversational text for [step], or null when it can't be phrased better than the schema already
     * says.
     */
    fun draft(step: ChromeStep): String? {
        // The name is trimmed and cut to NAME characters before quoting. A blank name becomes
        // null, and then every target-based action below yields null.
        val name = step.target?.name?.trim()?.take(NAME)?.takeIf { it.isNotEmpty() }?.let { "“$it”" }
        val value = step.value?.trim()?.take(VALUE)?.takeIf { it.isNotEmpty() }

        // A null result lets line fall back to the generic phrasing.
        return when (step.action) {
            "navigate" -> "Go to ${pathOf(step.value ?: step.url)}"

            // A secret value is never shown; radios are "chosen", checkboxes "ticked".
            "fill" -> name?.let { if (step.secret || value == null) "Fill in $it" else "Type “$value” in $it" }
            "check" -> name?.let { if (step.target?.role == "radio") "Choose $it" else "Tick $it" }

            "uncheck" -> name?.let { "Untick $it" }
            "click" -> name?.let { "Click $it" }

            "select" -> name?.let { if (value == null) "Pick an option in $it" else "Pick “$value” in $it" }
            else -> null
        }
    }

    /**
     * One clause for a step's list row: the caption from [draft] when it can phrase the step,
     * otherwise the capitalised action, its value and the target it acted on.
     */
    fun line(step: DemoStep): String {
        val name = step.target?.name?.trim()?.takeIf { it.isNotEmpty() }?.let { "“$it”" }
        // For example, a "hover" step with no value on "Menu" falls back to `Hover in “Menu”`. The
        // name there is not cut to NAME characters.
        return draft(
            ChromeStep(
                action = step.action,
                target = step.target,
                value = step.value,
                url = step.value ?: "",
            ),
        ) ?: listOfNotNull(
            step.action.replaceFirstChar { it.uppercase() },
            step.value?.trim()?.takeIf { it.isNotEmpty() },
            name?.let { "in $it" },
        ).joinToString(" ")
    }

    /** Short boundary-screen label: the thing acted on by name; navigation as the path it went to. */
    fun title(step: ChromeStep): String {
        val name = step.target?.name?.trim()?.takeIf { it.isNotEmpty() }
        val said =
            when {
                // Navigation prefers the step's value over its url.
                step.action == "navigate" -> pathOf(step.value ?: step.url)

                // With no usable name, the page title is used, then the url's path when the title
                // is blank.
                name != null -> name

                else -> step.pageTitle.trim().ifEmpty { pathOf(step.url) }
            }
        // Cut to TITLE characters first, then only the first character is uppercased.
        return said.take(TITLE).replaceFirstChar { it.uppercase() }
    }

    /** The path and query — host dropped; the address itself when it can't be parsed. */
    private fun pathOf(address: String): String =
        runCatching {
            // An address URI rejects falls to getOrElse and is returned as given. Either way the
            // result is cut to 80 characters.
            val uri = URI(address)
            // An address with a host but no path reads as "/", so a query alone gives "/?q=1".
            val path = uri.rawPath.orEmpty().ifEmpty { "/" }
            val query = uri.rawQuery?.let { "?$it" }.orEmpty()
            path + query
        }.getOrElse { address }.take(80)
}
