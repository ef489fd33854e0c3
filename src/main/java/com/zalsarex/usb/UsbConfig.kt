package com.zalsarex.usb

import java.time.format.DateTimeFormatter

object UsbConfig {
    val readyWaitMs = (5.0 * 1000).toLong()
    val readyPollMs = (0.25 * 1000).toLong()
    val timeoutMs = (5.0 * 1000).toInt()
    val transferBytes = 64 * 1024

    /** The drive's clock setting: file, line prefix and time format. */
    val clockFile = "SETTINGS.TXT"
    val clockPrefix = "TIME:"
    val clockPattern: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm MM/dd/yyyy")
    val clockSlackMs = 5 * 60 * 1000L
}
