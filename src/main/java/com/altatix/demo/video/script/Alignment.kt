package com.altatix.demo.video.script

/**
 * Followed stays false when every line is null or there are no scenes, whatever loose holds.
 */
data class Alignment(
    val scenes: List<AlignedScene>,
    val loose: List<Int>,
) {
    /** true if any scene has at least one non-null line */
    val followed: Boolean get() = scenes.any { s -> s.lines.any { it != null } }
}
