package com.altatix.demo.capture

import com.altatix.automator.auth.Credentials
import com.altatix.client.request.DemoStep
import com.altatix.client.response.DemoLookResponse
import com.altatix.demo.DemoException

/**
 * Drives a browser against an origin and captures what it shows.
 *
 * Callers only orchestrate; the browser lives behind this interface.
 */
interface SceneCapturer {

    /**
     * Open [path] on [origin], run [steps] and return what the page then shows.
     */
    suspend fun look(
        origin: String,
        path: String?,
        steps: List<DemoStep> = emptyList(),
    ): DemoLookResponse

    /**
     * Open a session against [origin], starting at [start], and run [work] in it.
     */
    suspend fun <T> session(origin: String, start: String?, work: suspend CaptureSession.() -> T): T?

    /**
     * Sign in to [origin] by bot with [credentials] and return the signed-in result.
     */
    suspend fun botSignIn(origin: String, credentials: Credentials): DemoLookResponse

    /**
     * Wait up to [timeoutMs] for a sign-in to [origin] and return the signed-in result.
     *
     * @param timeoutMs how long to wait for the sign-in to complete.
     */
    suspend fun awaitSignIn(origin: String, timeoutMs: Long): DemoLookResponse

    /**
     * The app shown in the embedded browser, or null when none is shown.
     */
    fun shownApp(): String? = null

    companion object {

        /** A capturer that refuses every call with a 503 [DemoException]. */
        val NONE: SceneCapturer = object : SceneCapturer {
            /**
             * Unavailable.
             */
            override suspend fun look(origin: String, path: String?, steps: List<DemoStep>): DemoLookResponse =
                throw DemoException(503, "Demos cannot be captured here.")

            /**
             * Unavailable.
             */
            override suspend fun awaitSignIn(origin: String, timeoutMs: Long): DemoLookResponse =
                throw DemoException(503, "Demos cannot be captured here.")

            /**
             * Unavailable.
             */
            override suspend fun botSignIn(origin: String, credentials: Credentials): DemoLookResponse =
                throw DemoException(503, "Demos cannot be captured here.")

            /**
             * Unavailable.
             */
            override suspend fun <T> session(
                origin: String,
                start: String?,
                work: suspend CaptureSession.() -> T,
            ): T = throw DemoException(503, "Demos cannot be captured here.")
        }
    }
}
