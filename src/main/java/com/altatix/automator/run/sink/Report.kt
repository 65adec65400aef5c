/*
 * Turns a RunResult into report.txt: the run's status first, then one line per case.
 */
package com.altatix.automator.run.sink

import com.altatix.automator.run.RunResult
import java.nio.file.Files

/** Writes a run's outcome, one line per case, to `report.txt` in the run's directory. */
class Report {
    fun write(result: RunResult) {
        // A missing step title reads as "browser setup"; only the problem's first line is kept,
        // and a null problem leaves it blank.
        val lines = listOf("${result.status}") + result.cases.map { case ->
            "${case.name}: ${case.status}" +
                (case.failure?.let { " at ${it.stepTitle ?: "browser setup"}: ${it.problem.orEmpty().lineSequence().first()}" } ?: "")
        }
        Files.writeString(result.directory.resolve("report.txt"), lines.joinToString("\n", postfix = "\n"))
    }
}
