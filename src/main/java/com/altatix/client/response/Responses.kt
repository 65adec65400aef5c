/*
 * Data classes for what the client reads back: demo jobs with their recording, checkpoints and
 * exports; page looks and sign-in results; code candidates; recorded Chrome flows; and video demos
 * with their scenes, marks, cameras and timeline. The shared Json mapper fills them and uses the
 * defaults where a field is absent. Job and scene states travel as plain strings named in
 * DemoJobStatus and SceneStatus, while DemoCaptureStatus is an enum.
 */
package com.altatix.client.response

import com.altatix.client.request.ChromeViewport
import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoTarget

/** The machine state of a demo job. */
object DemoJobStatus {
    /**
     * DemoJobResponse.status is a String, so a job status outside these constants still reads.
     */
    const val RECORDING = "recording"
    const val EXPORTING = "exporting"
    const val SUCCEEDED = "succeeded"
    const val FAILED = "failed"
    const val CANCELLED = "cancelled"
}

/**
 * id, title, workspace, status and createdAt have no default and must be present when read; the
 * other fields fall back to their defaults.
 */
data class DemoJobResponse(
    val id: String,
    val title: String,
    val surface: String = "web",
    val workspace: String,
    val status: String,
    val phase: String = "",
    val createdAt: Long,
    val error: String? = null,
    val recording: DemoRecording? = null,
    val exports: List<DemoExportResponse> = emptyList(),
    val script: DemoScript? = null,
    val note: String? = null,
    val formats: List<String> = emptyList(),
    val updatedAt: String? = null,
)

data class DemoExportResponse(val format: String, val name: String, val bytes: Long, val url: String)

/**
 * Unlike the job status, a recording's status is an enum, so a value outside these three fails to
 * read.
 */
enum class DemoCaptureStatus { SUCCEEDED, FAILED, CANCELLED }

data class DemoRecording(
    val id: String,
    val title: String,
    val workspace: String,
    val origin: String = "",
    val startedAt: Long,
    val endedAt: Long,
    val status: DemoCaptureStatus,
    val checkpoints: List<DemoCheckpoint> = emptyList(),
    val videos: List<DemoAsset> = emptyList(),
    val problem: String? = null,
    val surface: String = "web",
    val conversation: String? = null,
)

data class DemoCheckpoint(
    val id: String,
    val title: String,
    val requestedAt: Long,
    val capturedAt: Long,
    val frame: DemoFrame,
    val image: DemoAsset,
)

data class DemoFrame(
    val width: Int,
    val height: Int,
    val deviceScaleFactor: Double,
    val scrollX: Double,
    val scrollY: Double,
    val boxes: Map<String, DemoBox> = emptyMap(),
)

data class DemoBox(val x: Double, val y: Double, val width: Double, val height: Double)

data class DemoAsset(val path: String, val bytes: Long, val sha256: String)

data class DemoSceneFailure(
    val scene: String,
    val step: Int,
    val problem: String,
    val page: DemoLookResponse? = null,
    val nearest: List<String> = emptyList(),
)

data class DemoCaptureResponse(
    val job: DemoJobResponse,
    val skipped: List<String> = emptyList(),
    val stoppedBy: DemoSceneFailure? = null,
)

/**
 * cut and askingPassword default to false and failedRequests to empty; url, route, title and tree
 * are required.
 */
data class DemoLookResponse(
    val url: String,
    val route: String,
    val title: String,
    val tree: String,
    val cut: Boolean = false,
    val askingPassword: Boolean = false,
    val failedRequests: List<String> = emptyList(),
)

data class DemoSignInResponse(
    val state: String,
    val via: String? = null,
    val look: DemoLookResponse? = null,
    val account: String? = null,
    val reason: String? = null,
)

data class DemoAppStatus(val origin: String, val state: String, val url: String? = null, val problem: String? = null)

data class DemoNeedStatus(val name: String, val state: String, val runId: String? = null, val problem: String? = null)

data class DemoCandidate(
    val surface: String,
    val kind: String,
    val path: String,
    val file: String,
    val line: Int,
    val framework: String,
    val method: String? = null,
)

data class DemoOrigin(val url: String, val file: String, val line: Int, val evidence: String)

data class DemoCandidatesResponse(
    val candidates: List<DemoCandidate>,
    val origins: List<DemoOrigin> = emptyList(),
    val fetchedFiles: Int = 0,
    val truncated: Boolean = false,
)

/**
 * Each option is a free-form map; note is nullable with no default, so a body without it reads as
 * null.
 */
data class DemoSuggestionsResponse(val options: List<Map<String, Any?>>, val note: String?, val at: Long)

/**
 * steps is a count, while events holds the recorded steps themselves; shots may hold null entries.
 */
data class ChromeFlowResponse(
    val id: String,
    val title: String,
    val origin: String,
    val createdAt: Long,
    val steps: Int,
    val script: DemoScript,
    val checks: List<String> = emptyList(),
    val notes: List<String> = emptyList(),
    val shots: List<String?> = emptyList(),
    val events: List<ChromeRecordedStep> = emptyList(),
    val video: ChromeVideoResponse? = null,
)

