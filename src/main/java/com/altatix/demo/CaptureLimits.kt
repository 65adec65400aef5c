package com.altatix.demo

/** Duration and size limits for a demo recording. */
data class CaptureLimits(
    val durationMs: Long = 120_000,
    val bytes: Long = 256L * 1024 * 1024
) {
    init {
        // 600_000 ms is 10 minutes; zero is rejected.
        require(durationMs in 1..600_000) { "Capture duration must be between 1 ms and 10 minutes." }
        require(bytes > 0) { "Capture byte limit must be positive." }
    }
}
