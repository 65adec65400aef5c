/*
 * Scans a model reply for the first brace that opens a balanced span which parses as a JSON
 * object, and returns that text.
 */
package com.altatix.ai

import com.altatix.client.Json

/** Finds the JSON in a model's reply. */
object ModelJson {
    /**
     * The first JSON object in [reply], with any code fence or prose around it left out;
     * null when the reply holds none.
     */
    fun objectIn(reply: String): String? {
        var from = reply.indexOf('{')
        // A span that does not parse as an object, such as "{see below}" in prose, is skipped, and
        // the search resumes at the next brace, which may lie inside it.
        while (from >= 0) {
            val end = closing(reply, from)
            val candidate = if (end < 0) null else reply.substring(from, end + 1)
            if (candidate != null && runCatching { Json.mapper.readTree(candidate).isObject }.getOrDefault(false)) return candidate
            from = reply.indexOf('{', from + 1)
        }
        return null
    }

    /** The index of the brace that closes the one at [from], skipping braces inside strings; -1 when none does. */
    private fun closing(text: String, from: Int): Int {
        var depth = 0
        var quoted = false
        var escaped = false
        for (i in from until text.length) {
            val c = text[i]
            // Inside a string, a backslash makes the next character plain, so an escaped quote
            // does not end the string, and braces there never change the depth.
            if (quoted) {
                when {
                    escaped -> escaped = false
                    c == '\\' -> escaped = true
                    c == '"' -> quoted = false
                }
                continue
            }
            when (c) {
                '"' -> quoted = true
                '{' -> depth++
                '}' -> if (--depth == 0) return i
            }
        }
        return -1
    }
}
