/*
 * Defines how demo credentials and sign-in sessions are loaded, stored and kept for a root path
 * and origin. Studio passes each call straight to a StudioBrowser, while NONE stores nothing: load
 * gives null and save always throws.
 */
package com.altatix.demo

import com.altatix.automator.auth.Credentials
import com.altatix.demo.live.StudioBrowser
import java.nio.file.Path

interface DemoAccounts {
    fun load(root: Path, origin: String): Credentials?
    fun save(root: Path, origin: String, credentials: Credentials)
    suspend fun keepSession(root: Path, origin: String)

    class Studio(private val studio: StudioBrowser) : DemoAccounts {
        override fun load(root: Path, origin: String): Credentials? =
            studio.account(root, origin)

        override fun save(root: Path, origin: String, credentials: Credentials) {
            studio.saveAccount(root, origin, credentials)
        }

        override suspend fun keepSession(root: Path, origin: String) {
            studio.keepSignIn(root, origin)
        }
    }

    companion object {
        val NONE: DemoAccounts = object : DemoAccounts {
            override fun load(root: Path, origin: String): Credentials? = null
            // Declared as Nothing because it can only throw, and the 503 status travels with the
            // DemoException.
            override fun save(root: Path, origin: String, credentials: Credentials): Nothing {
                throw DemoException(503, "Accounts cannot be kept here.")
            }

            // Keeping a session does nothing here, unlike save, which fails.
            override suspend fun keepSession(root: Path, origin: String) = Unit
        }
    }
}
