package com.altatix.demo.video

import com.altatix.client.request.VideoDemoEdit
import com.altatix.client.request.VideoDemoSceneEdit
import com.altatix.client.response.ChromeScriptResponse
import com.altatix.client.response.ChromeScriptScene
import com.altatix.client.response.VideoDemoResponse
import com.altatix.client.response.VideoDemoScreenLine
import com.altatix.demo.DemoException
import com.altatix.demo.chrome.ChromeFlows
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class VideoDemos(
    private val workspace: () -> Path?,
    private val recordings: ChromeFlows,
    scoped: Boolean = false,
) : AutoCloseable {

    private val store = DemoStore(scoped)
    private val armed = AtomicReference<String?>(null)
    /**
     * Without a workspace, or when listing fails, the list is empty.
     */
    private val demos: StateFlow<List<VideoDemoResponse>> =
        store.observe { runCatching { workspace()?.let(store::list) }.getOrNull().orEmpty() }
            .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * Give the scene playing at [atMs] (or, failing that, the last one started before it)
     * this voice line.
     */
    suspend fun sayAt(id: String, atMs: Long, voice: String): VideoDemoResponse {
        val demo = get(id)
        // The interval is half-open, so a time equal to a scene's untilMs belongs to the next
        // scene. If the time falls in a gap, the last scene started before it is used. A time
        // before the first scene, or a demo with no scenes, gets a 404.
        val scene = demo.scenes.firstOrNull { atMs in it.atMs until it.untilMs }
            ?: demo.scenes.lastOrNull { it.atMs <= atMs }
            ?: throw DemoException(404, "Nothing plays at that time in this demo.")
        return edit(
            id,
            VideoDemoEdit(
                scenes = listOf(VideoDemoSceneEdit(scene = scene.id, voice = voice, "")),
            ),
        )
    }

    /**
     * Make an existing recording with video this demo's take, disarm the demo if it was
     * waiting for one, and fit it.
     */
    suspend fun take(id: String, recording: String): VideoDemoResponse {
        val root = root()
        refuseWhileBusy(id)
        val made = recordings.recorded(recording)
        // Checked before the store update, so a recording without video leaves the demo untouched.
        if (made.video == null) throw DemoException(
            409,
            "This recording has no video, so no demo can be made of it. Record it again in Chrome.",
        )
        store.update(root, id, true) { demo ->
            demo.copy(plan = made.plan, recording = recording)
        }
        // Disarms only if this demo is the armed one; a different armed demo keeps waiting.
        armed.updateAndGet { current -> current.takeIf { it != id } }
        fit(root, id)
        return get(id)
    }

    /** Change the words and see the timings follow. The fit iterates; nothing moves by hand. */
    suspend fun edit(id: String, edit: VideoDemoEdit): VideoDemoResponse {
        val root = root()
        refuseWhileBusy(id)
        store.update(root, id) { demo ->
            edit.copy(scenes = edit.scenes.map { ask ->
                val cutAway = ask.cutAway ?: cutAwayAt(demo, ask.scene)
                // A cut-away, whether given or derived, is attached only when its source scene
                // still exists; otherwise the ask passes through as sent.
                if (cutAway == null || demo.scenes.none { it.id == cutAway.from }) ask
                else ask.copy(cutAway = cutAway)
            })
                .apply(demo)
                .copy(updatedAtMs = System.currentTimeMillis())
        }
        fit(root, id)
        return get(id)
    }

    /** Fit the existing take again. */
    suspend fun refit(id: String): VideoDemoResponse {
        val root = root()
        refuseWhileBusy(id)
        if (store.read(root, id).recording == null) throw DemoException(
            409,
            "This demo has no take yet: record it in Chrome first.",
        )
        fit(root, id)
        return get(id)
    }

    /**
     * Aim the next recording at this demo. Only one demo waits at a time; arming another
     * replaces it.
     */
    suspend fun arm(id: String): VideoDemoResponse {
        val root = root()
        store.read(root, id) // fails early if the demo is missing
        // Set only after the read succeeds, so a missing demo is never armed.
        armed.set(id)
        refresh(root)
        return get(id)
    }

    /** The armed demo as a ChromeScript for the next recording, or null if none waits. */
    suspend fun waiting(): ChromeScriptResponse? {
        val root = workspace() ?: return null
        val id = armed.get() ?: return null
        // A failed read, such as for an armed demo that was since removed, yields no script
        // instead of an error.
        val demo = runCatching { store.read(root, id) }.getOrNull() ?: return null
        if (demo.scenes.isEmpty()) return null
        return ChromeScriptResponse(
            id = demo.id,
            title = demo.title,
            scenes = demo.scenes.map { scene ->
                ChromeScriptScene(
                    id = scene.id,
                    voice = scene.voice,
                    screen = scene.screen.map { step ->
                        VideoDemoScreenLine(step.action, step.target, step.value, StepText.line(step))
                    },
                )
            },
        )
    }

}
