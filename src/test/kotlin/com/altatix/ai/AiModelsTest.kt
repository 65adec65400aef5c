/*
 * Runs AiModels.chat against the local model server with a prompt it does not handle, and checks
 * how the provider's error reaches the caller.
 */
package com.altatix.ai

import com.altatix.ModelStub
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class AiModelsTest {
    @Test
    fun `a provider's error comes back as AI_FAILED with the message from its body`() = runBlocking<Unit> {
        ModelStub().use { stub ->
            val failure = assertFailsWith<AiFailure> {
                AiModels(stub.settings).chat("test", ChatRequest.builder().messages(UserMessage.from("Hello")).build())
            }
            assertEquals("AI_FAILED", failure.code)
            // The message holds the label passed as chat's first argument in parentheses, followed
            // by the text from the server's error body.
            assertEquals("The model could not answer (test): This stand-in answers only the demo-script and reconcile prompts.", failure.message)
        }
    }
}
