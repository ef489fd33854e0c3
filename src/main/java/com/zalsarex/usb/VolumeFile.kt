/*
 * Describes one file on a volume by path, size and times; name and extension derive from the path.
 */
package com.zalsarex.usb

import java.time.Instant

/** A file on a volume. */
class VolumeFile(
    val path: String,
    val size: Long,
    val created: Instant,
    val modified: Instant,
    internal val place: Place,
) {
    val name get() = path.substringAfterLast('/')
    /**
     * Lowercased text after the last dot, so "REC01.WAV" gives "wav"; empty when the name has no
     * dot.
     */
    val ext get() = name.substringAfterLast('.', "").lowercase()
}
