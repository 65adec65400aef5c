package com.altatix.notification

/** What is running, for whom, and where the person can look at it. */
data class Work(
    val kind: String,
    val title: String,
    val workspace: String? = null,
    val link: Link? = null,
    val cancellable: Boolean = false,
)
