package com.altatix.ai

/**
 * Where the language model is: an OpenAI-compatible chat-completions server at [baseUrl]
 * (for example "http://127.0.0.1:8089/v1"), the [model] to ask for and the [key] it wants.
 * No base URL means no provider is chosen, and AI is off.
 */
data class AiSettings(
    val baseUrl: String? = null,
    val model: String = "",
    val key: String = "",
) {
    /** True when a provider is chosen. */
    val available: Boolean get() = !baseUrl.isNullOrBlank()
}
