/*
 * The Python script runs as a child process given port 0, and it prints the port it bound as its
 * first line on stdout. Its stderr goes to the test output. baseUrl and settings point AiModels at
 * that port, and close ends the process.
 */
package com.altatix

import com.altatix.ai.AiSettings

/** The stand-in model server (stubs/model_server.py) on a free loopback port, stopped on close. */
class ModelStub(textOnly: Boolean = false) : AutoCloseable {
    private val process = ProcessBuilder(listOf("python3", "stubs/model_server.py", "0") + if (textOnly) listOf("--text-only") else emptyList())
        .redirectError(ProcessBuilder.Redirect.INHERIT)
        .start()

    /**
     * If the first line is missing or not a number, the process is killed before the error is
     * rethrown, so a failed constructor leaves nothing running.
     */
    val port: Int = try {
        process.inputStream.bufferedReader().readLine()?.trim()?.toIntOrNull()
            ?: error("The model stand-in did not print its port")
    } catch (e: Exception) {
        process.destroyForcibly()
        throw e
    }

    val baseUrl = "http://127.0.0.1:$port/v1"
    val settings = AiSettings(baseUrl = baseUrl, model = "stub", key = "stub")

    override fun close() {
        process.destroy()
        // waitFor makes close return only once the process has exited.
        process.waitFor()
    }
}
