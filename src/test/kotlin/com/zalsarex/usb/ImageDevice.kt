package com.zalsarex.usb

import java.io.File
import java.io.RandomAccessFile

/** A card image file read and written as a block device, for reading cards back in tests. */
class ImageDevice(private val file: File) : BlockDevice {
    override val blockSize = 512
    override val blocks get() = file.length() / blockSize

    override fun read(lba: Long, count: Int, into: ByteArray, at: Int) =
        RandomAccessFile(file, "r").use { it.seek(lba * blockSize); it.readFully(into, at, count * blockSize) }

    override fun write(lba: Long, count: Int, from: ByteArray, at: Int) =
        RandomAccessFile(file, "rw").use { it.seek(lba * blockSize); it.write(from, at, count * blockSize) }
}
