package com.zalsarex.usb

/**
 * Byte addressing over a block device, offset by [base]. A write that does not
 * cover whole blocks reads them first.
 */
class Bytes(private val dev: BlockDevice, private val base: Long) {

	/**
	 * Read [length] bytes at [at] into [into] at [offset]. Whole blocks go
	 * straight to the device; only a ragged head or tail takes the stage.
	 */
	fun readInto(at: Long, into: ByteArray, offset: Int, length: Int) {
		val bs = dev.blockSize
		val start = base + at
		val firstExact = if (start % bs == 0L) length / bs else 0
		if (firstExact > 0) dev.read(start / bs, firstExact, into, offset)

		val done = firstExact * bs
		if (done == length) return

		// Read the whole blocks covering the rest and copy out only the bytes asked for.
		val fromAt = start + done
		val lba = fromAt / bs
		val count = ((fromAt + (length - done)).let { (it + bs - 1) / bs } - lba).toInt()
		val block = ByteArray(count * bs)
		dev.read(lba, count, block)
		System.arraycopy(block, (fromAt - lba * bs).toInt(), into, offset + done, length - done)
	}

	fun read(at: Long, length: Int) = ByteArray(length).also { readInto(at, it, 0, length) }

	fun write(at: Long, data: ByteArray) {
		val bs = dev.blockSize
		val start = base + at
		val lba = start / bs
		val count = ((start + data.size + bs - 1) / bs - lba).toInt()
		val block = ByteArray(count * bs)
		if (start - lba * bs != 0L || data.size % bs != 0) dev.read(lba, count, block)
		System.arraycopy(data, 0, block, (start - lba * bs).toInt(), data.size)
		dev.write(lba, count, block)
	}

	fun u16(at: Long) = read(at, 2).let { le(it).short.toInt() and 0xFFFF }
	fun u32(at: Long) = read(at, 4).let { le(it).int.toLong() and 0xFFFFFFFFL }
}
