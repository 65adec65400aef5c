package com.altatix.demo.video

import com.altatix.client.request.VideoDemoEdit
import com.altatix.client.response.VideoDemoResponse
import com.altatix.demo.DemoException
import com.altatix.speech.SpeechService
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class VideoDemos(
    private val speech: SpeechService?,
    private val store: DemoStore,
    private val work: ConcurrentHashMap<String, WorkState>,
) : AutoCloseable {

    /**
     * Write a fresh script for a saved demo, guided by an optional note. A recorded demo,
     * or one with nothing to write a script from, is declined before any work starts.
     */
    suspend fun rewrite(id: String, note: String): VideoDemoResponse {
        val root = root()
        val file = store.read(root, id)
        if (file.recording != null) throw DemoException(
            409,
            "This demo is recorded: change its lines one by one, or start a new demo to write another script.",
        )
        if (file.source.isBlank() && file.scenes.isEmpty()) {
            throw DemoException(409, "There is nothing to write a script from.")
        }
        // A blank note is passed as no note.
        write(root, id, note.trim().ifEmpty { null })
        return get(id)
    }

    /**
     * Change a demo by hand: reword a scene or change its voice, remove a scene, change the
     * demo's voice, effect or title. Only what is sent changes.
     *
     * It is refused while the demo is busy, and when an edit names a scene the demo does
     * not have, a line longer than 600 characters, a voice the speech service does not know
     * or an unknown effect, or when it would leave the demo without a scene.
     */
    suspend fun edit(id: String, edit: VideoDemoEdit): VideoDemoResponse {
        val root = root()
        refuseWhileBusy(id)
        val file = store.read(root, id)
        // If an edit names the same scene twice, the last one wins.
        val sceneEdits = edit.scenes.associateBy { it.id }
        val unknown = sceneEdits.keys - file.scenes.map { it.id }.toSet()
        if (unknown.isNotEmpty()) {
            throw DemoException(400, "This demo has no scene ${unknown.joinToString()}.")
        }
        sceneEdits.values.forEach {
            // Lengths are counted before trimming, so surrounding spaces count toward the 600.
            if ((it.voice?.length ?: 0) > 600 ||
                (it.say?.length ?: 0) > 600
            ) {
                throw DemoException(400, "A line is at most 600 characters: say it in two scenes.")
            }
        }
        // A blank voice becomes null and skips the check; line 86 then clears the demo's voice,
        // while leaving it out keeps the old one.
        val voice = edit.voice?.trim()?.ifEmpty { null }?.also {
            if (speech?.voice(it) == null) throw DemoException(400, "There is no voice $it.")
        }
        val effect = edit.effect?.also {
            if (it !in VideoDemoResponse.EFFECTS) throw DemoException(
                400,
                "An effect is one of ${VideoDemoResponse.EFFECTS.joinToString()}, not $it.",
            )
        }
        val scenes = file.scenes.mapNotNull { scene ->
            val change = sceneEdits[scene.id] ?: return@mapNotNull scene
            if (change.remove) return@mapNotNull null
            // An absent line keeps the old one, but a blank line clears it: takeIf only keeps the
            // old line when no line was sent.
            val said = scene.copy(
                voice = change.voice?.trim() ?: scene.voice,
                say = change.say?.trim()?.ifEmpty { null } ?: scene.say.takeIf { change.say == null },
            )
            // A changed spoken line drops what was made from the old one.
            if (said.spoken() == scene.spoken()) said else said.copy(audio = null, duration = null)
        }
        // Only a demo that had scenes is refused; a demo that never had any can still be edited.
        if (scenes.isEmpty() && file.scenes.isNotEmpty()) {
            throw DemoException(409, "A demo keeps at least one scene; delete the demo instead.")
        }
        // The title is trimmed, then cut to 120 characters; a blank title keeps the old one.
        val named = edit.title?.trim()?.take(120)?.takeIf { it.isNotEmpty() }
        val changed = file.copy(
            title = named ?: file.title,
            titled = file.titled || named != null,
            scenes = scenes,
            voice = if (edit.voice == null) file.voice else voice,
            effect = effect ?: file.effect,
            updated = System.currentTimeMillis(),
        )
        // The updated time always changes, so it is left out; only real changes count as
        // rewriting.
        val rewrote = changed.scenes != file.scenes || changed.voice != file.voice ||
            changed.title != file.title || changed.effect != file.effect
        store.update(root, id, voice = rewrote) { _ -> changed }
        work.remove(id)
        refresh(root)
        speak(id, root)
        return get(id)
    }

}
