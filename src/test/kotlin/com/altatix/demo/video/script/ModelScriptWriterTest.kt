/*
 * These tests check ModelScriptWriter. Its write method turns a ScriptWriting description into a
 * titled script of scenes through the model. Its companion read method pulls a script out of raw
 * reply text, or returns null when it finds no usable script. The write tests run against a
 * ModelStub, while the read tests pass reply text and, optionally, a title that can override the
 * model's.
 */
package com.altatix.demo.video.script

import com.altatix.ModelStub
import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.client.request.DemoStep
import com.altatix.client.request.DemoTarget
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class ModelScriptWriterTest {
    @Test
    fun `writes one scene per line of the description through the model`() = runBlocking<Unit> {
        ModelStub().use { stub ->
            val script = ModelScriptWriter(AiModels(stub.settings))
                .write(ScriptWriting("Open the clients page\nAdd a client\nSave the client", title = "Clients"))
            assertEquals("Clients", script.title)
            // Ids are slugs of each description line, lowercased with spaces turned into hyphens.
            // The voices keep the lines as written.
            assertEquals(listOf("open-the-clients-page", "add-a-client", "save-the-client"), script.scenes.map { it.id })
            assertEquals(listOf("Open the clients page", "Add a client", "Save the client"), script.scenes.map { it.voice })
        }
    }

    @Test
    fun `fails with AI_OFF when no provider is set`() = runBlocking<Unit> {
        // With no provider configured, write throws AiFailure coded AI_OFF.
        val failure = assertFailsWith<AiFailure> { ModelScriptWriter(AiModels(AiSettings())).write(ScriptWriting("Open the clients page")) }
        assertEquals("AI_OFF", failure.code)
    }

    @Test
    fun `read finds the JSON in fences, cleans the scenes and rejects what is not a script`() {
        // The reply puts prose before a json fence. It repeats the "intro" id, mixes inline and
        // nested targets and includes unknown or targetless actions. Its last scene has only a
        // blank voice and a targetless click.
        val reply = """
            Here is the script:
            ```json
            {"title": "The model's", "scenes": [
              {"id": "Intro!", "voice": "Welcome."},
              {"id": "intro", "voice": "", "screen": [
                {"action": "Click", "role": "Button", "name": "Save"},
                {"action": "fill", "target": {"role": "textbox", "name": "Name"}, "value": "Ada"},
                {"action": "fly", "name": "Away"},
                {"action": "click"},
                {"action": "navigate", "role": "link", "name": "x", "value": "/clients"}
              ]},
              {"id": "intro", "voice": "Done.", "say": "Done."},
              {"id": "empty", "voice": " ", "screen": [{"action": "click"}]}
            ]}
            ```
        """.trimIndent()
        // A blank title argument does not replace the model's own title.
        val script = ModelScriptWriter.read(reply, " ")!!
        assertEquals("The model's", script.title)
        // "Intro!" becomes "intro", and the repeats become "intro-2" and "intro-3". The "empty"
        // scene is gone because its voice is blank and its only step is dropped. The second scene
        // stays despite its empty voice because it still has valid screen steps.
        assertEquals(listOf("intro", "intro-2", "intro-3"), script.scenes.map { it.id })
        // Actions and roles are lowercased, and a target may come inline or as a nested target
        // object. "fly" and the targetless click are dropped. navigate keeps only its value and
        // loses the role and name.
        assertEquals(
            listOf(
                DemoStep("click", DemoTarget("role", "Save", "button")),
                DemoStep("fill", DemoTarget("role", "Name", "textbox"), "Ada"),
                DemoStep("navigate", null, "/clients"),
            ),
            script.scenes[1].screen,
        )
        // A say identical to the voice is stored as null.
        assertNull(script.scenes[2].say)
        // A non-blank title argument wins over the title in the reply.
        assertEquals("Asked", ModelScriptWriter.read(reply, "Asked")!!.title)
        // With no title from either side the title falls back to "Demo", and a scene without an id
        // is still accepted.
        assertEquals("Demo", ModelScriptWriter.read("""{"scenes": [{"voice": "Hi."}]}""")!!.title)
        // Bad JSON, no scenes, no scene with anything in it, no JSON at all.
        assertNull(ModelScriptWriter.read("""{"scenes": [{"voice": 'Hi.'}]}"""))
        // A title alone, with no scenes key, is not a script.
        assertNull(ModelScriptWriter.read("""{"title": "Clients"}"""))
        // The only scene has a blank voice and no screen steps, so no scene is left.
        assertNull(ModelScriptWriter.read("""{"scenes": [{"id": "a", "voice": " "}]}"""))
        // Text with no JSON in it yields null rather than an exception.
        assertNull(ModelScriptWriter.read("No script today."))
    }
}
