/*
 * Describes the page-driving operations an automation run uses, and the value types that name
 * targets and describe captured pictures. Each action takes a Target, which a Browser resolves to
 * elements by SelectorKind, optional Role, exact matching and match index. Failed requests and
 * server errors are collected and drained by the take methods, and captureViewport returns a Frame
 * whose Boxes are in CSS pixels.
 */
package com.altatix.automator.browser

import java.net.URI
import java.nio.file.Path

/** One page of the app, driven by name: each action finds its [Target] and acts on it. */
interface Browser {
    /** The page's address now. */
    val url: URI

    /** Opens [path], a path on the app or a whole address. */
    fun navigate(path: String)
    fun click(target: Target)

    /** Replaces the field's text with [value]: typed key by key, or put in at once when [stamp] is set. */
    fun fill(target: Target, value: String, stamp: Boolean = false)
    /**
     * Presses one key, such as Enter, on the target.
     */
    fun press(target: Target, key: String)

    /** Presses a shortcut on the page, such as ControlOrMeta+K. */
    fun keys(shortcut: String)

    /** Picks the option labelled [label] in a native select. */
    fun select(target: Target, label: String)

    /** Opens the combobox and picks the option named [option]. */
    fun pick(target: Target, option: String)
    fun check(target: Target, checked: Boolean)
    fun hover(target: Target)
    /**
     * PageBrowser makes reveal a plain call to scrollIntoView.
     */
    fun reveal(target: Target)
    fun scrollIntoView(target: Target)

    /** Waits until the target is visible. */
    fun visible(target: Target)

    /** Waits until nothing the target names is visible. */
    fun hidden(target: Target)

    /** Waits until the target's text contains [text]. */
    fun hasText(target: Target, text: String)

    /** Waits until the address reaches [path]. */
    fun waitForRoute(path: String)

    /** Answers every [method] request to [path] with this reply instead of the app. */
    fun answer(method: String, path: String, status: Int, contentType: String, body: String)
    /**
     * How many elements the target matches now.
     */
    fun count(target: Target): Int
    fun isVisible(target: Target): Boolean

    /** Polls [condition] until it holds, failing after [timeoutMs] while waiting for [description]. */
    fun waitUntil(description: String, timeoutMs: Double, condition: () -> Boolean)

    /** The page's accessibility tree, as YAML. */
    fun ariaSnapshot(): String

    /** The requests that failed since the last call. */
    fun takeFailedRequests(): List<String>

    /** The requests answered with a 5xx status since the last call. */
    fun takeServerErrors(): List<String>

    /** Saves a picture of the viewport to [image] and tells where each of [marks] is on it. */
    fun captureViewport(image: Path, marks: Map<String, Target>): Frame
}

/**
 * How a Target's value is read: as a CSS selector, an accessible name for ROLE, or label, visible
 * text, placeholder or title text.
 */
enum class SelectorKind { CSS, ROLE, LABEL, TEXT, PLACEHOLDER, TITLE }

/** The ARIA roles, named as Playwright's AriaRole names them. */
enum class Role {
    /**
     * The names must match AriaRole's constants, since PageBrowser converts a Role by name and
     * valueOf throws on any other.
     */
    ALERT, ALERTDIALOG, APPLICATION, ARTICLE, BANNER, BLOCKQUOTE, BUTTON, CAPTION, CELL, CHECKBOX,
    CODE, COLUMNHEADER, COMBOBOX, COMPLEMENTARY, CONTENTINFO, DEFINITION, DELETION, DIALOG,
    DIRECTORY, DOCUMENT, EMPHASIS, FEED, FIGURE, FORM, GENERIC, GRID, GRIDCELL, GROUP, HEADING, IMG,
    INSERTION, LINK, LIST, LISTBOX, LISTITEM, LOG, MAIN, MARQUEE, MATH, METER, MENU, MENUBAR, MENUITEM,
    MENUITEMCHECKBOX, MENUITEMRADIO, NAVIGATION, NONE, NOTE, OPTION, PARAGRAPH, PRESENTATION,
    PROGRESSBAR, RADIO, RADIOGROUP, REGION, ROW, ROWGROUP, ROWHEADER, SCROLLBAR, SEARCH, SEARCHBOX,
    SEPARATOR, SLIDER, SPINBUTTON, STATUS, STRONG, SUBSCRIPT, SUPERSCRIPT, SWITCH, TAB, TABLE,
    TABLIST, TABPANEL, TERM, TEXTBOX, TIME, TIMER, TOOLBAR, TOOLTIP, TREE, TREEGRID, TREEITEM,
}

/** What to act on: found by [kind] from [value], then the [nth] match when given. */
data class Target(
    val kind: SelectorKind,
    val value: String,
    val role: Role? = null,
    val exact: Boolean = false,
    val nth: Int? = null,
) {
    /** The target in words, such as: the button "Save". */
    fun describe(): String {
        // Target(ROLE, "Save", Role.BUTTON) reads: the button "Save"; a ROLE target without a role
        // says element.
        val what = when (kind) {
            SelectorKind.CSS -> "the element matching $value"
            SelectorKind.ROLE -> "the ${role?.name?.lowercase() ?: "element"} \"$value\""
            SelectorKind.LABEL -> "the field labelled \"$value\""
            SelectorKind.TEXT -> "the text \"$value\""
            SelectorKind.PLACEHOLDER -> "the field with placeholder \"$value\""
            SelectorKind.TITLE -> "the element titled \"$value\""
        }
        // nth is zero-based, so nth = 0 is shown as (match 1).
        return if (nth == null) what else "$what (match ${nth + 1})"
    }
}

/** The viewport a picture was taken of, in CSS pixels, and where its marks were. */
data class Frame(
    val width: Int,
    val height: Int,
    val deviceScaleFactor: Double,
    val scrollX: Double,
    val scrollY: Double,
    val boxes: Map<String, Box>,
)

/** A box on the viewport, in CSS pixels. */
data class Box(val x: Double, val y: Double, val width: Double, val height: Double)
