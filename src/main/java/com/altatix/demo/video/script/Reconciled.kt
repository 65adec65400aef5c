package com.altatix.demo.video.script

import com.altatix.client.request.DemoTarget

/** A reconciled scene. */
data class Reconciled(
    val id: String,
    val voice: String,
    /** Text to say, or null to say nothing. */
    val say: String? = null,
    /** The element to highlight, or null for none. */
    val highlight: DemoTarget? = null,
    /** Empty when no reason is given. */
    val why: String = "",
    /** The script step numbers behind this scene. */
    val steps: List<Int> = emptyList(),
)
