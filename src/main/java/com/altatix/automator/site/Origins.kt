/*
 * Checks that an address points at this machine before it is used.
 */
package com.altatix.automator.site

import java.net.URI

object Origins {
    /** Throws IllegalArgumentException unless [origin] is an http(s) address on this machine. */
    fun requireLoopback(origin: String) {
        val uri = runCatching { URI(origin) }.getOrNull()
        require(uri != null && (uri.scheme == "http" || uri.scheme == "https") && !uri.host.isNullOrEmpty()) {
            "\"$origin\" is not an http:// or https:// address."
        }
        // URI keeps IPv6 brackets in the host, so [::1] is matched as ::1; other spellings of that
        // address are not.
        val host = uri.host.removePrefix("[").removeSuffix("]").lowercase()
        require(host == "localhost" || host.endsWith(".localhost") || host == "::1" || LOOPBACK_V4.matches(host)) {
            "$host is not this machine."
        }
    }

    private val LOOPBACK_V4 = Regex("127(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}")
}
