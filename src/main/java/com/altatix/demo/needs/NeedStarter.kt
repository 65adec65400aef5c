/*
 * Contract for starting a need in a workspace and reporting a NeedRun; NONE falls back to
 * NoStarter.
 */
package com.altatix.demo.needs

import com.altatix.client.request.DemoNeed

import java.nio.file.Path

interface NeedStarter {
    suspend fun start(need: DemoNeed, workspace: Path, ready: suspend () -> Boolean): NeedRun

    companion object {
        val NONE: NeedStarter = NoStarter
    }
}
