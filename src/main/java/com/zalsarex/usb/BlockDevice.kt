package com.zalsarex.usb

/**
 * A device read and written in whole blocks.
 */
interface BlockDevice {
	val blockSize: Int
	val blocks: Long
	fun read(lba: Long, count: Int, into: ByteArray, at: Int = 0)
	fun write(lba: Long, count: Int, from: ByteArray, at: Int = 0)
}
