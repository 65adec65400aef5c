/*
 * Maps a site's origin to its storage-state file.
 */
package com.altatix.automator.auth

import java.net.URI
import java.nio.file.Path

/** Where each site's sign-ins (a Playwright storage-state file) are kept. */
object Sessions {
    /** One `.json` per site under [home]'s `sessions` folder, named after [origin]'s scheme, host and port. */
    fun file(home: Path, origin: String): Path {
        val uri = URI(origin)
        val port = if (uri.port > 0) uri.port else if (uri.scheme == "https") 443 else 80
        val name = "${uri.scheme}-${uri.host}-$port".replace(Regex("[^A-Za-z0-9.-]"), "_")
        return home.resolve("sessions").resolve("$name.json")
    }
}
