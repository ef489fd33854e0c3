package com.zalsarex.usb

import us.mellalio.pocketbridge.Recording
import us.mellalio.pocketbridge.md5

/** Builds recording keys for USB recordings (tagged with a hash of the file path). */
object UsbKeys {
    /** Number of MD5 hex characters used in the tag. */
    private const val TAG_HEX = 6

    /** Builds a [Recording] from a scanned [VolumeFile] and its measured duration. */
    fun recording(f: VolumeFile, durationS: Int): Recording =
        Recording.startingAt(
            startMs = f.created.epochSecond * 1000,
            durationS = durationS,
            ext = f.ext,
            tag = tag(f.path),
        )

    /** A stable path-derived tag: "U" followed by the first hex characters of the path's MD5, upper-cased. */
    private fun tag(path: String): String = "U" + md5(path.toByteArray(Charsets.UTF_8)).take(TAG_HEX).uppercase()
}
