/*
 * A builder of a case's steps: build calls step once per step, in order, and each body later runs
 * against a Scope holding the browser and the output directory.
 */
package com.altatix.automator.scenario

import com.altatix.automator.browser.Browser
import java.nio.file.Path

/** The steps of a case, in order, as [build] names them with [Steps.step]. */
class Workflow(build: Steps.() -> Unit) {
    /**
     * build runs once, here; the copy keeps later additions to the builder out of steps.
     */
    val steps: List<Step> = Steps().apply(build).steps.toList()

    class Steps {
        internal val steps = mutableListOf<Step>()

        fun step(title: String, body: Scope.() -> Unit) {
            steps += Step(title, body)
        }
    }

    class Step(val title: String, val body: Scope.() -> Unit)

    /** What a step's body works with. */
    class Scope(val context: Context)

    /** The run's browser and the directory its files go to. */
    class Context(val browser: Browser, val directory: Path)
}
