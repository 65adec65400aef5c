/*
 * Turns a recorded Chrome flow and its per-step screenshots into a demo script with one picture
 * frame per scene. Only action steps are kept. Adjacent actions on the same URL path are grouped
 * into a scene, and each scene gets one screenshot. A closing "Result" scene may follow when the
 * last action leads to another page. Shots are indexed by a step's position in flow.steps, not by
 * its position among the actions.
 */
package com.altatix.demo.chrome

import com.altatix.client.request.ChromeFlowRequest
import com.altatix.client.request.ChromeStep
import com.altatix.client.request.ChromeViewport
import com.altatix.client.request.DemoScene
import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoStep
import com.altatix.client.response.DemoBox
import java.net.URI
import java.nio.file.Path

object ChromeDemo {

    /**
     * Frame.scene holds the id of the DemoScene it illustrates. focus is non-null only when the
     * picked shot still shows the scene's page and the step's box fits its viewport.
     */
    data class Frame(val scene: String, val picture: Path, val viewport: ChromeViewport?, val focus: DemoBox?)

    data class Built(val script: DemoScript, val frames: List<Frame>)

    private val ACTIONS = setOf("click", "fill", "press", "select", "check", "uncheck", "navigate")

    /**
     * A null or missing entry in shots means that step has no picture. A group with no picture at
     * all yields no scene.
     */
    fun build(flow: ChromeFlowRequest, shots: List<Path?>): Built {
        val origin = ChromeScript.originOf(flow.origin)

        val actions = flow.steps.withIndex()
            .filter { it.value.action in ACTIONS }

        // Consecutive steps on the same page form one scene.
        val groups = mutableListOf<Pair<String, MutableList<IndexedValue<ChromeStep>>>>()
        for (item in actions) {
            val page = pageOf(item.value.url)
            val last = groups.lastOrNull()
            // Only adjacent steps merge, so the paths /a, /a, /b, /a give three groups, not two.
            if (last != null && last.first == page) last.second.add(item) else groups.add(page to mutableListOf(item))
        }

        val scenes = mutableListOf<DemoScene>()
        val frames = mutableListOf<Frame>()

        for ((page, list) in groups) {
            // Prefer a shot that still shows this page; only such a shot gets a focus box.
            val atPage = list.lastOrNull { shots.getOrNull(it.index) != null && pageOf(it.value.afterUrl ?: it.value.url) == page }
            // Skipping a group here keeps scene ids consecutive, because each id is derived from
            // scenes.size.
            val picked = atPage ?: list.lastOrNull { shots.getOrNull(it.index) != null } ?: continue

            val id = "s${scenes.size + 1}"
            val steps = list.map { it.value }
            scenes.add(DemoScene(id, titleOf(steps, page), captionOf(steps), stepsOf(steps, origin)))
            frames.add(Frame(id, shots[picked.index]!!, picked.value.viewport, if (atPage != null) inFrame(picked.value) else null))
        }

        val final = actions.lastOrNull()
        val leads = final?.value?.afterUrl
        /**
         * The Result scene is added only when the final action leaves its page, has a shot, and
         * that shot is not already used as a frame.
         */
        if (final != null && leads != null && pageOf(leads) != pageOf(final.value.url) && shots.getOrNull(final.index) != null && frames.none { it.picture == shots[final.index] }) {
            val id = "s${scenes.size + 1}"
            scenes.add(DemoScene(id, "Result", "Where it leads: ${pageOf(leads)}", listOf(DemoStep("route", value = pageOf(leads)))))
            frames.add(Frame(id, shots[final.index]!!, final.value.viewport, null))
        }

        val title = flow.title.trim()
            .ifEmpty { flow.steps.firstOrNull()?.pageTitle?.trim().orEmpty() }
            .ifEmpty { "Recorded in Chrome" }
            .take(120)
        val host = runCatching { URI(origin).host }.getOrDefault(origin)
        val description = "Recorded in Chrome on $host."

        /**
         * Scenes and frames are always added in pairs, so capping both at 30 keeps them aligned by
         * id.
         */
        val script = DemoScript(title, "web", origin, description, scenes = scenes.take(30))
        return Built(script, frames.take(30))
    }

    private fun inFrame(step: ChromeStep): DemoBox? {
        val box = step.box ?: return null
        val viewport = step.viewport ?: return null
        if (box.x < 0 || box.y < 0 || box.width <= 0 || box.height <= 0) return null
        // The box must lie wholly inside the viewport. For example, x=900 with width=200 in a
        // 1000-wide viewport is rejected.
        return if (box.x + box.width <= viewport.width && box.y + box.height <= viewport.height) box else null
    }

    private fun titleOf(steps: List<ChromeStep>, page: String): String {
        val heading = steps.firstOrNull { !it.pageTitle.isNullOrBlank() }?.pageTitle?.trim() ?: page.ifEmpty { "/" }
        return heading.take(120)
    }

    private fun captionOf(steps: List<ChromeStep>): String {
        val phrases = steps.mapNotNull { step ->
            val name = step.target?.name?.trim()?.take(60)?.let { "“$it”" }
            when (step.action) {
                "click" -> name?.let { "click $it" }
                "fill" -> name?.let {
                    val typed = step.value
                    // Text typed into a secret field is never shown; the caption falls back to
                    // "fill in".
                    if (!step.secret && !typed.isNullOrBlank()) "type “${typed.take(40)}” in $it" else "fill in $it"
                }
                "select" -> name?.let { "pick “${(step.value ?: "").take(40)}” in $it" }
                "check" -> name?.let { "tick $it" }
                "uncheck" -> name?.let { "untick $it" }
                "press" -> name?.let { "press ${step.value ?: "Enter"} in $it" }
                "navigate" -> "open ${pageOf(step.value ?: step.url)}"
                else -> null
            }
        }.distinct()

        // Three phrases join as "click “A”, fill in “B”, then tick “C”", and the first letter is
        // then capitalized. Duplicate phrases were already removed.
        val sentence = when (phrases.size) {
            0 -> ""
            1 -> phrases.single()
            else -> "${phrases.dropLast(1).joinToString(", ")}, then ${phrases.last()}"
        }
        return sentence.replaceFirstChar { it.uppercase() }.take(400)
    }

    private fun stepsOf(steps: List<ChromeStep>, origin: String): List<DemoStep> {
        // Secret steps are dropped entirely. If nothing remains, a single route step to "/" stands
        // in.
        val out = steps.filterNot { it.secret }.map { step ->
            val value = step.value?.let { if (step.action == "navigate") pathOf(it, origin) else it }
            DemoStep(step.action, step.target, value)
        }
        return out.ifEmpty { listOf(DemoStep("route", value = "/")) }
    }

    private fun pageOf(url: String): String = runCatching {
        val path = URI(url).rawPath
        // A URL with an empty raw path, such as a bare origin, maps to "/". An unparseable URL is
        // returned unchanged.
        if (path.isNullOrEmpty()) "/" else path
    }.getOrDefault(url)

    private fun pathOf(url: String, origin: String): String =
        if (ChromeScript.originOf(url) == origin) url.removePrefix(origin).ifEmpty { "/" } else url
}
