package com.altatix.speech

/** Speech could not be made. */
class SpeechException(message: String) : RuntimeException(message)
