package com.altatix.demo.surface.web

/** An app that was started, reachable at [url]; [stop] shuts it down. */
class LaunchedApp(val url: String, val stop: suspend () -> Unit)
