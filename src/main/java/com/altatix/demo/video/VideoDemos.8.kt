package com.altatix.demo.video

import com.altatix.client.response.SceneStatus
import com.altatix.client.response.VideoDemoChange
import com.altatix.demo.DemoException
import com.altatix.demo.chrome.ChromeFlows
import com.altatix.demo.video.script.AskedLine
import com.altatix.demo.video.script.Reconciling
import com.altatix.demo.video.script.ReconcilingScene
import com.altatix.demo.video.script.ScriptAlign
import com.altatix.demo.video.script.ScriptReconciler
import java.nio.file.Path
import java.util.concurrent.CancellationException

class VideoDemos(
    config: Config,
) : AutoCloseable {
    private val reconciler = ScriptReconciler(config.studio)

    /**
     * Line the demo script up with what the take recorded, and say where the two differ.
     *
     * A take that follows the script keeps its scenes; only the scenes that differ from the take
     * are written again, and only when AI is on. A take that does not follow the script is
     * rebuilt from its steps instead; with AI off, each step becomes one scene with a plain line.
     */
    private suspend fun fitted(
        root: Path,
        file: DemoFile,
        recorded: ChromeFlows.Recorded,
    ): Fitted {
        val flow = recorded.flow
        val steps = flow.steps
        if (file.scenes.isNotEmpty()) {
            doing(root, file.id, "fitting", "Lining up the ${steps.size} steps you did with the script")
        }
        val alignment = ScriptAlign.of(file.scenes.map { it.scene() }, steps)
        val times = steps.map { it.at }
        val endpoints = endpoints()
        // Built before the branch because both the rebuild and the extra lines of a followed take
        // describe steps together with their calls.
        val calls = StepCalls.of(times, flow.requests, endpoints)

        // A take that moved on is rebuilt from what it did, not squeezed into scenes that no
        // longer fit it.
        if (file.scenes.isEmpty() || !alignment.followed) {
            // Indices keep their place in the whole take, so steps with no draft leave gaps rather
            // than shifting the later ones.
            val done = steps.indices.filter { StepText.draft(steps[it]) != null }
            if (done.isEmpty()) {
                throw DemoException(
                    409,
                    "Nothing a viewer would notice was recorded: click through the flow and record it again.",
                )
            }
            // The scenes are drafted from the take instead of the script: that fact survives
            // every outcome below, so the studio can say it rather than read as if the script
            // had survived the recording.
            val note =
                if (file.scenes.isNotEmpty()) {
                    "The take does not follow the script, so the scenes were written from what was recorded."
                } else {
                    null
                }
            // Without AI there is no judgement here, only the clicks themselves: one step, one
            // scene, and a plain line.
            if (!reconciler.available) {
                // Ids count from one: step index 0 becomes "step-1", and index 4 becomes "step-5".
                val written =
                    done.map { index ->
                        SceneFile(
                            id = "step-${index + 1}",
                            screen = listOf(fittedAsStep(steps, index)),
                            voice = StepText.draft(steps[index]) ?: "",
                            status = "written",
                            lines = listOf(index),
                            steps = listOf(index),
                        )
                    }
                // With no script the note is null and only the AI message is left. Otherwise the
                // two are joined with a single space.
                return Fitted(
                    written,
                    emptyList(),
                    listOfNotNull(
                        note,
                        "AI is off, so each step got a plain line. Turn it on and fit the take again for a narration.",
                    ).joinToString(" "),
                )
            }
            doing(root, file.id, "fitting", "Writing the scenes and what the narrator says from the ${done.size} steps you did")
            val rebuilt =
                Reconciling(
                    title = file.title,
                    flow = flow.origin,
                    scenes = emptyList(),
                    lines = done.map { fittedLine(calls, steps, it) },
                    source = file.source,
                )
            val written =
                reconciler.reconcile(rebuilt).map { drafted ->
                    SceneFile(
                        id = drafted.id,
                        screen = drafted.steps.map { stepIndex -> fittedAsStep(steps, stepIndex) },
                        voice = drafted.voice,
                        say = drafted.say,
                        status = "written",
                        lines = drafted.steps,
                        steps = drafted.steps,
                    )
                }
            // No changes are listed, because the rebuilt scenes have no voice the author wrote to
            // compare against.
            return Fitted(written, emptyList(), note)
        }

        // A take that follows is fitted scene by scene; only a line that actually differs from
        // the take costs anything, and then only when AI is available to write it.
        val linedUp =
            file.scenes.zip(alignment.scenes).map { (scene, drawn) ->
                scene.copy(
                    status = drawn.status,
                    lines = drawn.lines.map { it ?: -1 },
                    steps = drawn.steps,
                    highlight = null,
                )
            }
        val differing = linedUp.filter { it.status in SceneStatus.DIFFERS }
        // Nothing differs, so no AI call is made and the script's voices stand as written.
        if (differing.isEmpty()) {
            return Fitted(linedUp, emptyList(), null)
        }
        // One differing scene reads "1 line"; three read "3 lines".
        val evidence = "${differing.size} line${if (differing.size == 1) "" else "s"}"
        if (!reconciler.available) {
            return Fitted(
                linedUp,
                emptyList(),
                "AI is off, so $evidence that differ from the take were not written again. Turn it on and fit the take again.",
            )
        }
        // The index here matches linedUp, so picture and names look at the same scene that is
        // being asked about.
        val asked =
            linedUp
                .zip(alignment.scenes)
                .mapIndexed { sceneIndex, (scene, drawn) ->
                    val needsIt = scene.status in SceneStatus.DIFFERS
                    // A screen step is pinned only when it lined up with a recorded step. An
                    // unaligned line (null, turned into -1 above) or an index past the end of
                    // lines reads as -1, so it is not pinned.
                    ReconcilingScene(
                        id = scene.id,
                        voice = scene.voice,
                        lines =
                            scene.screen.mapIndexed { screenIndex, step ->
                                AskedLine(
                                    step = StepText.line(step),
                                    pinned = scene.lines.getOrElse(screenIndex) { -1 } >= 0,
                                )
                            },
                        tookLines = drawn.extras.map { fittedLine(calls, steps, it) },
                        drifted = needsIt,
                        picture = if (needsIt) picture(recorded, linedUp, sceneIndex) else null,
                        targets = if (needsIt) names(flow, linedUp, sceneIndex) else emptyList(),
                    )
                }
        val reconciling =
            Reconciling(
                title = file.title,
                flow = flow.origin,
                scenes = asked,
                source = file.source,
            )
        doing(root, file.id, "fitting", "Writing again the $evidence that no longer match what you did")
        val drafted =
            try {
                reconciler.reconcile(reconciling)
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so a cancelled fit stops instead of being reported
                // below as lines that could not be written again.
                throw failure
            } catch (failure: Exception) {
                // On failure the scenes keep their alignment and their original voices. A failure
                // without a message is named by its class instead.
                return Fitted(
                    linedUp,
                    emptyList(),
                    "$evidence that differ from the take could not be written again (${failure.message ?: failure.javaClass.simpleName}). Fit the take again to retry.",
                )
            }
        val byId = drafted.associateBy { it.id }
        // Reported against the voice the author wrote, before any of it is replaced: reporting
        // against a voice already rewritten would be comparing a line to itself.
        val changes =
            differing.mapNotNull { scene ->
                val redone = byId[scene.id] ?: return@mapNotNull null
                // A rewrite that came back with the same voice is not reported as a change.
                if (redone.voice == scene.voice) return@mapNotNull null
                VideoDemoChange(scene.id, scene.voice, redone.voice, redone.why)
            }
        // A scene missing from the reply keeps its voice and alignment untouched.
        val reconciled =
            linedUp.map { scene ->
                val redone = byId[scene.id] ?: return@map scene
                // The last two fields are cleared along with the rewritten voice.
                scene.copy(
                    scene.id,
                    scene.screen,
                    voice = redone.voice,
                    say = redone.say,
                    status = scene.status,
                    lines = scene.lines,
                    steps = scene.steps,
                    highlight = redone.highlight,
                    null,
                    null,
                )
            }
        return Fitted(reconciled, changes, null)
    }
}
