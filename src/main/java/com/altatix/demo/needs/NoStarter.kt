/*
 * Starting does nothing here: the ready probe is never called, and each result has no run id,
 * ready false, and a manual-start hint.
 */
package com.altatix.demo.needs

import com.altatix.client.request.DemoNeed

import java.nio.file.Path

/** Starts nothing. */
internal object NoStarter : NeedStarter {
    override suspend fun start(
        need: DemoNeed,
        workspace: Path,
        ready: suspend () -> Boolean,
    ) = NeedRun(
        runId = null,
        ready = false,
        problem = "Nothing can start ${need.name} here; run it yourself, then check again.",
    )
}
