package com.zalsarex.usb

import android.hardware.usb.UsbDevice
import java.io.Closeable

/** A mounted mass-storage device: the transport, and the filesystem it mounted. */
class UsbDrive(val device: UsbDevice, private val blocks: BulkOnly, val volume: Volume) :
    Closeable {
    override fun close() = blocks.close()
}
