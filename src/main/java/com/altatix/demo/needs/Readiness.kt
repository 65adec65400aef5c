package com.altatix.demo.needs

import com.altatix.demo.surface.web.Reachable

import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Is a need ready? A need names where a program on this machine listens, and ready means that
 * something answered there.
 *
 * Only `localhost` addresses get dialed, so this cannot become a way to reach the internet or a
 * LAN.
 */
object Readiness {

    /**
     * URI keeps the brackets around an IPv6 host, so both forms are listed.
     */
    private val LOCAL = setOf("localhost", "127.0.0.1", "::1", "[::1]")

    /** Why [address] cannot be a readiness address, in words a tester can act on; null when it is valid. */
    fun problem(address: String): String? {
        val uri = runCatching { URI(address) }.getOrNull()
            ?: return "\"$address\" is not an address."
        if (uri.scheme !in setOf("http", "https", "tcp")) return "\"$address\" must start with http://, https:// or tcp://."
        // A missing host is null, which is not in the set, so it fails here too.
        if (uri.host?.lowercase() !in LOCAL) return "\"$address\" must be on this machine (localhost)."
        // URI gives -1 when no port is written.
        if (uri.scheme == "tcp" && uri.port <= 0) return "\"$address\" needs a port."
        return null
    }

    /** True when something answered at [address]: an HTTP response, or an open `tcp://host:port`. */
    suspend fun check(address: String): Boolean {
        // Validated again so that only local hosts are ever dialed.
        if (problem(address) != null) return false
        val uri = URI(address)
        if (uri.scheme != "tcp") return Reachable.check(address)
        return runInterruptible(Dispatchers.IO) {
            runCatching {
                // The socket needs the host without brackets. A refusal or the 800 ms timeout
                // counts as not ready.
                Socket().use { it.connect(InetSocketAddress(uri.host.trim('[', ']'), uri.port), 800) }
                true
            }.getOrDefault(false)
        }
    }
}
