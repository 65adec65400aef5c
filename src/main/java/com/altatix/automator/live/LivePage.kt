/*
 * One snapshot of the live window; url() returns the url property.
 */
package com.altatix.automator.live

/** What the live window shows: its address, whether it is still loading, and why it did not load. */
data class LivePage(
    val url: String,
    val loading: Boolean,
    val problem: String? = null,
) {
    fun url(): String = url
}
