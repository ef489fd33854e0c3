package com.zalsarex.usb

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A little-endian view of the bytes. */
fun le(b: ByteArray): ByteBuffer =
    ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
