/*
 * Matching runs in two passes and then grades each scene. The first pass walks every scene's
 * screen lines in order with one shared cursor into the recorded steps, so the steps claimed
 * across the whole script rise in index. The second pass walks the steps once and carries along
 * the scene of the latest claimed step. The claimed indices per line, the extras per scene and the
 * loose indices come back together in the Alignment.
 */
package com.altatix.demo.video.script

import com.altatix.client.request.ChromeStep
import com.altatix.client.request.DemoStep
import com.altatix.client.request.NarratedScene
import com.altatix.client.response.SceneStatus
import com.altatix.demo.video.StepText
import java.net.URI

/**
 * Lines a script up with the steps a take recorded.
 *
 * Each scene's screen lines are looked for in order among the recorded steps, by action and the
 * name of the target (by path for a navigation). A recorded step that no line claimed goes to the
 * scene on screen when it happened (the scene of the latest claimed step before it, or the first
 * scene) when a viewer would notice it, and to the loose steps when not.
 */
object ScriptAlign {

    private val SPACES = Regex("\\s+")

    fun of(scenes: List<NarratedScene>, steps: List<ChromeStep>): Alignment {
        // A line that matches nothing leaves the cursor where it was. With lines a, b, c and steps
        // a, c: a takes step 0, b gets null, and c still takes step 1.
        var next = 0
        val lines = scenes.map { scene ->
            scene.screen.map { line ->
                val found = (next until steps.size).firstOrNull { same(line, steps[it]) }
                if (found != null) next = found + 1
                found
            }
        }
        val owner = arrayOfNulls<Int>(steps.size)
        lines.forEachIndexed { scene, claimed -> claimed.filterNotNull().forEach { owner[it] = scene } }
        val extras = scenes.map { mutableListOf<Int>() }
        val loose = mutableListOf<Int>()
        var onScreen = 0
        for (index in steps.indices) {
            val claimed = owner[index]
            if (claimed != null) {
                onScreen = claimed
            } else if (scenes.isNotEmpty() && StepText.draft(steps[index]) != null) {
                extras[onScreen] += index
            } else {
                loose += index
            }
        }
        val aligned = scenes.mapIndexed { i, scene ->
            val done = lines[i].count { it != null }
            // A scene with no screen lines counts as fully done, so it is FOLLOWED or EXTRA and
            // never MISSED. A scene that matched nothing is MISSED even when it has extras.
            val status = when {
                done == lines[i].size && extras[i].isEmpty() -> SceneStatus.FOLLOWED
                done == lines[i].size -> SceneStatus.EXTRA
                done == 0 -> SceneStatus.MISSED
                else -> SceneStatus.PARTIAL
            }
            AlignedScene(scene.id, lines[i], extras[i], status)
        }
        return Alignment(aligned, loose)
    }

    private fun same(line: DemoStep, step: ChromeStep): Boolean {
        if (!line.action.equals(step.action, ignoreCase = true)) return false
        if (line.action == "navigate") return pathOf(line.value.orEmpty()) == pathOf(step.value ?: step.url)
        // Names go through name first, so two missing names match each other, and so do "Add
        // Task" and "add task".
        return name(line.target?.name) == name(step.target?.name)
    }

    private fun name(text: String?): String = text.orEmpty().trim().lowercase().replace(SPACES, " ")

    /** The path alone, without host, query or a trailing slash; the address itself when it can't be parsed. */
    private fun pathOf(address: String): String =
        runCatching { URI(address.trim()).rawPath.orEmpty() }.getOrElse { address.trim() }.trimEnd('/').ifEmpty { "/" }
}
