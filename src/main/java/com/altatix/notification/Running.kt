/*
 * Notifier.begin hands back a Running that hears how the work ended. NONE, which Notifier.NONE
 * returns, drops every call.
 */
package com.altatix.notification

/** Work that a [Notifier] was told of, until it ends. */
interface Running {
    fun done(summary: String)

    fun failed(problem: String)

    fun cancelled()

    companion object {
        internal val NONE = object : Running {
            override fun done(summary: String) = Unit

            override fun failed(problem: String) = Unit

            override fun cancelled() = Unit
        }
    }
}
