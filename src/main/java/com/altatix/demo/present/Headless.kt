/*
 * Call it before any AWT use, since AWT fixes headless mode when it starts.
 */
package com.altatix.demo.present

/** Keeps AWT off any display: images are drawn off screen only. */
object Headless {
    fun ensure() {
        System.setProperty("java.awt.headless", "true")
    }
}
