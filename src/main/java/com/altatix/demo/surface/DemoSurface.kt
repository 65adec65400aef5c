package com.altatix.demo.surface

import com.altatix.client.request.DemoScript
import com.altatix.client.response.DemoRecording

/**
 * The contract a surface implements to be a `kind` that can be recorded. It states only
 * what every surface has in common: its name, the steps it accepts, and how to drive them
 * into a recording. Surface-specific machinery lives in the implementation's own packages
 * or smaller port interfaces (see [com.altatix.demo.surface.terminal.CommandShell]).
 */
interface DemoSurface {

    /** The identifier a script's `kind` resolves against. */
    val kind: String

    /** This surface's actions, keyed by action name, with the shape each one takes. */
    val actions: Map<String, StepShape>

    /**
     * Vets surface-specific aspects of a [script] before anything runs. Return non-empty
     * violation lines to reject; empty to pass. Default: nothing to vet at this layer.
     */
    fun check(script: DemoScript): List<String> = emptyList()

    /**
     * Captures [script]'s steps in this surface and returns the finished [DemoRecording].
     * The [session] carries this run's directory,
     * workspace, limits, and phase reporter.
     */
    suspend fun record(script: DemoScript, session: SurfaceSession): DemoRecording

    companion object {
        /** The focus verb shared by every surface. */
        const val FOCUS = "focus"
    }
}
