/*
 * Turns build settings into ready values. Seconds become milliseconds (2.5 s gives 2500 ms), KiB
 * become bytes, and the clock pattern is built once into a formatter.
 */
package com.zalsarex.usb

import java.time.format.DateTimeFormatter

object UsbConfig {
    val readyWaitMs = (BuildConfig.USB_READY_WAIT_S.toDouble() * 1000).toLong()
    val readyPollMs = (BuildConfig.USB_READY_POLL_S.toDouble() * 1000).toLong()
    val timeoutMs = (BuildConfig.USB_TIMEOUT_S.toDouble() * 1000).toInt()
    val transferBytes = BuildConfig.USB_TRANSFER_KIB.toInt() * 1024

    /** The drive's clock setting: file, line prefix and time format. */
    val clockFile = BuildConfig.USB_CLOCK_FILE
    val clockPrefix = BuildConfig.USB_CLOCK_PREFIX
    val clockPattern: DateTimeFormatter = DateTimeFormatter.ofPattern(BuildConfig.USB_CLOCK_PATTERN)
    val clockSlackMs = BuildConfig.USB_CLOCK_SLACK_S.toLong() * 1000
}
