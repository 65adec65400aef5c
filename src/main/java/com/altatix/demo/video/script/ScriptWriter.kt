package com.altatix.demo.video.script

import com.altatix.client.request.NarratedScript

/**
 * Turns how-to notes into the [NarratedScript] a walkthrough renders from.
 *
 * [NONE] stands in when there is no model to write with.
 */
interface ScriptWriter {

    /** True once a model is ready to write. */
    val available: Boolean

    /**
     * One [NarratedScript] for [asked].
     *
     * @throws IllegalStateException when there is no model to write with.
     */
    suspend fun write(asked: ScriptWriting): NarratedScript?

    companion object {

        /** The writer for a build with no model: never available, never writes. */
        val NONE: ScriptWriter = object : ScriptWriter {

            override val available: Boolean = false

            override suspend fun write(asked: ScriptWriting): NarratedScript? {
                // error() throws IllegalStateException, so this never returns a script or null;
                // checking available first, which is always false here, avoids the throw.
                error("No model to write with.")
            }
        }
    }
}
