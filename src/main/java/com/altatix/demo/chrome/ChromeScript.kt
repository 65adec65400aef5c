package com.altatix.demo.chrome

import com.altatix.client.request.ChromeFlowRequest
import com.altatix.client.request.ChromeStep
import com.altatix.client.request.DemoScene
import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoStep
import java.net.URI

/**
 * Converts a recording into a script: consecutive steps on the same page become one scene.
 *
 * One page visit (its path, with query and fragment dropped) becomes one scene holding
 * that page's steps, whatever they do.
 *
 * The order is never reshuffled. A flow that returns to a page it left makes two scenes.
 */
object ChromeScript {

    /** At most this many scenes are kept. */
    private const val MAX_SCENES: Int = 30

    /** A scene holds at most this many steps. */
    private const val MAX_STEPS_PER_SCENE: Int = 20

    private val ACTIONS = setOf("click", "fill", "press", "select", "check", "uncheck", "navigate")

    /** A script plus notes on what the conversion left out. */
    data class Converted(val script: DemoScript, val notes: List<String>)

    /** Build the script and the notes that explain it. */
    fun convert(flow: ChromeFlowRequest): Converted {
        val origin = originOf(flow.origin)
        val notes = mutableListOf<String>()

        fun pathOf(url: String): String =
            if (originOf(url) == origin) url.removePrefix(origin).ifEmpty { "/" } else url

        data class PageRun(val page: String, val steps: MutableList<ChromeStep>)

        // The page's title, or its path when it has none.
        fun pageOf(step: ChromeStep): String =
            step.pageTitle.orEmpty().trim().ifEmpty { pathOf(step.url) }

        val runs = mutableListOf<PageRun>()
        // Steps whose action is not listed are dropped without a note.
        flow.steps.filter { it.action in ACTIONS }.forEach { step ->
            if (step.secret) {
                // Secret steps are dropped; a single note covers all of them.
                val note = "A password typed on ${pageOf(step)} was left out. " +
                    "Sign in once in the studio's browser: recordings start signed in."
                // Only one password note is added, however many secret steps there are.
                if (notes.none { it.startsWith("A password") }) notes += note
                return@forEach
            }
            // Query and fragment are dropped, so "/cart?x=1" and "/cart#top" join one scene.
            val page = pathOf(step.url).substringBefore('?').substringBefore('#')
            val last = runs.lastOrNull()
            // Never reshuffle: only a step on the current page may join it.
            if (last != null && last.page == page && last.steps.size < MAX_STEPS_PER_SCENE) {
                last.steps += step
            } else {
                // A full run of 20 steps starts a new run, so one page can span several scenes.
                runs += PageRun(page, mutableListOf(step))
            }
        }
        // runs still holds every page here, so the note fires before the cut to 30.
        if (runs.size > MAX_SCENES) {
            notes += "Only the first $MAX_SCENES pages were kept; the rest were left out."
        }

        // Falls back to the first recorded step's page title, even if that step was dropped, and
        // is capped at 120 characters.
        val title = flow.title.trim().ifEmpty {
            flow.steps.firstOrNull()?.pageTitle?.trim().orEmpty()
        }.ifEmpty { "Recorded in Chrome" }.take(120)

        val scenes = runs.take(MAX_SCENES).mapIndexed { i, run ->
            val id = "s${i + 1}"
            // Ids run from s1 to s30 in recording order.
            DemoScene(
                id = id,
                title = run.steps.firstOrNull { !it.pageTitle.isNullOrBlank() }
                    ?.pageTitle?.trim()?.take(120) ?: run.page.ifEmpty { "/" },
                steps = run.steps.map { step ->
                    DemoStep(
                        action = step.action,
                        target = step.target,
                        // A navigation within the origin is kept as a path.
                        value = step.value?.let { if (step.action == "navigate") pathOf(it) else it },
                    )
                },
                // The last clicked target, else the last step's target.
                focus = run.steps.lastOrNull { it.action == "click" }?.target
                    ?: run.steps.lastOrNull { it.target != null }?.target,
            )
        }

        // The step count in the description includes dropped and secret steps.
        val script = DemoScript(
            title = title,
            surface = "web",
            origin = origin,
            summary = "Recorded in Chrome: ${flow.steps.size} step" +
                (if (flow.steps.size == 1) "" else "s") + " on ${URI(origin).host}.",
            setup = listOf(DemoStep("navigate", value = pathOf(flow.startUrl))),
            scenes = scenes,
        )
        return Converted(script, notes)
    }

    /** `scheme://host[:port]` of [url], or [url] itself when it does not parse. */
    fun originOf(url: String): String {
        val uri = runCatching { URI(url) }.getOrNull()
            ?: return url
        return "${uri.scheme}://${uri.host}${if (uri.port > 0) ":${uri.port}" else ""}"
    }
}
