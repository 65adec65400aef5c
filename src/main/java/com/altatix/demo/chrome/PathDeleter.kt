package com.altatix.demo.chrome

import java.nio.file.Files
import java.nio.file.Path

/** Deletes the file at a path. */
internal val pathDeleter: (Path) -> Unit = Files::delete
