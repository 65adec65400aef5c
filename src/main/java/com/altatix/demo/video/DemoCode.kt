package com.altatix.demo.video

import com.altatix.client.response.DemoCandidate

/**
 * Reads source files by path and lists endpoints offered as demo candidates.
 */
interface DemoCode {
    suspend fun read(path: String): String?

    /** Endpoints offered as demo candidates. */
    suspend fun endpoints(): List<DemoCandidate>

    companion object {
        // Every read yields null and no endpoints are offered.
        val NONE: DemoCode = object : DemoCode {
            override suspend fun read(path: String): String? = null
            override suspend fun endpoints(): List<DemoCandidate> = emptyList()
        }
    }
}
