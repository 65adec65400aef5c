/*
 * Declares three suspending operations a capture calls. look and scene may return null, and scene
 * also takes an image path.
 */
package com.altatix.demo.capture

import com.altatix.client.request.DemoScene
import com.altatix.client.request.DemoStep
import com.altatix.client.response.DemoFrame
import com.altatix.client.response.DemoLookResponse
import java.nio.file.Path

/** The surface used by a capture. */
interface CaptureSession {
    suspend fun look(): DemoLookResponse?
    suspend fun steps(label: String, steps: List<DemoStep>)
    suspend fun scene(scene: DemoScene, image: Path): DemoFrame?
}
