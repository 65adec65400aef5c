/*
 * Data classes for the bodies the client sends, written and read through the shared Json mapper. A
 * DemoScript nests scenes whose steps act on a DemoTarget; the Chrome types carry a recorded flow
 * with its steps, video and network calls; the Narrated and VideoDemo types carry spoken text and
 * edits. When a JSON body leaves a field out, its Kotlin default is used.
 */
package com.altatix.client.request

import com.altatix.client.response.DemoBox

/**
 * Only title is required; surface defaults to "web" and every list to empty, so a script may be
 * just a title.
 */
data class DemoScript(
    val title: String,
    val surface: String = "web",
    val origin: String? = null,
    val summary: String = "",
    val scenes: List<DemoScene> = emptyList(),
    val setup: List<DemoStep> = emptyList(),
    val data: List<DemoDatum> = emptyList(),
    val needs: List<DemoNeed> = emptyList(),
    val mocks: List<DemoMock> = emptyList(),
)

data class DemoScene(
    val id: String,
    val title: String,
    val caption: String = "",
    val steps: List<DemoStep> = emptyList(),
    val focus: DemoTarget? = null,
)

/**
 * The same step shape serves a scene's steps and the setup of a script or capture; target and
 * value stay null unless given.
 */
data class DemoStep(val action: String, val target: DemoTarget? = null, val value: String? = null)

/**
 * Names an element by the by and name pair; exact defaults to false and role is optional.
 */
data class DemoTarget(val by: String, val name: String, val role: String? = null, val exact: Boolean = false)

data class DemoNeed(val name: String, val command: String, val ready: String, val cwd: String = "")

data class DemoDatum(val name: String, val value: String, val kind: String = "text", val pattern: String? = null)

/**
 * A mock answers with status 200, a JSON content type and an empty body unless told otherwise;
 * method defaults to GET, and path has no default.
 */
data class DemoMock(
    val method: String = "GET",
    val path: String,
    val status: Int = 200,
    val contentType: String = "application/json",
    val body: String = "",
)

/**
 * exports defaults to a single "html" entry.
 */
data class DemoRecordRequest(
    val script: DemoScript,
    val exports: List<String> = listOf("html"),
    val conversation: String? = null,
)

/**
 * Unlike DemoScript, only origin is required here.
 */
data class DemoCaptureRequest(
    val origin: String,
    val title: String = "",
    val summary: String = "",
    val scenes: List<DemoScene> = emptyList(),
    val setup: List<DemoStep> = emptyList(),
    val start: String? = null,
    val demo: String? = null,
    val conversation: String? = null,
)

data class DemoSceneEdit(val title: String? = null, val caption: String? = null, val remove: Boolean = false)

data class DemoWording(
    val title: String? = null,
    val summary: String? = null,
    val scenes: List<DemoSceneWording> = emptyList(),
    val conversation: String? = null,
)

data class DemoSceneWording(val id: String, val title: String? = null, val caption: String? = null)

data class ChromeFlowRequest(
    val origin: String,
    val startUrl: String,
    val title: String = "",
    val steps: List<ChromeStep> = emptyList(),
    val video: ChromeVideo? = null,
    val requests: List<ChromeNetworkRequest> = emptyList(),
)

/**
 * at defaults to 0 and secret to false; box and viewport reuse DemoBox and ChromeViewport.
 */
data class ChromeStep(
    val action: String,
    val target: DemoTarget? = null,
    val value: String? = null,
    val url: String = "",
    val pageTitle: String = "",
    val at: Long = 0,
    val secret: Boolean = false,
    val afterUrl: String? = null,
    val box: DemoBox? = null,
    val viewport: ChromeViewport? = null,
    val names: List<ChromeName> = emptyList(),
    val shot: String? = null,
)

data class ChromeViewport(val width: Int, val height: Int)

data class ChromeName(val role: String?, val name: String, val box: DemoBox)

data class ChromeVideo(
    val id: String,
    val container: String? = null,
    val encoder: String? = null,
    val durationMs: Long = 0,
    val width: Int = 0,
    val height: Int = 0,
    val startedAt: Long = 0,
    val bytes: Long? = null,
)

data class ChromeNetworkRequest(val at: Long, val method: String, val path: String, val status: Int)

data class NarratedScene(
    val id: String,
    val screen: List<DemoStep> = emptyList(),
    val voice: String = "",
    val say: String? = null,
)

data class NarratedScript(val title: String, val scenes: List<NarratedScene> = emptyList())

/**
 * All three fields are optional.
 */
data class VideoDemoCreate(val source: String? = null, val recording: String? = null, val title: String? = null)

data class VideoDemoEdit(
    val scenes: List<VideoDemoSceneEdit> = emptyList(),
    val title: String? = null,
    val voice: String? = null,
    val effect: String? = null,
)

/**
 * Names the scene it changes; remove defaults to false and the other fields to null.
 */
data class VideoDemoSceneEdit(
    val scene: String,
    val voice: String? = null,
    val say: String? = null,
    val remove: Boolean = false,
)
