package com.altatix.demo.video.script

import com.altatix.client.request.NarratedScript

/**
 * Everything a [ScriptWriter] needs to write one script.
 *
 * @param source  the how-to the script is built from.
 * @param title   an optional name for the walkthrough.
 * @param current the script on the page right now, or null when this is a first try.
 * @param note    a short instruction for an edit (e.g. "make it more formal");
 *                null for a fresh script.
 */
data class ScriptWriting(
    val source: String,
    val title: String? = null,
    val current: NarratedScript? = null,
    val note: String? = null,
)
