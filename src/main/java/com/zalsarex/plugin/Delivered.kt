package com.zalsarex.plugin

import java.io.File

/** The keys already delivered, one per line in a file. */
class Delivered(private val file: File) {

    /**
     * A missing file means nothing is delivered yet. Blank lines are skipped so they never count
     * as keys.
     */
    fun keys(): Set<String> = if (file.exists()) {
        file.readLines().filter { it.isNotBlank() }.toSet()
    } else {
        emptySet()
    }

    /** Appends the key rather than rewriting the file. */
    fun add(key: String) {
        file.parentFile?.mkdirs()
        // Each key ends its own line, so the next append starts a fresh one.
        file.appendText("$key\n")
    }

    companion object {
        /** The record kept beside a spool directory, named after it with ".delivered". */
        fun beside(spoolDir: File): Delivered = Delivered(File(spoolDir.parentFile, spoolDir.name + ".delivered"))
    }
}
