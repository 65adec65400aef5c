/*
 * These tests check how ModelScriptReconciler turns a Reconciling into Reconciled scenes. The
 * input holds either scripted scenes, each with asked and recorded lines and a differs flag, or no
 * scenes and only loose recorded steps. The reconcile tests go through AiModels built from a
 * ModelStub's settings. The read tests hand raw reply text straight to the companion parser with
 * the same Reconciling, which decides which scenes the answer must cover.
 */
package com.altatix.demo.video.script

import com.altatix.ModelStub
import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.client.request.DemoTarget
import java.awt.image.BufferedImage
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ModelScriptReconcilerTest {
    /**
     * Only "add" is marked differs, so it is the one scene the model must answer for. Its recorded
     * line at take index 4 is "Click Cancel", which is not among its asked lines.
     */
    private val scripted = Reconciling(
        title = "Clients",
        origin = "http://127.0.0.1:8080",
        scenes = listOf(
            ReconcilingScene("open", "Open the clients.", listOf(AskedLine("Click Clients", true)), emptyList(), differs = false),
            ReconcilingScene(
                "add", "Add a client and save it.",
                listOf(AskedLine("Click Add client", true), AskedLine("Click Save", false)),
                listOf(RecordedLine(4, "Click Cancel")),
                differs = true,
            ),
        ),
    )

    /**
     * With no scenes, the three loose recorded lines at take indices 0 to 2 are all the reconciler
     * has to write scenes from.
     */
    private val unscripted = Reconciling(
        title = "Clients",
        origin = "http://127.0.0.1:8080",
        scenes = emptyList(),
        loose = listOf(RecordedLine(0, "Click Clients", "Home"), RecordedLine(1, "Click Add client"), RecordedLine(2, "Click Save")),
    )

    @Test
    fun `rewrites the scenes that differ through the model`() = runBlocking<Unit> {
        ModelStub().use { stub ->
            val written = ModelScriptReconciler(AiModels(stub.settings)).reconcile(scripted)
            // The "open" scene, with differs false, is left out of the result rather than returned
            // unchanged.
            assertEquals(listOf("add"), written.map { it.id })
            // The expected voice keeps "Click Add client" and the recorded "Click Cancel", each
            // ending with a period. "Click Save", the asked line flagged false, does not appear.
            assertEquals("Click Add client. Click Cancel.", written[0].voice)
        }
    }

    @Test
    fun `writes scenes from the loose steps when there are none`() = runBlocking<Unit> {
        ModelStub().use { stub ->
            val written = ModelScriptReconciler(AiModels(stub.settings)).reconcile(unscripted)
            // Each loose step ends up in a scene of its own, and steps holds the take index of
            // that step.
            assertEquals(listOf(listOf(0), listOf(1), listOf(2)), written.map { it.steps })
            assertEquals(listOf("Click Clients.", "Click Add client.", "Click Save."), written.map { it.voice })
        }
    }

    @Test
    fun `asks again without pictures when the model refuses them`(@TempDir dir: Path) = runBlocking<Unit> {
        val picture = dir.resolve("add.png")
        // A real 64 by 48 PNG is written so that every scene points at a picture file that exists
        // on disk.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picture.toFile())
        // The textOnly stub refuses pictures, so this passes only if the reconciler asks again
        // without them and still returns the add scene.
        ModelStub(textOnly = true).use { stub ->
            val written = ModelScriptReconciler(AiModels(stub.settings))
                .reconcile(scripted.copy(scenes = scripted.scenes.map { it.copy(picture = picture) }))
            assertEquals(listOf("add"), written.map { it.id })
        }
    }

    @Test
    fun `fails with AI_OFF when no provider is set`() = runBlocking<Unit> {
        // Default AiSettings name no provider, and reconcile throws AiFailure instead of returning
        // scenes.
        val failure = assertFailsWith<AiFailure> { ModelScriptReconciler(AiModels(AiSettings())).reconcile(scripted) }
        assertEquals("AI_OFF", failure.code)
    }

    @Test
    fun `read keeps every differing scene once, the last of a repeated id, and rejects an answer missing one`() {
        // The reply is fenced as json and has an entry for "open", which does not differ, plus two
        // "add" entries. The later one carries say, steps, highlight and why.
        val reply = """
            ```json
            {"scenes": [
              {"id": "open", "voice": "Not asked for."},
              {"id": "add", "voice": "First try."},
              {"id": "add", "voice": "You add a client,\n then cancel.", "say": "You add a client, then cancel.", "steps": [4],
               "highlight": {"role": "Button", "name": "Save"}, "why": "not saved"}
            ]}
            ```
        """.trimIndent()
        // The "open" entry is dropped, and of the two "add" entries only the last one survives.
        // The highlight role "Button" comes back lowercased as the third DemoTarget field.
        assertEquals(
            listOf(Reconciled("add", "You add a client, then cancel.", highlight = DemoTarget("role", "Save", "button"), why = "not saved")),
            ModelScriptReconciler.read(reply, scripted),
        )
        // A differing scene missing, or only there without a voice; bad JSON; no scenes.
        assertNull(ModelScriptReconciler.read("""{"scenes": [{"id": "open", "voice": "Only this."}]}""", scripted))
        // An empty voice counts the same as the differing scene being absent.
        assertNull(ModelScriptReconciler.read("""{"scenes": [{"id": "add", "voice": ""}]}""", scripted))
        // Single quotes make the JSON invalid, and read returns null instead of throwing.
        assertNull(ModelScriptReconciler.read("""{"scenes": [{"id": "add", "voice": 'x'}]}""", scripted))
        // A single scene object at the top level, with no scenes array, is rejected.
        assertNull(ModelScriptReconciler.read("""{"id": "add", "voice": "x"}""", scripted))
    }

    @Test
    fun `read without scenes needs every recorded step once, in order, and makes the ids unique`() {
        // Prose comes before the JSON object, so read has to locate the object inside the text.
        val written = ModelScriptReconciler.read(
            """Scenes: {"scenes": [{"id": "Open", "steps": [0], "voice": "A."}, {"id": "open", "steps": [1, "x"], "voice": "B."}, {"id": "!", "steps": [2], "voice": "C."}]}""",
            unscripted,
        )
        // "Open" is lowercased, and the repeated "open" becomes "open-2". "!" leaves nothing
        // usable and falls back to "scene-3", named after its third position.
        assertEquals(listOf("open", "open-2", "scene-3"), written?.map { it.id })
        // The non-number "x" in the second scene's steps is ignored, leaving [1].
        assertEquals(listOf(listOf(0), listOf(1), listOf(2)), written?.map { it.steps })
        // Step 1 is never claimed, so not every recorded step is covered.
        assertNull(ModelScriptReconciler.read("""{"scenes": [{"id": "a", "steps": [0, 2], "voice": "A."}]}""", unscripted))
        // All three steps are present but out of take order.
        assertNull(ModelScriptReconciler.read("""{"scenes": [{"id": "a", "steps": [1, 0, 2], "voice": "A."}]}""", unscripted))
        // Every step is covered once, but the second scene's empty voice still rejects the whole
        // answer.
        assertNull(ModelScriptReconciler.read("""{"scenes": [{"id": "a", "steps": [0, 1], "voice": "A."}, {"id": "b", "steps": [2], "voice": ""}]}""", unscripted))
        // An empty scenes array covers none of the three steps.
        assertNull(ModelScriptReconciler.read("""{"scenes": []}""", unscripted))
    }
}
