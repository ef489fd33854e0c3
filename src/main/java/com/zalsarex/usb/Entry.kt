package com.zalsarex.usb

/** One fixed-length record, and where it lies on the card. */
class Entry(val at: Long, val bytes: ByteArray) {
  /**
   * Read as unsigned, so 0x85 gives 133, not -123.
   */
  val type get() = bytes[0].toInt() and 0xFF
}
