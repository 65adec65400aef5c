package com.altatix.demo.surface.web

/** An [AppLauncher] tried to start the app and the start failed. */
class AppNotStarted(message: String) : Exception(message)
