/*
 * Checks two rules that have no side effects: Totp.code against fixed times with known codes, and
 * Origins.requireLoopback against addresses that it must accept or refuse.
 */
package com.altatix.automator

import com.altatix.automator.auth.Totp
import com.altatix.automator.site.Origins
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.Test

class AutomatorRulesTest {
    @Test
    fun `one-time codes follow RFC 6238`() {
        // The RFC's SHA-1 secret "12345678901234567890" in base32; its 8-digit codes end in these 6.
        val secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"
        // Each key is a time in seconds, and Totp.code takes milliseconds, hence the
        // multiplication by 1000.
        mapOf(59L to "287082", 1_111_111_109L to "081804", 1_234_567_890L to "005924", 20_000_000_000L to "353130")
            .forEach { (seconds, code) -> assertEquals(code, Totp.code(secret, seconds * 1000), "at $seconds s") }
        // Written as people paste it: lower case, spaced, padded.
        assertEquals("287082", Totp.code("gezd gnbv gy3t qojq gezd gnbv gy3t qojq====", 59_000))
    }

    @Test
    fun `only addresses on this machine are driven`() {
        // Accepted: localhost, a subdomain of localhost, the IPv4 loopback address with a path,
        // and the IPv6 loopback address in brackets.
        listOf("http://localhost:5173", "https://app.localhost", "http://127.0.0.1:8080/x", "http://[::1]:3000")
            .forEach { Origins.requireLoopback(it) }
        // Refused: an outside host, hosts that only begin with localhost or the loopback address,
        // a scheme other than http or https, and an address without a scheme.
        listOf("http://example.com", "http://localhost.example.com", "http://127.0.0.1.nip.io", "ftp://localhost", "localhost:5173")
            .forEach { assertFailsWith<IllegalArgumentException>(it) { Origins.requireLoopback(it) } }
    }
}
