/*
 * Turns a web scene's steps into calls on a Browser. ACTIONS describes each allowed action, target
 * converts a step's DemoTarget into a browser Target, and perform runs one step by dispatching on
 * its action name. In every ACTIONS entry the first flag is true exactly when perform uses the
 * step's target and the second exactly when it reads the step's value.
 */
package com.altatix.demo.surface.web

import com.altatix.automator.browser.Browser
import com.altatix.automator.browser.Role
import com.altatix.automator.browser.SelectorKind
import com.altatix.automator.browser.Target
import com.altatix.client.request.DemoStep
import com.altatix.client.request.DemoTarget
import com.altatix.demo.surface.StepShape

/**
 * The actions a web scene's steps may use, and how each one runs in a [Browser].
 */
object WebSteps {
    /**
     * linkedMapOf keeps insertion order, so iterating this map lists the actions in the order
     * written here.
     */
    val ACTIONS: Map<String, StepShape> =
        linkedMapOf(
            "navigate" to StepShape(false, true, "opens value, a path on the app such as /orders"),
            "click" to StepShape(true, false, "clicks the target"),
            "fill" to StepShape(true, true, "replaces the target field's text with value"),
            "press" to StepShape(true, true, "presses value (Enter, Tab, Escape) with the target focused"),
            "keys" to StepShape(false, true, "presses an application shortcut such as ControlOrMeta+K"),
            "select" to StepShape(true, true, "picks the option labelled value in a native select"),
            "pick" to StepShape(true, true, "opens the target combobox and picks the option named value"),
            "check" to StepShape(true, false, "ticks the target checkbox, radio or switch"),
            "uncheck" to StepShape(true, false, "clears the target checkbox or switch"),
            "hover" to StepShape(true, false, "moves the pointer over the target"),
            "reveal" to StepShape(true, false, "scrolls the target into view"),
            "visible" to StepShape(true, false, "waits until the target is visible: end each scene with one"),
            "hidden" to StepShape(true, false, "waits until the target is gone"),
            "text" to StepShape(true, true, "waits until the target's text contains value"),
            "route" to StepShape(false, true, "waits until the address reaches the path value"),
        )

    /**
     * The by field is matched case-sensitively, unlike role names. Only "role" reads target.role:
     * a null role there fails requireNotNull with IllegalArgumentException, and any other by value
     * also throws.
     */
    fun target(target: DemoTarget): Target =
        when (target.by) {
            "label" -> Target(SelectorKind.LABEL, target.name, exact = target.exact)
            "text" -> Target(SelectorKind.TEXT, target.name, exact = target.exact)
            "placeholder" -> Target(SelectorKind.PLACEHOLDER, target.name, exact = target.exact)
            "title" -> Target(SelectorKind.TITLE, target.name, exact = target.exact)
            "role" -> Target(SelectorKind.ROLE, target.name, role(requireNotNull(target.role)), target.exact)
            else -> throw IllegalArgumentException("A target is found by role, label, text, placeholder or title.")
        }

    /**
     * Trims the name and ignores case, so " button " matches an entry named BUTTON; returns null
     * when no Role entry matches.
     */
    fun roleOrNull(name: String): Role? = Role.entries.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }

    /**
     * Throwing form of roleOrNull, used by target so an unknown role stops the step.
     */
    private fun role(name: String): Role = roleOrNull(name) ?: throw IllegalArgumentException("Unknown role $name.")

    fun perform(browser: Browser, step: DemoStep) {
        // A missing value becomes an empty string, so value-taking actions never receive null.
        val value = step.value.orEmpty()
        // The target is converted before dispatch, so a malformed target throws even for actions
        // that ignore it, such as navigate.
        val target = step.target?.let(::target)
        // Actions that need a target use !!, so such a step without one throws
        // NullPointerException; check and uncheck share Browser.check with true or false.
        when (step.action) {
            "navigate" -> browser.navigate(value)
            "click" -> browser.click(target!!)
            "fill" -> browser.fill(target!!, value)
            "press" -> browser.press(target!!, value)
            "keys" -> browser.keys(value)
            "select" -> browser.select(target!!, value)
            "pick" -> browser.pick(target!!, value)
            "check" -> browser.check(target!!, true)
            "uncheck" -> browser.check(target!!, false)
            "hover" -> browser.hover(target!!)
            "reveal" -> browser.reveal(target!!)
            "visible" -> browser.visible(target!!)
            "hidden" -> browser.hidden(target!!)
            "text" -> browser.hasText(target!!, value)
            "route" -> browser.waitForRoute(value)
            else -> throw IllegalArgumentException("Unknown web action ${step.action}.")
        }
    }
}
