/*
 * Holds one line of text and whether it is done.
 */
package com.altatix.demo.video.script

data class AskedLine(val text: String, val done: Boolean)
