/*
 * The companion factories build every link with one of three fixed kind strings, and only a demo
 * link carries a file.
 */
package com.altatix.notification

/** Where a notification leads: a demo (and one of its files), a recording, or a video demo. */
data class Link(val kind: String, val id: String, val file: String? = null) {
    companion object {
        fun demo(id: String, file: String?) = Link("demo", id, file)

        fun recording(id: String) = Link("recording", id)

        fun videoDemo(id: String) = Link("video-demo", id)
    }
}