/**
 * Unlike ChromeStep, target, value and pageTitle have no defaults, but being nullable they read as
 * null when absent.
 */
data class ChromeRecordedStep(
    val action: String,
    val target: DemoTarget?,
    val value: String?,
    val url: String,
    val pageTitle: String?,
    val at: Long,
    val secret: Boolean = false,
)

data class ChromeVideoResponse(
    val url: String,
    val durationMs: Long,
    val width: Int,
    val height: Int,
    val bytes: Long,
    val startedAt: Long = 0,
)

data class ChromeScriptResponse(val id: String, val title: String, val scenes: List<ChromeScriptScene>)

data class ChromeScriptScene(val id: String, val voice: String, val screen: List<VideoDemoScreenLine>)

data class FfmpegStatusResponse(
    val available: Boolean,
    val via: String? = null,
    val installing: Boolean = false,
    val bytes: Long? = null,
    val build: String? = null,
)

/**
 * effect defaults to "zoom", the first of EFFECTS, and working to "ready"; with no timeline the
 * player page plays one segment of totalMs.
 */
data class VideoDemoResponse(
    val id: String,
    val title: String,
    val origin: String = "",
    val createdAt: Long,
    val updatedAt: Long,
    val source: String = "",
    val recording: String? = null,
    val video: ChromeVideoResponse? = null,
    val scenes: List<VideoDemoScene> = emptyList(),
    val changes: List<VideoDemoChange> = emptyList(),
    val note: String? = null,
    val timeline: VideoDemoTimeline? = null,
    val totalMs: Long = 0,
    val voice: String? = null,
    val effect: String = "zoom",
    val armed: Boolean = false,
    val working: String = "ready",
    val warning: String? = null,
    val problem: String? = null,
    val made: List<DemoExportResponse> = emptyList(),
    val playUrl: String? = null,
    val downloadUrl: String? = null,
    val thumbnailUrl: String? = null,
    val rev: Long = 0,
) {
    companion object {
        /**
         * The effect names listed here; effect itself is a plain String, so a value outside this
         * list still reads.
         */
        val EFFECTS = listOf("zoom", "highlight", "spotlight", "none")
    }
}

/**
 * status starts as SceneStatus.SCRIPTED; atMs and untilMs are required, the player page picks the
 * current scene by atMs, and it offers audio only when read is set.
 */
data class VideoDemoScene(
    val id: String,
    val screen: List<VideoDemoScreenLine> = emptyList(),
    val voice: String = "",
    val say: String? = null,
    val status: String = SceneStatus.SCRIPTED,
    val steps: List<Int> = emptyList(),
    val atMs: Long,
    val untilMs: Long,
    val read: String? = null,
    val spokenMs: Long? = null,
    val heard: String? = null,
    val highlight: DemoTarget? = null,
    val mark: VideoDemoMark? = null,
    val marks: List<VideoDemoMark> = emptyList(),
    val cameras: List<VideoDemoCamera> = emptyList(),
)

/**
 * guide is the text the player page lists under its scene; tagged is null unless sent.
 */
data class VideoDemoScreenLine(
    val action: String,
    val target: DemoTarget?,
    val value: String?,
    val guide: String,
    val tagged: Boolean? = null,
)

data class VideoDemoMark(val atMs: Long, val untilMs: Long, val box: DemoBox, val viewport: ChromeViewport)

data class VideoDemoCamera(
    val atMs: Long,
    val untilMs: Long,
    val x: Double,
    val y: Double,
    val zoom: Double,
    val easeMs: Long,
)

data class VideoDemoChange(val scene: String, val before: String, val after: String, val why: String)

/**
 * When present, durationMs is the full length of the player page's clock.
 */
data class VideoDemoTimeline(val durationMs: Long, val segments: List<TimelineSegment>)

/**
 * The player page maps its clock through atMs, lengthMs, fromMs and hold: at time t inside a
 * segment the video sits at fromMs plus t minus atMs, or at fromMs when hold is set; the frame
 * fields are not read there.
 */
data class TimelineSegment(
    val scene: String,
    val atMs: Long,
    val lengthMs: Long,
    val fromMs: Long,
    val hold: Boolean,
    val atFrame: Int,
    val frames: Int,
    val fromFrame: Int,
)

data class StepCall(
    val method: String,
    val path: String,
    val status: Int,
    val handler: String? = null,
    val file: String? = null,
    val line: Int? = null,
)

/** How a scene's lines stand against its script and its take. */
object SceneStatus {
    // SCRIPTED is VideoDemoScene's default status; SCRIPTED, WRITTEN and FOLLOWED are the ones
    // outside DIFFERS.
    const val SCRIPTED = "scripted"
    const val WRITTEN = "written"
    const val FOLLOWED = "followed"
    const val PARTIAL = "partial"
    const val MISSED = "missed"
    const val EXTRA = "extra"

    /** The statuses of a scene whose take does not follow its lines. */
    val DIFFERS: Set<String> = setOf(PARTIAL, MISSED, EXTRA)
}
