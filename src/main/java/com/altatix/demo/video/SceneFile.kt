package com.altatix.demo.video

import com.altatix.client.request.DemoStep
import com.altatix.client.request.DemoTarget
import com.altatix.client.request.NarratedScene
import com.altatix.client.response.SceneStatus

/**
 * One scene of a demo: the screen/voice/say triple plus where it stands in the record
 * (`lines`, `steps`, `highlight`, `heard`, `heardOf`) and its `status`.
 */
data class SceneFile(
    val id: String,
    val screen: List<DemoStep> = emptyList(),
    val voice: String = "",
    val say: String? = null,
    val status: String = SceneStatus.SCRIPTED,
    val lines: List<Int> = emptyList(),
    val steps: List<Int> = emptyList(),
    val highlight: DemoTarget? = null,
    val heard: String? = null,
    val heardOf: String? = null,
) {
    /** The line to speak: `say` when present and non-blank, else `voice`, trimmed. */
    fun spoken(): String = say?.trim()?.ifEmpty { null } ?: voice.trim()

    /** This scene as a [NarratedScene]. */
    fun scene(): NarratedScene = NarratedScene(id, screen, voice, say)
}
