package com.altatix.demo.export

import java.nio.file.Path

/** One rendered export: the format name and where it was written. */
data class ExportedFile(val format: String, val path: Path)
