/*
 * These tests check ScriptAlign.of, which matches a recorded take of ChromeSteps against the
 * script's NarratedScene lines. For each scene it reports a status, the take index matched to each
 * line or null, the steps it claims and its extras. Recorded steps that no scene takes are
 * reported as loose, and followed says whether the take kept to the script. Matching moves forward
 * only, so each line is searched for after the last step already matched.
 */
package com.altatix.demo.video.script

import com.altatix.client.request.ChromeStep
import com.altatix.client.request.DemoStep
import com.altatix.client.request.DemoTarget
import com.altatix.client.request.NarratedScene
import com.altatix.client.response.SceneStatus
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ScriptAlignTest {
    private val site = "http://127.0.0.1:8080"

    /**
     * A script-side click on a button found by role and name.
     */
    private fun click(name: String) = DemoStep("click", DemoTarget("role", name, "button"))

    /**
     * A recorded click on the same kind of button, taken on the clients page.
     */
    private fun clicked(name: String) = ChromeStep("click", DemoTarget("role", name, "button"), url = "$site/clients")

    private val script = listOf(
        NarratedScene("open", listOf(DemoStep("navigate", value = "/clients")), "Open the clients."),
        NarratedScene("add", listOf(click("Add client"), DemoStep("fill", DemoTarget("label", "Name"), "Ada")), "Add Ada."),
        NarratedScene("save", listOf(click("Save")), "Save her."),
    )

    /**
     * The recorded URL adds a trailing slash and a query, yet it must still match the script's
     * "/clients" by path.
     */
    private val open = ChromeStep("navigate", value = "$site/clients/?tab=1", url = "$site/clients/?tab=1")
    /**
     * Different case and extra spaces must still match the script's "Add client".
     */
    private val add = clicked("add   CLIENT")
    private val name = ChromeStep("fill", DemoTarget("label", "Name"), "Ada", "$site/clients")
    private val save = clicked("Save")

    @Test
    fun `a take that follows matches each line in order, navigation by path and names loosely`() {
        val aligned = ScriptAlign.of(script, listOf(open, add, name, save))
        assertTrue(aligned.followed)
        assertEquals(List(3) { SceneStatus.FOLLOWED }, aligned.scenes.map { it.status })
        // The add scene's two lines took steps 1 and 2 of the take.
        assertEquals(listOf(listOf<Int?>(0), listOf(1, 2), listOf(3)), aligned.scenes.map { it.lines })
        assertEquals(emptyList(), aligned.loose)
    }

    @Test
    fun `a skipped step leaves its line undone, and a line found only before the last match is not taken`() {
        // Save happens before Add client: the add scene takes Add client, so Save is searched only after it.
        val aligned = ScriptAlign.of(script, listOf(open, save, add, name))
        // After Add client is claimed at index 2 and Name at 3, the search for Save starts past 3,
        // finds nothing and leaves null.
        assertEquals(listOf(listOf<Int?>(0), listOf(2, 3), listOf(null)), aligned.scenes.map { it.lines })
        // The open scene turns EXTRA because the early Save lands on it, and the save scene is
        // MISSED.
        assertEquals(listOf(SceneStatus.EXTRA, SceneStatus.FOLLOWED, SceneStatus.MISSED), aligned.scenes.map { it.status })
        // The early Save is an extra of the scene on screen then.
        assertEquals(listOf(1), aligned.scenes[0].extras)

        // Without the fill step, the add scene matches only index 1 and is PARTIAL, yet the take
        // still counts as followed.
        val partial = ScriptAlign.of(script, listOf(open, add, save))
        assertEquals(listOf(SceneStatus.FOLLOWED, SceneStatus.PARTIAL, SceneStatus.FOLLOWED), partial.scenes.map { it.status })
        assertEquals(listOf(1), partial.scenes[1].steps)
        assertTrue(partial.followed)
    }

    @Test
    fun `an extra step goes to the scene on screen when a viewer notices it, else it is loose`() {
        val cancel = clicked("Cancel")
        // No draft can be said for a key press.
        val key = ChromeStep("press", value = "Tab", url = "$site/clients")
        // Take indices: 0 Cancel, 1 open, 2 Add client, 3 Tab, 4 Name, 5 Cancel, 6 Save.
        val aligned = ScriptAlign.of(script, listOf(cancel, open, add, key, name, cancel, save))
        // Before anything was claimed the first scene is on screen.
        assertEquals(listOf(listOf(0), listOf(5), emptyList()), aligned.scenes.map { it.extras })
        assertEquals(listOf(SceneStatus.EXTRA, SceneStatus.EXTRA, SceneStatus.FOLLOWED), aligned.scenes.map { it.status })
        // The Tab press at index 3 is the only loose step.
        assertEquals(listOf(3), aligned.loose)
        // The add scene's steps list its matched steps and its extra Cancel together, in take
        // order.
        assertEquals(listOf(2, 4, 5), aligned.scenes[1].steps)
    }

    @Test
    fun `a take that does not follow claims nothing, and without scenes every step is loose`() {
        val other = listOf(ChromeStep("navigate", value = "$site/invoices", url = "$site/invoices"), clicked("New invoice"))
        // Neither invoice step matches the first script line, so no scene claims anything.
        val aligned = ScriptAlign.of(script, other)
        assertFalse(aligned.followed)
        assertEquals(List(3) { SceneStatus.MISSED }, aligned.scenes.map { it.status })
        // With nothing claimed, both unmatched steps go to the first scene as its extras.
        assertEquals(listOf(0, 1), aligned.scenes[0].extras)

        // Without scenes there is nothing to be on screen, so both steps are loose and the take is
        // not followed.
        val bare = ScriptAlign.of(emptyList(), other)
        assertFalse(bare.followed)
        assertEquals(listOf(0, 1), bare.loose)
    }
}
