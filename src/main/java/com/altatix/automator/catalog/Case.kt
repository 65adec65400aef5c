/*
 * Names what a catalogued case gives a run: its identifying names and the workflow to play.
 */
package com.altatix.automator.catalog

import com.altatix.automator.scenario.Workflow

/** One case a run plays: its [workflow] of steps, named [name] and [title] within its [group]. */
interface Case {
    val name: String
    val title: String
    val group: String
    val workflow: Workflow
}
