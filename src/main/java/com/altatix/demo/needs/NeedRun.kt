package com.altatix.demo.needs

/**
 * What happened when a need was started, and whether the app is ready now. [problem] is a sentence
 * a tester can act on.
 */
data class NeedRun(
    val runId: String?,
    val ready: Boolean,
    val problem: String? = null,
)
