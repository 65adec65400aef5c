package com.altatix.demo.surface.web

import com.altatix.automator.site.Origins
import com.altatix.client.Json
import com.altatix.client.request.DemoScript
import com.altatix.client.response.DemoCaptureStatus
import com.altatix.client.response.DemoRecording
import com.altatix.demo.BrowserCapture
import com.altatix.demo.CaptureCheckpoint
import com.altatix.demo.CapturePlan
import com.altatix.demo.RecordingFiles
import com.altatix.demo.surface.DemoSurface
import com.altatix.demo.surface.StepShape
import com.altatix.demo.surface.SurfaceSession
import java.nio.file.Path
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * The web demo, recorded in a browser: the steps come from [WebSteps], and [BrowserCapture] walks
 * through them.
 *
 *  1. Is anything answering at the address? If so, use it.
 *  2. Otherwise, the [launcher] is asked to start the app.
 *
 * An app started here is stopped again once the recording is over, however it ended. When no app
 * can be reached, the recording fails before the browser opens.
 */
class WebSurface(private val headless: Boolean = false, private val recordVideo: Boolean = false,
                 private val launcher: AppLauncher = AppLauncher.NONE,
                 private val signedIn: (workspace: Path, app: String) -> Path? = { _, _ -> null }) : DemoSurface {

    override val kind = "web"

    override val actions: Map<String, StepShape> = WebSteps.ACTIONS

    /** Everything about a web demo it can be told without starting a browser. */
    override fun check(script: DemoScript): List<String> {
        val problems = mutableListOf<String>()

        val origin = script.origin
        if (origin.isNullOrBlank()) {
            problems += "A web demo needs the running app's address, such as http://localhost:5173."
        } else runCatching { Origins.requireLoopback(origin) }.onFailure {
            problems += "The app's address must be on this machine (localhost): ${it.message}"
        }

        // Setup steps are checked with the same rules as scene steps.
        val steps = script.setup + script.scenes.flatMap { it.steps }

        // navigate and route take paths on the app.
        steps.filter { it.action == "navigate" || it.action == "route" }
            .filterNot { it.value.orEmpty().startsWith("/") }
            .forEach { problems += "${it.action} takes a path on the app that starts with /, not \"${it.value}\"." }

        (steps.mapNotNull { it.target } + script.scenes.mapNotNull { it.focus })
            .forEach { target ->
                if (target.by == "role" && target.role != null && WebSteps.roleOrNull(target.role) == null)
                    problems += "\"${target.role}\" is not an ARIA role the recorder knows (button, link, heading, textbox, …)."
            }

        for (mock in script.mocks) {
            val name = "${mock.method} ${mock.path}"
            // The method is uppercased before the lookup, so any letter case is accepted.
            if (mock.method.uppercase() !in METHODS)
                problems += "Mock $name: method must be one of ${METHODS.joinToString()}."
            if (!mock.path.startsWith("/")) problems += "Mock $name: its path starts with /."
            // Both ends are inclusive: 100 and 599 pass, 600 does not.
            if (mock.status !in 100..599) problems += "Mock $name: status ${mock.status} is not an HTTP status."
            if (mock.body.length > MAX_BODY) problems += "Mock $name: its body is longer than $MAX_BODY characters."

            // Placeholders like {{name}} are replaced before the body is parsed as JSON.
            val sample = mock.body.replace(Regex("""\{\{\s*[A-Za-z][A-Za-z0-9_]*\s*}}"""), "x")
            // The JSON check runs only when the content type mentions json and the body is not
            // blank, so an empty JSON body passes.
            if (mock.contentType.contains("json") && sample.isNotBlank() &&
                runCatching { Json.mapper.readTree(sample) }.isFailure
            ) problems += "Mock $name: its body is not valid JSON."
        }

        // Methods are compared uppercased, so "get /a" and "GET /a" count as the same mock. Each
        // repeated pair is reported once, however many times it appears.
        script.mocks.groupBy { it.method.uppercase() to it.path }
            .filterValues { it.size > 1 }
            .keys.forEach { (method, path) -> problems += "Mock $method $path is given twice." }

        return problems
    }

    override suspend fun record(script: DemoScript, session: SurfaceSession): DemoRecording {
        // Assumes check() has already passed; a script without an origin throws here before any
        // phase is reported.
        val origin = requireNotNull(script.origin)
        session.onPhase("Checking $origin")

        // An app that already answers is used as it is and is never stopped by this surface.
        if (Reachable.check(origin)) return capture(script, session)

        val app = try {
            launcher.start(origin, session.workspace, session.onPhase)
        } catch (e: AppNotStarted) {
            return failed(script, session, e.message)
        }
        // A null from the launcher means nothing could be started for this origin, which differs
        // from a start that was attempted and failed.
        if (app == null) return failed(script, session,
            "Nothing answers at $origin, and nothing here could be started for it. Start the app from the Run panel, or change the address.")

        try {
            // The app answers where it says it does, not where the script guessed.
            return capture(script.copy(origin = app.url), session)
        } finally {
            // Stop the app once the recording is over, however it ended.
            withContext(NonCancellable) { app.stop() }
        }
    }

    /** A failed recording, saved in the session's directory with the problem that stopped it. */
    private suspend fun failed(script: DemoScript, session: SurfaceSession, problem: String?): DemoRecording {
        // startedAt and endedAt share one timestamp because the recording ends as soon as it is
        // created.
        val now = System.currentTimeMillis()
        return DemoRecording(
            startedAt = now,
            id = session.directory.fileName.toString(),
            title = script.title,
            workspace = session.workspace.toString(),
            origin = script.origin.orEmpty(),
            endedAt = now,
            status = DemoCaptureStatus.FAILED,
            videos = emptyList(),
            problem = problem,
            surface = kind)
            .also { RecordingFiles.save(session.directory, it) }
    }

    private suspend fun capture(script: DemoScript, session: SurfaceSession): DemoRecording {
        val scenes = script.scenes.size
        val plan = CapturePlan(
            title = script.title,
            origin = requireNotNull(script.origin),
            recordVideo = recordVideo,
            session = signedIn(session.workspace, requireNotNull(script.origin)),
            // Mocks are registered before the setup steps run.
            prepare = if (script.setup.isEmpty() && script.mocks.isEmpty()) null else {
                {
                    // Uppercased the same way check() compares it, so a lowercase method in the
                    // script registers as the checked one.
                    script.mocks.forEach { answer(it.method.uppercase(), it.path, it.status, it.contentType, it.body) }
                    script.setup.forEach { WebSteps.perform(this, it) }
                }
            },
            checkpoints = script.scenes.map { scene ->
                val focus = scene.focus?.let(WebSteps::target)
                // A scene without a focus gets an empty map rather than a null entry.
                CaptureCheckpoint(scene.id, scene.title, focus?.let { mapOf("focus" to it) } ?: emptyMap()) {
                    scene.steps.forEach { WebSteps.perform(this, it) }
                    // Bring the focused element into view once the steps are done
                    if (focus != null) {
                        reveal(focus)
                        visible(focus)
                    }
                }
            })
        session.onPhase("Opening ${plan.origin}")
        // Counts scenes as the browser reports them, so a three-scene script shows "Scene 1 of 3:
        // …" through "Scene 3 of 3: …".
        var scene = 0
        return BrowserCapture(session.limits).capture(plan, session.directory, session.workspace, headless) { title ->
            session.onPhase("Scene ${++scene} of $scenes: $title")
        }
    }

    private companion object {
        /**
         * Compared against String.length, so it counts UTF-16 chars, not bytes.
         */
        const val MAX_BODY = 200_000
        val METHODS = setOf("GET", "POST", "PUT", "PATCH", "DELETE")
    }
}
