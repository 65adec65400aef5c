package com.altatix.demo.surface

/**
 * The part of one action a surface declares: its field shape and what it means.
 */
data class StepShape(
    /** Whether the step names a target. */
    val target: Boolean,
    /** Whether the step carries an entered value. */
    val value: Boolean,
    /** The action, in terms of the surface's own verb. */
    val means: String,
)
