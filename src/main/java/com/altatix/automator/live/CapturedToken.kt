package com.altatix.automator.live

/** The Authorization header the window last sent to [origin]. */
data class CapturedToken(
    val origin: String,
    val authorization: String,
)
