package com.altatix.demo

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job

/**
 * Tracks work that runs for one demo job at a time.
 *
 * Work belongs to a job identifier while it runs. Starting through this slot enforces the
 * one-job limit and clears that tracking itself when the job ends for any reason, so the caller
 * cannot forget any of the failure paths.
 *
 * @property ended Runs when a job's work ends, with whether it was cancelled.
 */
internal class JobSlot(private val ended: (String, Boolean) -> Unit) {
    /** The one job that owns the studio. */
    @PublishedApi
    internal val busy = AtomicBoolean(false)

    /** Work running for each job. */
    @PublishedApi
    internal val running = ConcurrentHashMap<String, Job>()

    /** Whether a job owns the studio. */
    val taken: Boolean
        get() = busy.get()

    /**
     * Starts a new slot owner while holding the one-job lock.
     *
     * Setup does the checks that must hold before the job may start, while the lock stops another
     * job's setup from closing the same gap. When setup fails and no work is running, the lock is
     * freed here: this failure has already been answered, so nobody else is owed a release.
     *
     * @param refusal Thrown as a conflict when another job is running.
     * @param setup Runs under the lock and may throw.
     */
    inline fun <T> claim(refusal: String, setup: () -> T): T {
        if (!busy.compareAndSet(false, true)) {
            throw DemoException(409, refusal)
        }
        try {
            return setup()
        } catch (failure: Throwable) {
            // When setup already started work, its completion handler frees the slot, so only a
            // setup that started nothing clears it here.
            if (running.isEmpty()) busy.set(false)
            throw failure
        }
    }

    /** Whether a job's work is running. */
    fun running(id: String): Boolean =
        running.containsKey(id)

    /**
     * Frees the slot for a claim that will start no work after all.
     *
     * Only ever called by the owner of the claim, when it learns before anything ran that nobody
     * else will find out.
     */
    fun release() {
        busy.set(false)
    }

    /**
     * Starts work for a job; when the work ends for any reason, tracking and the slot are
     * cleared before observers are told.
     */
    fun <J : Job> start(id: String, work: J): J {
        // The job is tracked before its handler is registered and before it starts, so running()
        // reports it from its first moment.
        running[id] = work
        work.invokeOnCompletion { cause ->
            running.remove(id)
            // Cancellation counts as true only for a CancellationException cause; normal
            // completion and other failures pass false.
            ended(id, cause is CancellationException)
            busy.set(false)
        }
        work.start()
        return work
    }

    /** Waits for a job's work to give up its slot. No-op when the work is not running. */
    suspend fun cancel(id: String) {
        // join waits until the work has finished, so the caller returns only after the job is no
        // longer running.
        running[id]?.run {
            cancel()
            join()
        }
    }
}
