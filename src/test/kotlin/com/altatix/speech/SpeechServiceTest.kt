/*
 * These tests check SpeechService rooted at a temporary directory. After say renders a voice and
 * text, found and cached must return the same result. An unknown voice makes voice return null and
 * makes say throw, and nothing is written to the directory.
 */
package com.altatix.speech

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SpeechServiceTest {
    @Test
    fun `say makes a WAV that is found afterwards`(@TempDir dir: Path) = runBlocking<Unit> {
        val speech = SpeechService(dir)
        val voice = assertNotNull(speech.voice("en"))
        // Before say runs, found has nothing for this voice and text.
        assertNull(speech.found(voice, "Open the clients."))
        val said = speech.say(voice, "Open the clients.")
        assertTrue(said.durationMs > 0)
        // Both lookups return a result equal to what say produced.
        assertEquals(said, speech.found(voice, "Open the clients."))
        assertEquals(said, speech.cached(voice, "Open the clients."))
    }

    @Test
    fun `an unknown voice is null and says nothing`(@TempDir dir: Path) = runBlocking<Unit> {
        val speech = SpeechService(dir)
        assertNull(speech.voice("nosuchvoice"))
        assertFailsWith<SpeechException> { speech.say("nosuchvoice", "Hello.") }
        // The failed say must leave the directory empty.
        assertEquals(0, Files.list(dir).use { it.count() })
    }
}
