package com.altatix.ai

/**
 * A model call that could not be made or was refused. [code] says why: AI_OFF when no provider
 * is chosen, AI_MEDIA_UNSUPPORTED when the provider refuses picture parts, AI_FAILED otherwise.
 */
class AiFailure(val code: String, message: String) : RuntimeException(message)
