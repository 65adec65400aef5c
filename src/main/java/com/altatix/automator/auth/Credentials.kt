/*
 * Reads sign-in details from a properties-like file in a folder, falling back to environment
 * variables field by field.
 */
package com.altatix.automator.auth

import java.nio.file.Files
import java.nio.file.Path

/** An account to sign in with; [totpSecret] is the base32 secret of its one-time codes, when it has one. */
data class Credentials(
    val email: String,
    val password: String,
    val totpSecret: String? = null,
) {
    companion object {
        /**
         * The account kept in [folder]'s `credentials.properties` (`email`, `password`, `totp_secret`
         * lines, each value taken as written), or else the one [env] gives as `AUTOMATOR_EMAIL`,
         * `AUTOMATOR_PASSWORD` and `AUTOMATOR_TOTP_SECRET`; null without an email and a password.
         */
        fun load(folder: Path, env: Map<String, String> = System.getenv()): Credentials? {
            val file = folder.resolve("credentials.properties")
            // Lines without '=' and comment lines are dropped; keys are trimmed but values keep
            // their spaces, and a repeated key keeps its last value.
            val kept = if (Files.isRegularFile(file)) {
                Files.readAllLines(file)
                    .filter { it.contains('=') && !it.trimStart().startsWith("#") }
                    .associate { it.substringBefore('=').trim() to it.substringAfter('=') }
            } else {
                emptyMap()
            }
            // Each field is looked up on its own, so a file that holds only an email can take its
            // password from AUTOMATOR_PASSWORD.
            val email = kept["email"] ?: env["AUTOMATOR_EMAIL"]
            val password = kept["password"] ?: env["AUTOMATOR_PASSWORD"]
            val secret = kept["totp_secret"] ?: env["AUTOMATOR_TOTP_SECRET"]
            // A password only has to be non-empty, so one made of spaces is kept; a blank secret
            // becomes null.
            if (email.isNullOrBlank() || password.isNullOrEmpty()) return null
            return Credentials(email, password, secret?.takeIf { it.isNotBlank() })
        }
    }
}
