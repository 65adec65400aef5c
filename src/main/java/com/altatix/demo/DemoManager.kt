package com.altatix.demo

import com.altatix.client.request.DemoCaptureRequest
import com.altatix.client.request.DemoNeed
import com.altatix.client.request.DemoRecordRequest
import com.altatix.client.request.DemoSceneEdit
import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoStep
import com.altatix.client.request.DemoWording
import com.altatix.client.response.DemoAppStatus
import com.altatix.client.response.DemoCaptureResponse
import com.altatix.client.response.DemoJobResponse
import com.altatix.client.response.DemoLookResponse
import com.altatix.client.response.DemoNeedStatus
import com.altatix.client.response.DemoSignInResponse
import com.altatix.demo.chrome.ChromeFlows
import com.altatix.demo.surface.StepShape
import java.nio.file.Path
import kotlinx.coroutines.flow.StateFlow

/** Owns demo studio jobs inside the sidecar. */
interface DemoManager : AutoCloseable {

  /** Current jobs update with every status, phase, or progress change. */
  val jobs: StateFlow<List<DemoJobResponse>>

  /**
   * Checks a script without loading the recording database.
   *
   * @return Every problem found, so the author can fix them together.
   */
  fun check(script: DemoScript): List<String>

  /** The actions a script may use, gathered from the recording skills on disk. */
  fun actions(): Map<String, Map<String, StepShape>>

  /** Runs a job from `draft` through the signed-in studio to `signed-off`, or fails with a problem. */
  suspend fun record(request: DemoRecordRequest): DemoJobResponse

  /** Jobs at `draft` or above in signing order. */
  suspend fun list(): List<DemoJobResponse>

  /** Stops a running job, keeps what it produced, and reports where it stopped. */
  suspend fun cancel(id: String): DemoJobResponse

  /**
   * Path of a file a job produced, by its bare name in the record's `files` map.
   *
   * The record stores paths relative to the job, so clients ask for the file by name instead
   * of joining a scene or asset path onto the job directory themselves.
   *
   * @param id Studio identifier.
   * @param name Job-owned name, such as `checkpoints/2/accessibility.xml`.
   */
  suspend fun file(id: String, name: String): Path

  /** The signed-off demos, recently used first. */
  suspend fun library(): List<DemoJobResponse>

  /**
   * Removes a demo from the library: its job directory goes, and recent use forgets it.
   *
   * @param id Studio identifier.
   */
  suspend fun delete(id: String)

  /** Checks real app targets without changing the user's system or app. */
  suspend fun needs(needs: List<DemoNeed>): List<DemoNeedStatus>

  /** Starts or connects to the workspace emulator/simulator and prepares the target app. */
  suspend fun startNeed(need: DemoNeed): DemoNeedStatus

  /** The app in the workspace root, or its missing or conflicting target. */
  suspend fun app(origin: String): DemoAppStatus

  /** Prepares the workspace apps and returns the exact runner that opens them. */
  suspend fun startApp(origin: String, runner: String? = null): DemoAppStatus

  /** What is on screen right now, read from the accessibility tree. */
  suspend fun look(
    origin: String,
    path: String?,
    steps: List<DemoStep> = emptyList(),
  ): DemoLookResponse

  /** The running studio that would record a demo, or `null` when studio is not open. */
  fun studioApp(): String?

  /**
   * Waits for an existing studio session to be signed in.
   *
   * @param origin Backend origin whose session is checked.
   * @param timeoutMs How long to wait for the sign-in.
   * @return Look response at the sign-in moment, or `null` when the sign-in did not happen in
   *   time.
   */
  suspend fun awaitSignIn(origin: String, timeoutMs: Long = 300_000): DemoLookResponse?

  /** Starts studio when needed, waits for its sign-in, and records the session. */
  suspend fun signIn(origin: String, timeoutMs: Long = 300_000): DemoSignInResponse

  /** Records and extracts moments now rather than on a schedule. */
  suspend fun capture(request: DemoCaptureRequest): DemoCaptureResponse

  /** Turns gathered moments into a demo and stops at `narrated`. */
  suspend fun demo(id: String): DemoJobResponse

  /** Sets a demo's titles, synopsis, voice, and scene narration. */
  suspend fun reword(id: String, wording: DemoWording): DemoJobResponse

  /** Trims a beat and provides its speech. */
  suspend fun edit(id: String, scene: String, edit: DemoSceneEdit): DemoJobResponse

  /** Composes, narrates, releases, and signs off a demo through the studio. */
  suspend fun export(id: String, formats: List<String>): DemoJobResponse

  /** Turns one recording into a demo in the library. */
  suspend fun fromRecording(recorded: ChromeFlows.Recorded): DemoJobResponse

  /** One frame of the scene's composed video, as a PNG. */
  suspend fun frame(id: String, scene: String): Path
}
