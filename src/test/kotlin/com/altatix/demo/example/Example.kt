/*
 * Records one demo script from the command line through DefaultDemoManager, using web and terminal
 * surfaces, HTML and video exporters and a live capturer, then prints the job's outcome and its
 * exports. One StudioBrowser backs both the capturer and the accounts. It is closed only after the
 * use block has closed the manager.
 */
package com.altatix.demo.example

import com.altatix.client.Json
import com.altatix.client.request.DemoRecordRequest
import com.altatix.client.request.DemoScript
import com.altatix.client.response.DemoJobStatus
import com.altatix.demo.DefaultDemoManager
import com.altatix.demo.DemoAccounts
import com.altatix.demo.capture.LiveCapture
import com.altatix.demo.export.HtmlExporter
import com.altatix.demo.export.VideoExporter
import com.altatix.demo.live.StudioBrowser
import com.altatix.demo.surface.terminal.TerminalSurface
import com.altatix.demo.surface.web.WebSurface
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Records a demo script the way the host does.
 *
 * Arguments: the workspace folder, the demo home (outside the workspace), the script JSON file.
 */
fun main(args: Array<String>) = runBlocking {
    require(args.size == 3) { "usage: Example WORKSPACE HOME SCRIPT.json" }
    val workspace = Path.of(args[0]).toAbsolutePath()
    val home = Path.of(args[1]).toAbsolutePath()
    val script = Json.mapper.readValue(Files.readString(Path.of(args[2])), DemoScript::class.java)
    val studio = StudioBrowser({ home }, { workspace })
    DefaultDemoManager(
        home = { home },
        workspace = { workspace },
        surfaces = listOf(WebSurface(headless = true), TerminalSurface()),
        exporters = listOf(HtmlExporter(), VideoExporter()),
        capturer = LiveCapture(studio),
        accounts = DemoAccounts.Studio(studio),
    ).use { manager ->
        val id = manager.record(DemoRecordRequest(script)).id
        // jobs is a flow of job lists: the first list in which this job has left RECORDING and
        // EXPORTING ends the wait, and the job is taken from that list.
        val job = manager.jobs.first { jobs ->
            jobs.any { it.id == id && it.status != DemoJobStatus.RECORDING && it.status != DemoJobStatus.EXPORTING }
        }.first { it.id == id }
        // The error follows in parentheses only when there is one.
        println("${job.title}: ${job.status}${job.error?.let { " ($it)" } ?: ""}")
        job.exports.forEach { println("  ${it.format} ${it.name} ${it.bytes} bytes") }
    }
    studio.close()
}
