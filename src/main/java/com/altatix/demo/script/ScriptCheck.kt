/*
 * Checks a demo script and returns readable messages, not exceptions; an empty list means the
 * script is fine. The constructor indexes surfaces by kind. `problems` walks the script in a fixed
 * order: title, surface, scenes, steps, test values, needs and unknown placeholders. It then
 * appends the chosen surface's own `check`. Each step goes through `step`, which checks it against
 * the surface's action shape and passes any target on to `target`. Nothing changes after
 * construction.
 */
package com.altatix.demo.script

import com.altatix.client.request.DemoNeed
import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoStep
import com.altatix.client.request.DemoTarget
import com.altatix.demo.needs.Readiness
import com.altatix.demo.surface.DemoSurface

/**
 * Checks a demo script against its surface: bounded sizes, well-formed scene ids, known actions
 * and targets, defined test values and valid needs.
 */
class ScriptCheck(surfaces: List<DemoSurface>) {
    /**
     * `associateBy` keeps only the last surface for a repeated kind, so the map is smaller than
     * the list whenever kinds collide.
     */
    private val surfaces = surfaces.associateBy { it.kind }

    init {
        // For example, three surfaces where two share a kind give a map of 2 against a list of 3,
        // and construction throws `IllegalArgumentException`.
        require(this.surfaces.size == surfaces.size) { "Two surfaces share a kind." }
    }

    val kinds: Set<String>
        get() = surfaces.keys

    fun surface(kind: String): DemoSurface? = surfaces[kind]

    /** Everything wrong with a script, or an empty list when there is nothing to fix. */
    fun problems(script: DemoScript): List<String> {
        val problems = mutableListOf<String>()

        if (script.title.isBlank() || script.title.length > TITLE) {
            problems += "Give the demo a title of at most $TITLE characters."
        }

        // Checking steps needs the surface's actions, so an unknown surface ends the check here
        // and returns only the problems found so far plus this one.
        val surface = surfaces[script.surface]
            ?: return problems + "Unknown surface \"${script.surface}\"; use one of ${kinds.joinToString()}."

        if (script.scenes.isEmpty() || script.scenes.size > SCENES) {
            problems += "A demo has 1 to $SCENES scenes."
        }
        if (script.setup.size > STEPS) problems += "Setup has at most $STEPS steps."

        val sceneIds = script.scenes.map { it.id }
        // `matches` needs the whole id to fit: a lowercase letter first, then up to 63 letters,
        // digits or hyphens, so 64 characters at most.
        sceneIds.filterNot { it.matches(SCENE_ID_PATTERN) }.forEach {
            problems += "Scene id \"$it\" must be a short lowercase name (a-z, 0-9, -)."
        }
        // A repeated id gets one message, however many times it repeats.
        sceneIds.groupBy { it }.filter { it.value.size > 1 }.keys.forEach {
            problems += "Scene id \"$it\" is used twice."
        }

        // Step labels count from 1 so they read naturally in messages.
        script.setup.forEachIndexed { index, step ->
            step(surface, step, "Setup step ${index + 1}")?.let { problems += it }
        }

        script.scenes.forEach { scene ->
            if (scene.title.isBlank()) problems += "Scene ${scene.id} needs a title."
            if (scene.caption.length > CAPTION) {
                problems += "Scene ${scene.id}'s caption is longer than $CAPTION characters."
            }
            if (scene.steps.isEmpty() || scene.steps.size > STEPS) {
                problems += "Scene ${scene.id} has 1 to $STEPS steps."
            }
            scene.steps.forEachIndexed { index, step ->
                step(surface, step, "Scene ${scene.id}, step ${index + 1}")?.let { problems += it }
            }
            // A focus target gets the same checks as a step target, with its own label.
            scene.focus?.let { target(it, "Scene ${scene.id}'s focus")?.let { p -> problems += p } }
        }

        if (script.data.size > DATA) problems += "A demo has at most $DATA test values."
        script.data.mapNotNull { TestData.problem(it) }.forEach { problems += it }
        script.data.groupBy { it.name }.filter { it.value.size > 1 }.keys.forEach {
            problems += "Test value $it is defined twice."
        }

        if (script.needs.size > NEEDS) problems += "A demo needs at most $NEEDS things running first."
        script.needs.mapNotNull { needProblem(it) }.forEach { problems += it }
        script.needs.groupBy { it.name }.filter { it.value.size > 1 }.keys.forEach {
            problems += "\"$it\" is needed twice."
        }

        val defined = script.data.map { it.name }.toSet()
        (TestData.used(script) - defined).forEach {
            problems += "{{$it}} is used but no test value is named $it."
        }

        // Surface-specific problems always come after the general ones.
        return problems + surface.check(script)
    }

    /** What is wrong with one need, or null when it is fine. */
    fun needProblem(need: DemoNeed): String? = when {
        // `when` stops at the first failing branch, so each need yields at most one message; a
        // need with a blank name and a blank command reports only the name.
        need.name.isBlank() || need.name.length > 60 -> "A need has a short name, such as \"Postgres\" or \"API server\"."
        need.command.isBlank() || need.command.length > 2000 -> "${need.name}: give the command that starts it."
        // Absolute folders (a leading slash or backslash, or a drive such as C:) and folders that
        // climb out with ".." are rejected.
        need.cwd.startsWith("/") || need.cwd.startsWith("\\") || DRIVE.containsMatchIn(need.cwd) ||
            need.cwd.split('/', '\\').any { it == ".." } ->
            "${need.name}: its folder must be inside the open folder."
        else -> Readiness.problem(need.ready)?.let { "${need.name}: $it" }
    }

    /**
     * Returns the first problem only, checked in order: unknown action, target presence, value
     * presence, value length and then the target itself.
     */
    private fun step(surface: DemoSurface, step: DemoStep, where: String): String? {
        val shape = surface.actions[step.action]
            ?: return "$where: \"${step.action}\" is not a ${surface.kind} action; use one of ${surface.actions.keys.joinToString()}."
        if (shape.target && step.target == null) return "$where: ${step.action} needs a target."
        if (!shape.target && step.target != null) return "$where: ${step.action} takes no target."
        // `isNullOrEmpty` treats a value of only spaces as present.
        if (shape.value && step.value.isNullOrEmpty()) return "$where: ${step.action} needs a value."
        // The length limit applies even to actions that take no value.
        if ((step.value?.length ?: 0) > VALUE) return "$where: its value is longer than $VALUE characters."
        return step.target?.let { target(it, where) }
    }

    /**
     * A target found by role must carry a role and may have a blank name. A target found any other
     * way must have a name and no role.
     */
    private fun target(target: DemoTarget, where: String): String? = when {
        target.by !in BY ->
            "$where: a target is found by one of ${BY.joinToString()}, not \"${target.by}\"."
        target.name.isBlank() && target.by != "role" ->
            "$where: the target needs the name a person sees."
        (target.by == "role") != (target.role != null) ->
            "$where: give a role exactly when the target is found by role."
        else -> null
    }

    companion object {
        const val TITLE = 120
        const val SCENES = 30
        const val STEPS = 20
        const val DATA = 40
        const val CAPTION = 400
        const val VALUE = 2000
        const val NEEDS = 8

        val BY = setOf("role", "label", "text", "placeholder", "title")

        /** A Windows drive at the start of a folder, such as "C:" or "d:\\". */
        private val DRIVE = Regex("^[A-Za-z]:")

        private val SCENE_ID_PATTERN = Regex("[a-z][a-z0-9-]{0,63}")
    }
}
