package com.altatix.demo.video

import com.altatix.client.response.VideoDemoChange

/** A demo with its scenes and changes. */
data class DemoFile(
    val id: String,
    val title: String,
    val createdAt: Long,
    val updatedAt: Long,
    val source: String = "",
    val origin: String = "",
    val recording: String? = null,
    val scenes: List<SceneFile> = emptyList(),
    val changes: List<VideoDemoChange> = emptyList(),
    val note: String? = null,
    val voice: String? = null,
    val titled: Boolean = false,
    val effect: String = "zoom",
)
