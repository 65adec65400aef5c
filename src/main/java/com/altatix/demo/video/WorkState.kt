package com.altatix.demo.video

/**
 * What a demo's background work is doing: its [state] ("writing", "fitting", "exporting"),
 * whether it is still [running], the progress text shown meanwhile, and the problem it ended with.
 */
internal data class WorkState(
    val state: String,
    val running: Boolean,
    val phase: String? = null,
    val problem: String? = null,
) {
    /** The new progress text, only while this work is running as [state]; otherwise unchanged. */
    fun doing(state: String?, phase: String?): WorkState =
        if (!running || this.state != state) this else copy(phase = phase)
}
