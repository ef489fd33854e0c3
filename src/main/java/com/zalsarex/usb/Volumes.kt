package com.zalsarex.usb

import java.io.IOException
import java.time.ZoneId

/**
 * Open whatever volume is on the drive: the first one an exFAT or FAT boot sector is found at,
 * trying the partitions in the MBR first and the whole card last.
 */
object Volumes {

    private const val SECTOR = 512

    fun open(dev: BlockDevice, zone: ZoneId): Volume {
        val mbr = Bytes(dev, 0).read(0, SECTOR)
        val offsets = mutableListOf<Long>()
        // Only used entries that start past the MBR itself and inside the drive count.
        if (le(mbr).getShort(510).toInt() and 0xFFFF == 0xAA55) for (i in 0..3) {
            val row = 446 + i * 16
            // The start sector is an unsigned 32-bit field; the mask stops values of 2^31 and up
            // from turning negative.
            val first = le(mbr).getInt(row + 8).toLong() and 0xFFFFFFFFL
            if (mbr[row + 4].toInt() != 0 && first in 1 until dev.blocks) offsets += first * dev.blockSize
        }
        // The whole card is tried last, so a partition found in the MBR wins over a file system
        // spanning the drive. Offset 0 reuses the MBR bytes already read.
        offsets += 0L
        for (offset in offsets) {
            val io = Bytes(dev, offset)
            val boot = if (offset == 0L) mbr else io.read(0, SECTOR)
            if (ExFat.recognises(boot)) return ExFat(io, zone, boot)
            if (Fat.recognises(boot)) return Fat(io, zone, boot)
        }
        throw IOException("no exFAT or FAT file system on the drive")
    }

    /** A volume serial as 0000-0000. */
    fun serial(value: Long): String =
        "%04X-%04X".format(value ushr 16 and 0xFFFF, value and 0xFFFF)
}
