package com.altatix.demo.present

import com.altatix.client.response.DemoBox

/** One step of the timeline, positioned on the clock. */
data class TimelineScene(
    val id: String,
    /** `card` or `frame`. */
    val kind: String,
    val title: String,
    /** Shown over a frame, or below a card's title. Blank draws nothing. */
    val caption: String,
    /** Recording-relative image, for a frame; null for a card. */
    val image: String?,
    /** The coordinate space the [focus] was measured in. */
    val frameWidth: Int,
    val frameHeight: Int,
    /** Element to ring; null for none. */
    val focus: DemoBox?,
    val zoom: Double,
    val startMs: Long,
    val durationMs: Long,
)
