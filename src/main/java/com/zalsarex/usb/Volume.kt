package com.zalsarex.usb

import java.io.IOException

interface Volume {
    fun files(): List<VolumeFile>

    /** The name the filesystem carries. */
    val label: String

    /** The volume's serial. */
    val serial: String

    /**
     * Returns the number of bytes read. fetch treats 0 or less as a failed transfer.
     */
    fun read(file: VolumeFile, at: Long, into: ByteArray, offset: Int, length: Int): Int

    @Throws(IOException::class)
    fun delete(file: VolumeFile)

    fun overwrite(file: VolumeFile, bytes: ByteArray)

    /** The whole file; fewer bytes than its size are a failed read. */
    fun bytes(file: VolumeFile): ByteArray = ByteArray(file.size.toInt()).also {
        val n = read(file, 0, it, 0, it.size)
        if (n < it.size) throw IOException("${file.path}: got $n of ${it.size} bytes")
    }
}
