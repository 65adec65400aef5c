package com.altatix.automator.site

/** The app a run is made against, served at [origin]. */
data class RunningSite(val origin: String)
