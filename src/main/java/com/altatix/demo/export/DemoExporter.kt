package com.altatix.demo.export

import com.altatix.demo.present.DemoTimeline
import java.nio.file.Path

/**
 * Renders a [DemoTimeline] over a [recording] into the deliverables of one [format] under [out].
 * Returns the files written.
 */
interface DemoExporter {
    val format: String
    /**
     * A list, because one format may yield several deliverables under out.
     */
    suspend fun export(timeline: DemoTimeline, recording: Path, out: Path): List<ExportedFile>
}
