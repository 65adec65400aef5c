/*
 * Sends one chat request to the configured OpenAI-compatible model and turns every failure into an
 * AiFailure with a code. The provider check comes first, then the call runs on the IO pool, and a
 * provider error is cut down to its message and sorted into a picture refusal or a general
 * failure.
 */
package com.altatix.ai

import com.altatix.client.Json
import dev.langchain4j.data.message.ImageContent
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.openai.OpenAiChatModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The language model the settings point at, reached through langchain4j's OpenAI-compatible
 * chat model.
 */
class AiModels(val settings: AiSettings) {
    /**
     * Built on first use, so a chat made while AI is off, which throws before reaching this, never
     * builds a client from a missing base URL.
     */
    private val model by lazy {
        OpenAiChatModel.builder()
            .baseUrl(settings.baseUrl)
            .modelName(settings.model)
            .apiKey(settings.key)
            .build()
    }

    /** One chat turn for [purpose] (such as "demo-script"); the call blocks on the IO pool. */
    suspend fun chat(purpose: String, request: ChatRequest): ChatResponse {
        if (!settings.available) throw AiFailure("AI_OFF", "AI is off. Choose a model provider in the app's AI settings.")
        return try {
            runInterruptible(Dispatchers.IO) { model.chat(request) }
        } catch (cancelled: CancellationException) {
            // java.util.concurrent.CancellationException is a RuntimeException, so without this
            // catch a cancelled call would be reported as AI_FAILED.
            throw cancelled
        } catch (failed: RuntimeException) {
            // An exception with no text is named by its class instead, such as
            // NullPointerException.
            val said = failed.message?.trim()?.ifEmpty { null } ?: failed.javaClass.simpleName
            // A provider's error body is JSON; its message is what the person needs to read.
            val problem = runCatching { Json.mapper.readTree(said).get("error").get("message").asString() }.getOrNull() ?: said
            // Only a request that sent a picture can count as a picture refusal, so a text-only
            // error that mentions images stays AI_FAILED.
            if (pictured(request) && PICTURES.containsMatchIn(problem)) {
                throw AiFailure("AI_MEDIA_UNSUPPORTED", "The model does not take pictures ($purpose): $problem")
            }
            throw AiFailure("AI_FAILED", "The model could not answer ($purpose): $problem")
        }
    }

    private fun pictured(request: ChatRequest): Boolean =
        request.messages().any { message -> message is UserMessage && message.contents().any { it is ImageContent } }

    private companion object {
        /** How providers word a refusal of picture parts. */
        val PICTURES = Regex("image|vision|multi-?modal|mmproj", RegexOption.IGNORE_CASE)
    }
}
