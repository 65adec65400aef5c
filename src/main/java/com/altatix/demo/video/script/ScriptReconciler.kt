/*
 * Callers read available before calling reconcile. NONE reports false, and its reconcile throws
 * IllegalStateException through error, so it must never be asked to write.
 */
package com.altatix.demo.video.script

/**
 * Writes the narration again where a recording differs from its script, or writes the scenes of
 * a recording made without one.
 *
 * [NONE] stands in when there is no model to write with.
 */
interface ScriptReconciler {

    /** True once a model is ready to write. */
    val available: Boolean

    /** The scenes written for [asked]. */
    suspend fun reconcile(asked: Reconciling): List<Reconciled>

    companion object {

        /** The reconciler for a build with no model: never available, never writes. */
        val NONE: ScriptReconciler = object : ScriptReconciler {

            override val available: Boolean = false

            override suspend fun reconcile(asked: Reconciling): List<Reconciled> = error("No model to write with.")
        }
    }
}
