/*
 * Each begin call returns the Running that later reports how that work ended.
 */
package com.altatix.notification

/** Tells the person about long work: it begins, then ends done, failed or cancelled. */
fun interface Notifier {
    fun begin(work: Work): Running

    companion object {
        /** Tells nobody. */
        val NONE = Notifier { _ -> Running.NONE }
    }
}
