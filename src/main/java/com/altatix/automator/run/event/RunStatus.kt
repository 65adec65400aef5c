/*
 * The two outcomes a case or a whole run can have.
 */
package com.altatix.automator.run.event

enum class RunStatus { PASSED, FAILED }
