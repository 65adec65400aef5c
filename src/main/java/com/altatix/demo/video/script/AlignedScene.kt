/*
 * Pairs a scene's nullable lines with extras; steps merges non-null values, sorted ascending,
 * keeping duplicates.
 */
package com.altatix.demo.video.script

data class AlignedScene(
    val id: String,
    val lines: List<Int?>,
    val extras: List<Int>,
    val status: String,
) {
    /** non-null lines plus extras, sorted */
    val steps: List<Int> get() = (lines.filterNotNull() + extras).sorted()
}
