/*
 * Turns a line's audio file back into heard text; available tells whether heard can be called.
 */
package com.altatix.demo.video

import java.nio.file.Path

/**
 * Listens to a line read aloud and says what it heard, so the words can be compared with the
 * script. [NONE] stands in when nothing can listen.
 */
interface VoiceCheck {
    val available: Boolean

    /** What is heard in [file], the audio made from [words]. */
    suspend fun heard(words: String, file: Path): String

    companion object {
        /** Never available, never listens. */
        val NONE: VoiceCheck = object : VoiceCheck {
            override val available: Boolean = false

            // NONE reports available as false and throws IllegalStateException from heard, so
            // check available before calling it.
            override suspend fun heard(words: String, file: Path): String = error("Nothing can listen to the voice.")
        }
    }
}
