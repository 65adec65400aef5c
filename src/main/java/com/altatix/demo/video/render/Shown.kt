package com.altatix.demo.video.render

// An overlay shown from frame `from` until `until`, with optional text, ring and box.
data class Shown(val from: Int, val until: Int, val text: String? = null, val ring: Placed? = null, val box: Placed? = null) {
    // true when there is nothing to draw.
    val blank: Boolean get() = (text == null || text.isBlank()) && ring == null && box == null
}
