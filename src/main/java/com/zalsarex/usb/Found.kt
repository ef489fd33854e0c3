/*
 * Holds one listed directory entry: name, kind, size, times and location.
 */
package com.zalsarex.usb

import java.time.Instant

class Found(
    val name: String,
    val directory: Boolean,
    val size: Long,
    val created: Instant,
    val modified: Instant,
    val place: Place,
)
