package com.zalsarex.usb

import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Operations on one exFAT volume, read and write.
 */
class ExFat(
    io: Bytes, zone: ZoneId, boot: ByteArray,
) : ClusterVolume(io, zone, layout(boot)) {

    private val b = le(boot)

    override val serial: String = Volumes.serial(b.getInt(100).toLong() and 0xffffffffL)

    /** The first cluster of the root directory. */
    private val rootCluster = b.getInt(96).toLong() and 0xffffffffL

    override val label: String

    /**
     * The runs on disk of the allocation bitmap, which records which clusters
     * are in use. A volume without one is refused.
     */
    private val bitmap: List<LongRange>

    init {
        val top = entries(root())
        label = top.firstOrNull { it.type == LABEL }
            ?.let { utf16(it.bytes, 2, it.bytes[1].toInt() and 0xff) } ?: ""

        // Of the two bitmaps, the one with flag bit 0 clear is the first.
        val bm = top.firstOrNull { it.type == BITMAP && it.bytes[1].toInt() and 1 == 0 }
            ?: throw IOException("an exFAT volume with no allocation bitmap")
        val e = le(bm.bytes)
        bitmap = runs(
            extents(
                e.getInt(20).toLong() and 0xffffffffL,
                clusters(e.getLong(24)), contiguous = false,
            ),
        )
    }

    override fun root(): List<LongRange> = runs(extents(rootCluster, Long.MAX_VALUE, false))

    override fun listing(entries: List<Entry>): List<Found> {
        val out = ArrayList<Found>()
        var i = 0
        while (i < entries.size) {
            // Anything that is not a File entry stands alone.
            val n = 1 + (entries[i].bytes[1].toInt() and 0xff)
            val set = entries.subList(i, minOf(entries.size, i + n))
            val file = if (entries[i].type == FILE) parse(set) else null
            if (file != null) {
                out.add(file)
                i += set.size
            } else {
                // A File entry that does not parse is skipped alone, and its secondaries are then
                // passed over one by one.
                i++
            }
        }
        return out
    }

    /** Reads one file entry set, or returns null if its second entry is not a stream entry. */
    private fun parse(set: List<Entry>): Found? {
        // 0x85, then 0xC0 for the stream, then one 0xC1 per 15 characters.
        val second = set.getOrNull(1)
        if (second == null || second.type != STREAM) return null

        val file = le(set[0].bytes)
        val stream = le(second.bytes)

        val parts = set.drop(2).filter { it.type == NAME }
        val name = parts
            .joinToString("") { utf16(it.bytes, 2, 15) }
            .take(second.bytes[3].toInt() and 0xff)

        val named = set.map { it.at }
        return Found(
            name = name,
            directory = file.getShort(4).toInt() and DIRECTORY != 0,
            size = stream.getLong(24),
            created = time(file.getInt(8), set[0].bytes[20], set[0].bytes[22]),
            modified = time(file.getInt(12), set[0].bytes[21], set[0].bytes[23]),
            place = Place(
                entries = named,
                first = stream.getInt(20).toLong() and 0xffffffffL,
                contiguous = second.bytes[1].toInt() and NO_FAT_CHAIN != 0,
            ),
        )
    }

    /** Builds a time from the packed fields, honouring the 10-millisecond and zone fields. */
    private fun time(stamp: Int, tenMs: Byte, offset: Byte): Instant {
        val local = local(stamp.toLong() and 0xffffffffL, tenMs.toInt() and 0xff)
        val off = offset.toInt() and 0xff
        // Bit 7 says the offset is valid at all; without it the volume's own
        // zone is used. The offset is a signed count of quarter-hours.
        if (off and 0x80 == 0) return local.atZone(zone).toInstant()
        // A 7-bit two's-complement value, so 0xFC gives 0x7C, which is -4 quarters, or UTC-1.
        val quarters = (off and 0x7f).let { if (it >= 0x40) it - 0x80 else it }
        return local.toInstant(ZoneOffset.ofTotalSeconds(quarters * 900))
    }

    /**
     * Deletes a file.
     *
     * Clears the in-use bit on its directory entries and frees its clusters in
     * the allocation bitmap, with the volume marked dirty while this happens.
     */
    override fun delete(file: VolumeFile) {
        val flags = io.u16(FLAGS)
        // If the volume is already dirty it stays dirty afterwards. If a step below throws, the
        // flag is left set.
        val clean = flags and VOLUME_DIRTY == 0
        if (clean) io.write(FLAGS, u16(flags or VOLUME_DIRTY))

        rewrite(file.place.entries) { data, at ->
            // Clearing bit 7 of the type byte marks the entry as no longer in use.
            data[at] = (data[at].toInt() and 0x7f).toByte()
        }
        for (e in extents(file.place.first, clusters(file.size), file.place.contiguous)) {
            free(e)
        }

        if (clean) io.write(FLAGS, u16(flags))
    }

    /** Clears the bits for one cluster run, which may span several runs of the bitmap. */
    private fun free(e: Extent) {
        // Clusters 0 and 1 have no bit. An empty run is let through.
        if (e.count > 0 && e.first < 2) {
            throw IOException("cluster ${e.first} lies outside the allocation bitmap")
        }
        // Bit 0 of the bitmap stands for cluster 2, so cluster 10 is bit 8, which is bit 0 of byte
        // 1.
        val firstBit = e.first - 2
        val endBit = firstBit + e.count
        var byte = firstBit / 8
        while (byte * 8 < endBit) {
            val (where, room) = bitmapByte(byte)
            // Stops at the end of this bitmap run or at the last byte touched. For firstBit 5 and
            // endBit 25, bytes 0 to 3 are read, so n is at most 4.
            val n = minOf(room, (endBit + 7) / 8 - byte).toInt()
            val data = io.read(where, n)
            for (i in 0 until n) for (bit in 0..7) {
                val b = (byte + i) * 8 + bit
                // Bits outside the range, in the first and last byte, belong to other clusters and
                // are kept.
                if (b in firstBit until endBit) data[i] = (data[i].toInt() and (1 shl bit).inv()).toByte()
            }
            io.write(where, data)
            byte += n
        }
    }

    /** Where the n'th byte of the allocation bitmap lives on disk, and how many bytes follow it in that run. */
    private fun bitmapByte(n: Long): Pair<Long, Long> {
        if (n < 0) throw IOException("cluster ${2 + n * 8} lies outside the allocation bitmap")
        var skipped = 0L
        for (r in bitmap) {
            val len = r.last + 1 - r.first
            // For two runs of 512 bytes each, byte 600 is 88 bytes into the second run, with 424
            // bytes left in that run.
            if (n < skipped + len) return r.first + (n - skipped) to skipped + len - n
            skipped += len
        }
        throw IOException("cluster ${2 + n * 8} lies outside the allocation bitmap")
    }

    /**
     * The length is capped to what the array holds, and trailing NULs are dropped.
     */
    private fun utf16(e: ByteArray, from: Int, chars: Int): String =
        String(e, from, minOf(chars, (e.size - from) / 2) * 2, Charsets.UTF_16LE).trimEnd('\u0000')

    /**
     * Little-endian, as on disk.
     */
    private fun u16(value: Int): ByteArray = byteArrayOf(value.toByte(), (value shr 8).toByte())

    companion object {
        /** VolumeFlags bit marking the volume as dirty. */
        private const val VOLUME_DIRTY = 2

        /** Offset of VolumeFlags in the boot sector. */
        private const val FLAGS = 0x6aL

        /** VolumeFlags bit selecting the second FAT as the active one. */
        private const val ACTIVE_FAT = 1

        /** Entry types. */
        private const val BITMAP = 0x81
        private const val LABEL = 0x83
        private const val FILE = 0x85
        private const val STREAM = 0xC0
        private const val NAME = 0xC1

        /** File attribute bit for a directory. */
        private const val DIRECTORY = 0x10

        /** Stream flag saying the clusters are contiguous and have no FAT chain. */
        private const val NO_FAT_CHAIN = 2

        /** Whether the boot sector's file system name is exFAT. */
        fun recognises(boot: ByteArray): Boolean =
            String(boot, 3, 8, Charsets.US_ASCII) == "EXFAT   "

        private fun layout(boot: ByteArray): ClusterLayout {
            val b = le(boot)
            // Both shifts are powers of two: 9 and 3 give 512-byte sectors and 4096-byte clusters.
            val shift = boot[108].toInt()
            // With two FATs and the active-FAT bit set, the second FAT, one
            // FAT length further on, is the one in use.
            val second = (b.getShort(FLAGS.toInt()).toInt() and ACTIVE_FAT) != 0 &&
                boot[110].toInt() == 2
            // Boot-sector offsets count sectors, so each is shifted into bytes.
            return ClusterLayout(
                1L shl (boot[109].toInt() + shift),
                (b.getInt(88).toLong() and 0xffffffffL) shl shift,
                0xffffffffL and b.getInt(92).toLong(),
                (b.getInt(80).toLong() +
                    if (second) b.getInt(84).toLong() else 0) shl shift,
                32,
            )
        }
    }
}
