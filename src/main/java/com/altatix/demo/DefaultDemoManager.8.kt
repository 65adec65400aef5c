package com.altatix.demo

import com.altatix.client.Json
import com.altatix.client.request.DemoSceneEdit
import com.altatix.client.response.DemoJobResponse
import com.altatix.demo.export.DemoExporter
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class DefaultDemoManager : DemoManager {

    private val workspace: () -> Path?

    private val exporters: Map<String, DemoExporter>

    private val state: JobBook

    override suspend fun edit(id: String, scene: String, sceneEdit: DemoSceneEdit): DemoJobResponse {
        val root = workspace() ?: throw DemoException(409, "Open a folder first.")
        val demo = opened(id, root)
        val script = demo.script ?: throw DemoException(409, "This demo kept no scenes to edit.")
        if (script.scenes.none { it.id == scene }) {
            throw DemoException(404, "Demo $id has no scene $scene.")
        }

        // Edit on the kept script, check the result, and only then write anything: a rejected edit reaches nothing.
        val scenes = if (sceneEdit.remove) {
            script.scenes.filterNot { it.id == scene }
        } else {
            script.scenes.map { s ->
                if (s.id != scene) s else s.copy(
                    title = sceneEdit.title?.trim()?.takeIf(String::isNotEmpty) ?: s.title,
                    caption = sceneEdit.caption?.trim() ?: s.caption,
                )
            }
        }
        // Removing the only scene is refused here, before any file changes.
        if (scenes.isEmpty()) {
            throw DemoException(409, "A demo keeps at least one scene; delete the demo instead.")
        }
        val changed = script.copy(scenes = scenes)
        val problems = check(changed)
        if (problems.isNotEmpty()) {
            throw DemoException(400, problems.joinToString(" "))
        }

        // Scene lines live on both records; keep them reading the same.
        val titles = scenes.associate { it.id to it.title }
        // Checkpoints of a removed scene are dropped and the rest take the edited titles; getValue
        // cannot miss because of the filter above.
        val recording = demo.recording.copy(
            checkpoints = demo.recording.checkpoints
                .filter { it.id in titles }
                .map { it.copy(title = titles.getValue(it.id)) },
        )

        // runInterruptible lets coroutine cancellation interrupt the blocking write.
        runInterruptible(Dispatchers.IO) {
            Files.writeString(demo.dir.resolve("script.json"), Json.write(changed))
        }
        RecordingFiles.save(demo.dir, recording)

        val job = demo.job.copy(title = changed.title, recording = recording, script = changed)
        state.update { it + (id to job) }

        // With no checkpoints left there is nothing captured to republish, so the updated job is
        // returned as is.
        return if (recording.checkpoints.isEmpty()) {
            job
        } else {
            republish(demo.copy(job = job, script = changed, recording = recording), formatsOf(job))
        }
    }

    override suspend fun export(id: String, formats: List<String>): DemoJobResponse {
        val root = workspace() ?: throw DemoException(409, "Open a folder first.")
        val unknown = formats.filterNot(exporters::containsKey)
        // An empty list is refused too; its message then ends "not nothing".
        if (formats.isEmpty() || unknown.isNotEmpty()) {
            throw DemoException(
                400,
                "Export as ${exporters.keys.joinToString()}, not ${unknown.joinToString().ifEmpty { "nothing" }}.",
            )
        }
        val demo = opened(id, root)
        if (demo.recording.checkpoints.isEmpty()) {
            throw DemoException(409, "This demo has no captured scene to export.")
        }
        state.update { it + (id to demo.job) }
        // A format listed twice is exported once.
        return republish(demo, formats.distinct())
    }
}
