package com.altatix.demo.capture

import com.altatix.client.response.DemoSceneFailure

/**
 * A scene failed; [failure] carries the structured reason and its problem is the message.
 */
class SceneFailed(
    val failure: DemoSceneFailure,
) : RuntimeException(failure.problem)
