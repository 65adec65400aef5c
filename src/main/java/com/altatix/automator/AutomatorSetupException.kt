package com.altatix.automator

/** The browser could not be started or set up. */
class AutomatorSetupException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
