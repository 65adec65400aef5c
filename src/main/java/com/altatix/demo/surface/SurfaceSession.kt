package com.altatix.demo.surface

import com.altatix.demo.CaptureLimits
import java.nio.file.Path

/**
 * What a [DemoSurface] needs to record one replay: the run's [directory], the [workspace],
 * the run's [limits], and an [onPhase] reporter.
 */
class SurfaceSession(
    val directory: Path,
    val workspace: Path,
    val limits: CaptureLimits,
    /** Reports a progress phase when the surface has one. Defaults to a
     *  no-op so a surface needs no null-check before reporting. */
    val onPhase: (String) -> Unit = {},
)
