/*
 * Computes six-digit time-based one-time codes from a base32 secret.
 */
package com.altatix.automator.auth

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Time-based one-time codes (RFC 6238): base32 secret, 30-second steps, 6 digits, HMAC-SHA1. */
object Totp {
    fun code(secret: String, atMillis: Long = System.currentTimeMillis()): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(base32(secret), "HmacSHA1"))
        // The counter is the number of whole 30-second steps since the epoch, as an 8-byte
        // big-endian value; 59999 ms gives step 1.
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(atMillis / 1000 / 30).array())
        // The low four bits of the last byte choose where four bytes are read, and the top bit is
        // masked off so the number is never negative.
        val at = hash.last().toInt() and 0x0f
        val binary = ((hash[at].toInt() and 0x7f) shl 24) or
            ((hash[at + 1].toInt() and 0xff) shl 16) or
            ((hash[at + 2].toInt() and 0xff) shl 8) or
            (hash[at + 3].toInt() and 0xff)
        // Short codes are padded, so 42 becomes 000042.
        return (binary % 1_000_000).toString().padStart(6, '0')
    }

    /** Decodes base32, ignoring case, spaces, dashes and padding. */
    private fun base32(secret: String): ByteArray {
        val out = ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (c in secret.uppercase()) {
            if (c.isWhitespace() || c == '-' || c == '=') continue
            val value = ALPHABET.indexOf(c)
            require(value >= 0) { "The one-time code secret is not base32." }
            buffer = (buffer shl 5) or value
            bits += 5
            // Each character adds five bits; whenever eight are held, the top eight go out as a
            // byte and only the leftover bits stay, so eight characters give five bytes.
            if (bits >= 8) {
                bits -= 8
                out.write((buffer shr bits) and 0xff)
                buffer = buffer and ((1 shl bits) - 1)
            }
        }
        return out.toByteArray()
    }

    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
}
